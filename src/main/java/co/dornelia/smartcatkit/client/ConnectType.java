package co.dornelia.smartcatkit.client;

/**
 * What the link does when it drops: CONNECT_NORMAL ends it, CONNECT_AUTO connects again.
 */
public enum ConnectType {
	CONNECT_NORMAL,
	/**
	 * Reconnects the same BluetoothGatt; CONNECT_NORMAL closes it instead.
	 */
	CONNECT_AUTO
}
