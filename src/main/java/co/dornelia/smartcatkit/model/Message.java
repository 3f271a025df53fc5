package co.dornelia.smartcatkit.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One message on the link, one BLE write or notification: the command ID byte, then the params.
 * The cat answers each command with the same ID and sends its sensor reports by itself.
 */
public class Message {

	public static final byte DISPLACEMENT = 0x01;
	public static final byte MUSIC = 0x02;
	public static final byte IDLE = 0x03;
	public static final byte LED = 0x04;
	public static final byte STATUS = 0x05;
	public static final byte BOOTLOADER_START = 0x10;
	public static final byte BOOTLOADER_DATA = 0x11;
	public static final byte BOOTLOADER_STOP = 0x12;

	/**
	 * Flags of the status reply, 1 when set: moving, playing a tune, running the bootloader.
	 */
	public static final int STATUS_MOVING = 0;
	public static final int STATUS_PLAYING = 1;
	public static final int STATUS_BOOTLOADER = 2;

	private byte commandID;
	private byte[] params;
	private MessageCallback callback;

	public void cmdSetDisplacement(CMDParams.Displacement displacement) {
		set(DISPLACEMENT, (byte) displacement.ordinal());
	}

	public void cmdSetMusic(CMDParams.Music music) {
		set(MUSIC, music.params);
	}

	public void cmdSetIdle() {
		set(IDLE);
	}

	public void cmdSetLED(CMDParams.LED led) {
		set(LED, led.params);
	}

	/**
	 * The status query the loops poll with; the reply holds the STATUS_ flags.
	 */
	public void cmdGetStatus() {
		set(STATUS);
	}

	public void cmdBootloaderStart(CMDParams.FirmwareInfo info) {
		set(BOOTLOADER_START, info.params);
	}

	public void cmdBootloaderDataWithOffset(CMDParams.BootloaderData data) {
		set(BOOTLOADER_DATA, data.params);
	}

	public void cmdBootloaderStop() {
		set(BOOTLOADER_STOP);
	}

	public byte[] toBytes() {
		// A message with no params is one byte; the status query, for example, is {0x05}.
		return ByteBuffer.allocate(1 + params.length).put(commandID).put(params).array();
	}

	public static Message fromBytes(byte[] bytes) {
		Message message = new Message();
		// Needs at least the ID byte; {0x7f} gives ID 0x7f with empty params.
		message.set(bytes[0], Arrays.copyOfRange(bytes, 1, bytes.length));
		return message;
	}

	public byte getCommandID() {
		return commandID;
	}

	public byte[] getParams() {
		return params;
	}

	public MessageCallback getCallback() {
		return callback;
	}

	public void setCallback(MessageCallback callback) {
		this.callback = callback;
	}

	/**
	 * The varargs give an empty array when there are no params. A Message must get a command or
	 * come from fromBytes before toBytes, which needs params.
	 */
	private void set(byte commandID, byte... params) {
		this.commandID = commandID;
		// Stored, not copied: the array of the CMDParams object is shared.
		this.params = params;
	}
}
