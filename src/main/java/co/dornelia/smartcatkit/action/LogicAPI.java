/*
 * Sends commands to the device through the shared MessageClient and keeps the latest sensor
 * readings. Each command builds a Message, attaches a reply callback, and sends it; a movement or
 * music reply starts a new loop object that reports through an ActionCallback. A client-wide
 * callback, registered in the constructor, caches sensor replies by command ID for the getters. A
 * firmware update runs in stages: a bootloader-start message, a BootloaderLoop whose finish starts
 * chunked sending on a single-thread scheduler, and a bootloader-stop message. The
 * firmwareUpdating flag, chunkIndex and time are shared across these stages and their reply
 * callbacks.
 */
package co.dornelia.smartcatkit.action;

import android.os.Handler;
import android.util.Log;

import co.dornelia.smartcatkit.action.loop.BootloaderLoop;
import co.dornelia.smartcatkit.action.loop.DisplacementLoop;
import co.dornelia.smartcatkit.action.loop.LoopBase;
import co.dornelia.smartcatkit.action.loop.MusicLoop;
import co.dornelia.smartcatkit.client.ConnectType;
import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.CMDParams;
import co.dornelia.smartcatkit.model.Message;
import co.dornelia.smartcatkit.model.MessageCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogicAPI implements LogicAPIInterface {

	private static final String TAG = "LogicAPI";
	/**
	 * Bytes per firmware chunk; it is also the divisor for the chunk count used in progress.
	 */
	private static final int BLOCK_SIZE = 128;
	/**
	 * Created lazily by Instance(); sensor replies are always stored on this instance, even when
	 * another instance registered the callback.
	 */
	private static LogicAPI sInstance;
	private Handler handler = new Handler();
	private DisplacementLoop displacementLoop; // Movement loop
	private MusicLoop musicLoop; // Music loop
	private BootloaderLoop bootloaderLoop; // Bootloader loop

	/**
	 * Set when the bootloader loop first finishes and cleared after the stop reply, so repeated
	 * finish events start sending only once.
	 */
	private volatile boolean firmwareUpdating = false;
	/**
	 * A single thread runs the ChunkSender tasks one at a time, so chunks go out in index order.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private byte[] firmwareData;
	/**
	 * Advanced only on a successful chunk reply, so a failed chunk is resent at the same offset.
	 */
	private int chunkIndex = 0;

	private ActionCallback displacementCallback; // Movement callback
	private ActionCallback musicCallback; // Music callback
	private UpdateCallback updateCallback; // Update firmware callback

	/**
	 * Holds the start time in milliseconds during the upload, then is overwritten with the elapsed
	 * seconds when the stop reply arrives.
	 */
	private long time = 0; // update time

	/**
	 * Defaults returned by the getters until the first matching reply arrives.
	 */
	private CMDParams.SystemEnergy systemEnergy = new CMDParams.SystemEnergy(new byte[]{0});
	private CMDParams.InfraredStatus infraredStatus = new CMDParams.InfraredStatus(false, false, false, false);
	private CMDParams.UltraSonic ultraSonic = new CMDParams.UltraSonic(new byte[]{0, 0, 0, 0});
	private CMDParams.PhotoSensitive photoSensitive = new CMDParams.PhotoSensitive(new byte[]{0, 0});
	private CMDParams.RFIDSN rfidsn = new CMDParams.RFIDSN(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
	public byte[] lastChunk;

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized LogicAPI Instance() {
		if (sInstance == null) {
			sInstance = new LogicAPI();
		}
		return sInstance;
	}

	public LogicAPI() {
		// Field initializers run before this body, so messageCallback is already set when it is
		// registered.
		MessageClient.Instance().addMessageCallback(messageCallback);
	}

	@Override
	public void cmdSetDisplacement(ActionCallback callback, CMDParams.Displacement enumDisplacement) {
		displacementCallback = callback;

		// The previous loop is stopped and replaced before sending, so only the newest movement
		// loop can run.
		stopLoop(displacementLoop);
		displacementLoop = new DisplacementLoop();
		displacementLoop.setActionCallback(displacementCallback);
		// The local copy makes this reply start its own loop even if a later call has replaced the
		// field; the callback, by contrast, is read from the field at reply time.
		DisplacementLoop loop = displacementLoop;

		Message message = new Message();
		message.cmdSetDisplacement(enumDisplacement);
		message.setCallback(new MessageCallback() {

			@Override
			public void onMsgReply(MsgState state, Message message) {
				// On any other state the loop is never started and the callback gets no start
				// event.
				if (state == MsgState.MSG_REPLY) {
					if (displacementCallback != null) {
						displacementCallback.onActionStart();
					}
					// Successfully sent the moving directive.
					loop.start();
				}
			}
		});
		MessageClient.Instance().sendMessage(message);
	}

	@Override
	public void cmdSetStartPlayMusic(ActionCallback callback, byte id) {
		musicCallback = callback;

		stopLoop(musicLoop);
		musicLoop = new MusicLoop();
		musicLoop.setActionCallback(musicCallback);
		MusicLoop loop = musicLoop;

		// The first argument selects the operation: the three music methods pass 0 to start, 1 to
		// stop and 2 to set the volume.
		CMDParams.Music music = new CMDParams.Music((byte) 0, id);
		Message message = new Message();
		message.cmdSetMusic(music);
		message.setCallback(new MessageCallback() {

			@Override
			public void onMsgReply(MsgState state, Message message) {
				if (state == MsgState.MSG_REPLY) {
					if (musicCallback != null) {
						musicCallback.onActionStart();
					}
					loop.start();
				}
			}
		});
		MessageClient.Instance().sendMessage(message);
	}

	@Override
	public void cmdSetStopPlayMusic() {
		// Sent without a callback, so its outcome is not observed here.
		CMDParams.Music music = new CMDParams.Music((byte) 1, (byte) 0);
		Message message = new Message();
		message.cmdSetMusic(music);
		MessageClient.Instance().sendMessage(message);
	}

	@Override
	public void cmdSetMusicVolume(byte volume) {
		CMDParams.Music music = new CMDParams.Music((byte) 2, volume);
		Message message = new Message();
		message.cmdSetMusic(music);
		message.setCallback(new MessageCallback() {

			@Override
			public void onMsgReply(MsgState state, Message message) {
				if (state == MsgState.MSG_REPLY) {
					Log.i(TAG, "set music volume success");
				} else {
					Log.i(TAG, "set music volume fail");
				}
			}
		});
		MessageClient.Instance().sendMessage(message);
	}

	@Override
	public void updateFirmwareWithFileUrl(String filePath, CMDParams.SystemVersion version, UpdateCallback callback) {
		// Any exception is printed and swallowed, and the update callback is not notified; a null
		// result from readFileBytes ends in the early return of updateFirmwareWithData.
		try {
			byte[] data = readFileBytes(new File(filePath));
			updateFirmwareWithData(data, version, callback);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateFirmwareWithData(byte[] firmwareData, CMDParams.SystemVersion version, UpdateCallback callback) {
		// Stored before the null check, so a call with null data still replaces the previous
		// callback.
		updateCallback = callback;

		if (firmwareData == null) {
			return;
		}
		this.firmwareData = firmwareData;

		// checksum
		byte checksum = 0;
		for (byte b : this.firmwareData) {
			// The sum wraps as a byte: for example, 0x80 plus 0x90 gives 0x110, which is stored as
			// 0x10.
			checksum += b;
		}
		CMDParams.FirmwareInfo firmwareInfo = new CMDParams.FirmwareInfo(
				firmwareData.length,
				checksum,
				version.getMajorVersion(),
				version.getMinorVersion(),
				version.getRevision());

		startBootloader(firmwareInfo);
	}

	@Override
	public void playBLEConnectedMusic() {
		// A null callback still starts a MusicLoop when the reply arrives; it just has no
		// listener.
		cmdSetStartPlayMusic(null, (byte) 0xCA);
	}

	@Override
	public void playEnterStandbyMusic() {
		cmdSetStartPlayMusic(null, (byte) 0x65);
	}

	@Override
	public void enterStandbyMode() {
		// All three messages are sent at once without waiting for replies, in the order idle,
		// LEDs, music.
		sendIdle();
		sendDefaultLeds();
		playEnterStandbyMusic();
	}

	@Override
	public void enterRemoteControlMode() {
		sendIdle();
		sendDefaultLeds();
		playRemoteControlMusic();
	}

	@Override
	public void enterProgramMode() {
		sendIdle();
		sendDefaultLeds();
		playProgramMusic();
	}

	@Override
	public void enterRFIDMode() {
		sendIdle();
		sendDefaultLeds();
		playRFIDMusic();
	}

	@Override
	public CMDParams.SystemEnergy getSystemEnergy() {
		// Returns the value from the last matching reply, or the initial default.
		return systemEnergy;
	}

	@Override
	public CMDParams.InfraredStatus getInfraredStatus() {
		return infraredStatus;
	}

	@Override
	public CMDParams.UltraSonic getSonic() {
		return ultraSonic;
	}

	@Override
	public CMDParams.PhotoSensitive getPhotoSensitive() {
		return this.photoSensitive;
	}

	@Override
	public CMDParams.RFIDSN getRfidsn() {
		return this.rfidsn;
	}

	private void startBootloader(CMDParams.FirmwareInfo firmwareInfo) {
		stopLoop(bootloaderLoop);
		bootloaderLoop = new BootloaderLoop();
		bootloaderLoop.setActionCallback(new ActionCallback() {

			@Override
			public void onActionStart() {
			}

			@Override
			public void onActionFinish() {
				// Only the first finish event starts sending; the loop is stopped first so it
				// cannot fire again.
				if (!firmwareUpdating) {
					firmwareUpdating = true;
					stopLoop(bootloaderLoop);

					time = System.currentTimeMillis();
					startFirmwareSending();
				}
			}
		});
		BootloaderLoop loop = bootloaderLoop;

		Message message = new Message();
		message.cmdBootloaderStart(firmwareInfo);
		message.setCallback(new MessageCallback() {

			@Override
			public void onMsgReply(MsgState state, Message message) {
				if (state == MsgState.MSG_REPLY) {
					// The connect type stays CONNECT_AUTO for the whole upload and is set back to
					// CONNECT_NORMAL only in the stop reply.
					MessageClient.Instance().setConnectType(ConnectType.CONNECT_AUTO);
					if (updateCallback != null) {
						updateCallback.updateStart();
					}
					loop.start();
				}
			}
		});
		MessageClient.Instance().sendMessage(message);
	}

	/**
	 * Sends only the first chunk task; each later task is scheduled from the previous chunk's
	 * reply.
	 */
	private synchronized void startFirmwareSending() {
		// Reset chunk index
		chunkIndex = 0;

		scheduler.schedule(new ChunkSender(), 0, TimeUnit.SECONDS);
	}

	private void stopBootloader() {
		Message message = new Message();
		message.cmdBootloaderStop();
		message.setCallback(new MessageCallback() {

			@Override
			public void onMsgReply(MsgState state, Message message) {
				if (state == MsgState.MSG_REPLY) {
					time = (System.currentTimeMillis() - time) / 1000;
					if (updateCallback != null) {
						updateCallback.updateFinish();
					}
					MessageClient.Instance().setConnectType(ConnectType.CONNECT_NORMAL);
					firmwareUpdating = false;
				} else {
					// Any state other than a reply resends the stop message at once, with no retry
					// limit.
					stopBootloader();
				}
			}
		});
		MessageClient.Instance().sendMessage(message);
	}

	private void setSystemEnergy(CMDParams.SystemEnergy value) {
		systemEnergy = value;
	}

	private void setInfraredStatus(CMDParams.InfraredStatus value) {
		infraredStatus = value;
	}

	private void setUltraSonic(CMDParams.UltraSonic value) {
		ultraSonic = value;
	}

	private void setPhotoSensitive(CMDParams.PhotoSensitive value) {
		photoSensitive = value;
	}

	private void setRfidsn(CMDParams.RFIDSN value) {
		rfidsn = value;
	}

	/**
	 * Accepts null; it clears the looping flag before interrupting the loop.
	 */
	private void stopLoop(LoopBase loop) {
		if (loop != null) {
			if (loop.isLooping()) {
				loop.setLooping(false);
			}
			loop.interrupt();
		}
	}

	private void playRemoteControlMusic() {
		cmdSetStartPlayMusic(null, (byte) 0x68);
	}

	private void playProgramMusic() {
		cmdSetStartPlayMusic(null, (byte) 0x67);
	}

	private void playRFIDMusic() {
		cmdSetStartPlayMusic(null, (byte) 0x69);
	}

	private void sendIdle() {
		Message message = new Message();
		message.cmdSetIdle();
		MessageClient.Instance().sendMessage(message);
	}

	private void sendDefaultLeds() {
		// Two LED commands sent without callbacks, one after the other.
		Message msg1 = new Message();
		CMDParams.LED led1 = new CMDParams.LED((byte) 1, (byte) 2, (byte) 2, (byte) 0, (byte) 0xcc, (byte) 0xff, 4000);
		msg1.cmdSetLED(led1);
		MessageClient.Instance().sendMessage(msg1);
		Message msg2 = new Message();
		CMDParams.LED led2 = new CMDParams.LED((byte) 6, (byte) 0, (byte) 2, (byte) 0, (byte) 0xcc, (byte) 0xff, 4000);
		msg2.cmdSetLED(led2);
		MessageClient.Instance().sendMessage(msg2);
	}

	private MessageCallback messageCallback = new MessageCallback() {

		@Override
		public void onMsgReply(MsgState state, Message message) {
			// Only successful replies update the cache; command IDs not listed below are ignored.
			if (state == MsgState.MSG_REPLY) {
				switch (message.getCommandID()) {
					case (byte) 0xC9: { // battery
						LogicAPI.Instance().setSystemEnergy(new CMDParams.SystemEnergy(message.getParams()));
						break;
					}
					case (byte) 0xCB: { // infrared
						LogicAPI.Instance().setInfraredStatus(new CMDParams.InfraredStatus(message.getParams()));
						break;
					}
					case (byte) 0xCD: { // UltraSonic
						LogicAPI.Instance().setUltraSonic(new CMDParams.UltraSonic(message.getParams()));
						break;
					}
					case (byte) 0xCF: { // Photosensitive
						LogicAPI.Instance().setPhotoSensitive(new CMDParams.PhotoSensitive(message.getParams()));
						break;
					}
					case (byte) 0xD1: { // RFIDSN
						LogicAPI.Instance().setRfidsn(new CMDParams.RFIDSN(message.getParams()));
						break;
					}
				}
			}
		}
	};

	private class ChunkSender implements Runnable {

		@Override
		public synchronized void run() {
			// Offset grows by BLOCK_SIZE per chunk, e.g. index 3 gives 384; sending stops once
			// the offset reaches the data length.
			int offset = chunkIndex * BLOCK_SIZE;
			// When the offset passes the end of the data, sending is complete and the bootloader
			// is stopped; data of length 0 goes straight to the stop.
			if (offset >= firmwareData.length) {
				stopBootloader();
				return;
			}

			// progress
			float progress = chunkIndex * 100.0f / (float) Math.ceil(firmwareData.length / (float) BLOCK_SIZE);
			// For 300 bytes there are ceil(300 / 128) = 3 chunks, so indexes 0, 1 and 2 report 0,
			// 33.3 and 66.7; this method never reports 100.
			if (updateCallback != null) {
				updateCallback.updateProgress(progress);
			}

			// For 300 bytes at offset 256, the 44 bytes left are at most 128, so the last array
			// holds 44 bytes.
			boolean isLastChunk = firmwareData.length - offset <= BLOCK_SIZE;
			byte[] chunk = isLastChunk ? new byte[firmwareData.length - offset] : new byte[BLOCK_SIZE];
			System.arraycopy(firmwareData, offset, chunk, 0, chunk.length);
			lastChunk = chunk;

			Message message = new Message();
			// The length is cast to a byte, so a full chunk of 128 becomes -128, with the bit
			// pattern 0x80.
			message.cmdBootloaderDataWithOffset(new CMDParams.BootloaderData(offset, (byte) chunk.length, chunk));
			message.setCallback(new MessageCallback() {

				@Override
				public void onMsgReply(MsgState state, Message message) {
					// A reply advances to the next chunk, a timeout resends the same chunk at
					// once, and any other state resends it after 2 seconds, with no retry limit.
					if (state == MsgState.MSG_REPLY) {
						chunkIndex++;
						scheduler.schedule(new ChunkSender(), 0, TimeUnit.SECONDS);
					} else if (state == MsgState.MSG_TIMEOUT) {
						scheduler.schedule(new ChunkSender(), 0, TimeUnit.SECONDS);
					} else {
						scheduler.schedule(new ChunkSender(), 2, TimeUnit.SECONDS);
					}
				}
			});
			MessageClient.Instance().sendMessage(message);
		}
	}

	/**
	 * Returns null for a null file; an IOException from opening or reading is passed on to the
	 * caller.
	 */
	private static byte[] readFileBytes(File file) throws IOException {
		byte[] data = null;

		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {

				int len = (int) file.length();
				if (len > Integer.MAX_VALUE) {
					return null;
				}

				data = new byte[len];
				int offset = 0;
				int count = 0;
				// Reads until the buffer is full or the stream ends; a short file returns null.
				while (offset < data.length && (count = in.read(data, offset, data.length - offset)) >= 0) {
					offset += count;
				}

				if (offset < data.length) {
					Log.e(TAG, "file length is error");
					return null;
				}
			}
		}
		return data;
	}
}
