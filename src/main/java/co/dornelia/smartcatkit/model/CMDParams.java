package co.dornelia.smartcatkit.model;

import java.nio.ByteBuffer;

/**
 * Parameters of the commands sent to the cat and the sensor readings it reports.
 */
public class CMDParams {

	/**
	 * Directions the cat moves in; the ordinal goes on the wire.
	 */
	public enum Displacement {
		/**
		 * Reordering the constants changes what goes on the wire.
		 */
		FORWARD, BACKWARD, TURN_LEFT, TURN_RIGHT
	}

	/**
	 * Music operation: op 0 plays the tune value, 1 stops, 2 sets the volume to value.
	 */
	public static class Music {
		final byte[] params;

		public Music(byte op, byte value) {
			params = new byte[]{op, value};
		}
	}

	/**
	 * One LED setting: which LED, its mode and level, its colour and how long it lasts in ms.
	 */
	public static class LED {
		final byte[] params;

		public LED(byte id, byte mode, byte level, byte r, byte g, byte b, int time) {
			// Ten bytes: six single bytes, then time as a big-endian int; 1000 ms goes as 00 00 03
			// E8.
			params = ByteBuffer.allocate(10).put(id).put(mode).put(level).put(r).put(g).put(b).putInt(time).array();
		}
	}

	/**
	 * Firmware version as major.minor.revision.
	 */
	public static class SystemVersion {
		private final byte major;
		private final byte minor;
		private final byte revision;

		public SystemVersion(byte major, byte minor, byte revision) {
			this.major = major;
			this.minor = minor;
			this.revision = revision;
		}

		public byte getMajorVersion() {
			return major;
		}

		public byte getMinorVersion() {
			return minor;
		}

		public byte getRevision() {
			return revision;
		}
	}

	/**
	 * What the bootloader is told before an upgrade: image length, byte-sum checksum and version.
	 */
	public static class FirmwareInfo {
		final byte[] params;

		public FirmwareInfo(int length, byte checksum, byte major, byte minor, byte revision) {
			// Eight bytes: a length of 300 goes as 00 00 01 2C, then the checksum and the version.
			params = ByteBuffer.allocate(8).putInt(length).put(checksum).put(major).put(minor).put(revision).array();
		}
	}

	/**
	 * One chunk of the image after its offset and length; the cat reads the length unsigned.
	 */
	public static class BootloaderData {
		final byte[] params;

		public BootloaderData(int offset, byte length, byte[] data) {
			// length is written as given, not taken from data; 128 goes as 0x80, which is -128 as
			// a signed byte.
			params = ByteBuffer.allocate(5 + data.length).putInt(offset).put(length).put(data).array();
		}
	}

	/**
	 * Battery level, one unsigned byte.
	 */
	public static class SystemEnergy {
		private final int energy;

		public SystemEnergy(byte[] params) {
			// A reading of 0xC8 gives 200, not -56.
			energy = params[0] & 0xFF;
		}

		public int getEnergy() {
			return energy;
		}
	}

	/**
	 * Four infrared flags, one byte each, non-zero when set.
	 */
	public static class InfraredStatus {
		private final boolean[] status;

		public InfraredStatus(boolean first, boolean second, boolean third, boolean fourth) {
			status = new boolean[]{first, second, third, fourth};
		}

		public InfraredStatus(byte[] params) {
			this(params[0] != 0, params[1] != 0, params[2] != 0, params[3] != 0);
		}

		public boolean getStatus(int index) {
			return status[index];
		}
	}

	/**
	 * Ultrasonic distance, four bytes big-endian.
	 */
	public static class UltraSonic {
		private final int distance;

		public UltraSonic(byte[] params) {
			// Needs four bytes; {0, 0, 1, 2} gives 258.
			distance = ByteBuffer.wrap(params).getInt();
		}

		public int getDistance() {
			return distance;
		}
	}

	/**
	 * Light level, two bytes big-endian, unsigned.
	 */
	public static class PhotoSensitive {
		private final int light;

		public PhotoSensitive(byte[] params) {
			// {1, 0} gives 256; 0xFFFF gives 65535, not -1.
			light = ByteBuffer.wrap(params).getShort() & 0xFFFF;
		}

		public int getLight() {
			return light;
		}
	}

	/**
	 * Serial number of the RFID card read, nine bytes.
	 */
	public static class RFIDSN {
		private final byte[] serialNumber;

		public RFIDSN(byte[] params) {
			// Keeps the array it is given; the getter returns that same array.
			serialNumber = params;
		}

		public byte[] getSerialNumber() {
			return serialNumber;
		}
	}
}
