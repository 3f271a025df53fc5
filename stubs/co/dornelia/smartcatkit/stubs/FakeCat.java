/*
 * Stand-in for the robot cat, a device that cannot be had here: under Robolectric it plays the
 * cat's side of the BLE link and answers every command from its own state.
 */
package co.dornelia.smartcatkit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;

import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.CMDParams;
import co.dornelia.smartcatkit.model.Message;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import org.robolectric.shadows.*;

public class FakeCat {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final long MOVE_MS = 600;
	private static final long TUNE_MS = 800;
	private static final long REBOOT_MS = 1000;

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
	private final BluetoothGattService service = new BluetoothGattService(MessageClient.SERVICE,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
			MessageClient.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private final Map<Byte, byte[]> sensors = new HashMap<>();
	private final Map<Byte, byte[]> leds = new HashMap<>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app; // the kit's callback
	private volatile boolean notifying;
	private volatile long silentUntil; // rebooting until then
	private CMDParams.Displacement direction;
	private long moveEnd;
	private byte tune;
	private long tuneEnd;
	private byte volume;
	private boolean idle;
	private boolean bootloader;
	private byte[] firmwareInfo; // length, checksum, version, as the bootloader start gave them
	private byte[] image;
	private int received;
	private byte[] firmware = new byte[0];
	private byte[] version = {1, 0, 0};

	public FakeCat() {
		service.addCharacteristic(new BluetoothGattCharacteristic(MessageClient.WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(MessageClient.CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notifyCharacteristic);
		shadowOf(device).setGattConnectionInterceptor(this::attach);
		executor.scheduleAtFixedRate(this::report, 300, 300, TimeUnit.MILLISECONDS);
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Sets a sensor's value, reported under that ID while connected.
	 */
	public synchronized void setSensor(int commandID, byte[] value) {
		sensors.put((byte) commandID, value);
	}

	public synchronized CMDParams.Displacement getDirection() {
		return System.currentTimeMillis() < moveEnd ? direction : null;
	}

	public synchronized Byte getTune() {
		return System.currentTimeMillis() < tuneEnd ? tune : null;
	}

	public synchronized byte getVolume() {
		return volume;
	}

	public synchronized byte[] getLed(int id) {
		return leds.get((byte) id);
	}

	public synchronized boolean isIdle() {
		return idle;
	}

	public synchronized byte[] getFirmware() {
		return firmware;
	}

	public synchronized byte[] getVersion() {
		return version;
	}

	private void attach(BluetoothGatt gatt) {
		this.gatt = gatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new Link());
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyCharacteristic);
		shadow.notifyConnection(ADDRESS);
	}

	private synchronized void handle(byte[] bytes) {
		long now = System.currentTimeMillis();
		if (!notifying || now < silentUntil) {
			return;
		}
		Message message = Message.fromBytes(bytes);
		ByteBuffer params = ByteBuffer.wrap(message.getParams());
		byte[] answer = {};
		boolean reboot = false;
		switch (message.getCommandID()) {
			case Message.DISPLACEMENT:
				direction = CMDParams.Displacement.values()[params.get()];
				moveEnd = now + MOVE_MS;
				idle = false;
				break;
			case Message.MUSIC:
				byte op = params.get();
				if (op == 0) {
					tune = params.get();
					tuneEnd = now + TUNE_MS;
				} else if (op == 1) {
					tuneEnd = 0;
				} else {
					volume = params.get();
				}
				break;
			case Message.IDLE:
				idle = true;
				moveEnd = 0;
				break;
			case Message.LED:
				leds.put(params.get(0), message.getParams());
				break;
			case Message.STATUS:
				answer = new byte[]{flag(now < moveEnd), flag(now < tuneEnd), flag(bootloader)};
				break;
			case Message.BOOTLOADER_START:
				firmwareInfo = message.getParams();
				image = new byte[params.getInt()];
				received = 0;
				bootloader = reboot = true;
				break;
			case Message.BOOTLOADER_DATA:
				if (!bootloader) {
					return;
				}
				int offset = params.getInt();
				int length = params.get() & 0xFF;
				params.get(image, offset, length);
				received = Math.max(received, offset + length);
				break;
			case Message.BOOTLOADER_STOP:
				if (!bootloader) {
					return;
				}
				byte checksum = 0;
				for (byte b : image) {
					checksum += b;
				}
				boolean good = received == image.length && checksum == firmwareInfo[4];
				if (good) {
					firmware = image;
					version = Arrays.copyOfRange(firmwareInfo, 5, 8);
					bootloader = false;
					reboot = true;
				}
				answer = new byte[]{flag(good)};
				break;
			default:
				return; // an ID the cat does not know gets no answer
		}
		send(message.getCommandID(), answer);
		if (reboot) {
			// Reboot: the link drops and the cat stays silent a while.
			shadowOf(gatt).notifyDisconnection(ADDRESS);
			silentUntil = now + REBOOT_MS;
		}
	}

	private synchronized void report() {
		if (notifying && System.currentTimeMillis() >= silentUntil) {
			sensors.forEach(this::send);
		}
	}

	private void send(byte commandID, byte[] params) {
		byte[] value = ByteBuffer.allocate(1 + params.length).put(commandID).put(params).array();
		notifyCharacteristic.setValue(value);
		app.onCharacteristicChanged(gatt, notifyCharacteristic, value);
	}

	private static byte flag(boolean set) {
		return (byte) (set ? 1 : 0);
	}

	/**
	 * Stands between the link and the kit's callback: sees the kit's writes and holds a
	 * reconnection back until a reboot is over.
	 */
	private class Link extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			notifying = false;
			long delay = Math.max(0, silentUntil - System.currentTimeMillis());
			executor.schedule(() -> app.onConnectionStateChange(gatt, status, newState), delay, TimeUnit.MILLISECONDS);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			app.onMtuChanged(gatt, mtu, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			executor.execute(() -> handle(value));
		}
	}
}
