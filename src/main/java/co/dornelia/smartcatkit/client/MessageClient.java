/*
 * Keeps one GATT link to the cat and a FIFO of outgoing messages with at most one in flight:
 * sendMessage queues, sendNext writes while nothing is in flight, and the slot frees on a
 * notification with the same command ID or when the timer fires. Writes can go out only after the
 * callbacks have run in order: connected, MTU set, services discovered, then notifications enabled
 * and the write characteristic stored. Link state changes only under the instance lock, and
 * connection, discovery and notification callbacks from a gatt other than the current one are
 * ignored.
 */
package co.dornelia.smartcatkit.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import co.dornelia.smartcatkit.model.Message;
import co.dornelia.smartcatkit.model.MessageCallback;
import co.dornelia.smartcatkit.model.MessageCallback.MsgState;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The kit's BLE link to the cat: queued messages go out one at a time, each waiting for the reply
 * with its ID; every message from the cat also goes to the added callbacks.
 */
public class MessageClient {

	public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int MTU = 185; // a full chunk message is 134 bytes
	/**
	 * Counted from a successful write; if no notification with the same command ID comes within
	 * it, the message gets MSG_TIMEOUT and the next queued one is written.
	 */
	private static final long TIMEOUT_MS = 1000;
	private static MessageClient sInstance;

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final List<MessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
	private final Queue<Message> queue = new ArrayDeque<>();
	private ConnectType connectType = ConnectType.CONNECT_NORMAL;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic; // null while the link is down
	private Message sending; // the message in flight

	public static synchronized MessageClient Instance() {
		if (sInstance == null) {
			sInstance = new MessageClient();
		}
		return sInstance;
	}

	/**
	 * Connects to the cat; a link made before is closed and its queue dropped.
	 */
	public synchronized void connect(Context context, BluetoothDevice device) {
		if (gatt != null) {
			gatt.close();
		}
		writeCharacteristic = null;
		sending = null;
		// Dropped messages get no callback, and the old in-flight message's pending timer finds
		// sending no longer equal to it and reports nothing.
		queue.clear();
		gatt = device.connectGatt(context, false, gattCallback);
	}

	public void addMessageCallback(MessageCallback callback) {
		messageCallbacks.add(callback);
	}

	public synchronized void setConnectType(ConnectType connectType) {
		this.connectType = connectType;
	}

	public synchronized void sendMessage(Message message) {
		queue.add(message);
		sendNext();
	}

	private void sendNext() {
		// A failed write leaves sending null, so the loop goes on: with the link down, three
		// queued messages all fail in one pass.
		while (sending == null && !queue.isEmpty()) {
			final Message message = queue.poll();
			if (writeCharacteristic != null && gatt.writeCharacteristic(writeCharacteristic, message.toBytes(),
					BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS) {
				sending = message;
				timer.schedule(() -> timeout(message), TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} else {
				// Reported from the timer so that a sender retrying at once does not recurse.
				timer.execute(() -> report(message, MsgState.MSG_SEND_FAILED, message));
			}
		}
	}

	private synchronized void timeout(Message message) {
		if (sending == message) {
			sending = null;
			report(message, MsgState.MSG_TIMEOUT, message);
			sendNext();
		}
	}

	private synchronized void received(BluetoothGatt from, byte[] value) {
		if (from != gatt) {
			return;
		}
		Message message = Message.fromBytes(value);
		// Matching is by command ID alone: any notification carrying the in-flight ID ends its
		// wait.
		if (sending != null && sending.getCommandID() == message.getCommandID()) {
			Message sent = sending;
			// Cleared before the callback, which runs under this lock, so a callback that sends
			// again at once has its message written right away.
			sending = null;
			report(sent, MsgState.MSG_REPLY, message);
		}
		for (MessageCallback callback : messageCallbacks) {
			callback.onMsgReply(MsgState.MSG_REPLY, message);
		}
		sendNext();
	}

	private synchronized void linkChanged(BluetoothGatt from, int newState) {
		if (from != gatt) {
			return;
		}
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			gatt.requestMtu(MTU);
		} else {
			// A message in flight stays until its timer fires; then sendNext fails whatever queued
			// behind it.
			writeCharacteristic = null;
			if (connectType == ConnectType.CONNECT_AUTO) {
				gatt.connect();
			} else {
				// The gatt field is kept, so later sends fail with MSG_SEND_FAILED until connect
				// is called again.
				gatt.close();
			}
		}
	}

	private synchronized void linkUp(BluetoothGatt from) {
		if (from != gatt) {
			return;
		}
		BluetoothGattService service = gatt.getService(SERVICE);
		BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
		gatt.setCharacteristicNotification(notify, true);
		gatt.writeDescriptor(notify.getDescriptor(CLIENT_CONFIG), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Set last: until here writeCharacteristic is null and sends fail at once instead of
		// waiting for the link.
		writeCharacteristic = service.getCharacteristic(WRITE);
	}

	private static void report(Message message, MsgState state, Message reply) {
		if (message.getCallback() != null) {
			message.getCallback().onMsgReply(state, reply);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			linkChanged(gatt, newState);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			// Discovery follows the MTU answer whatever its status, and this gatt is not checked
			// against the current one.
			gatt.discoverServices();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			linkUp(gatt);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			received(gatt, value);
		}
	};
}
