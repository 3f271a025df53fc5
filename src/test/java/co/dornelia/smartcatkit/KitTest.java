/*
 * Robolectric tests of the kit against a FakeCat, each first connecting a fresh one through the
 * MessageClient singleton, which closes the link left by the test before. Helpers wrap the
 * asynchronous link: send blocks up to five seconds for a message's outcome, status sends a status
 * query, await polls a condition, and record and the UpdateCallback methods log callback events
 * into events so their order can be checked.
 */
package co.dornelia.smartcatkit;

import static org.junit.Assert.*;

import co.dornelia.smartcatkit.action.ActionCallback;
import co.dornelia.smartcatkit.action.LogicAPI;
import co.dornelia.smartcatkit.action.UpdateCallback;
import co.dornelia.smartcatkit.client.ConnectType;
import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.CMDParams;
import co.dornelia.smartcatkit.model.CMDParams.Displacement;
import co.dornelia.smartcatkit.model.Message;
import co.dornelia.smartcatkit.model.MessageCallback.MsgState;
import co.dornelia.smartcatkit.stubs.FakeCat;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KitTest implements UpdateCallback {

	private final LogicAPI api = LogicAPI.Instance();
	/**
	 * Copy-on-write because callbacks add from other threads while the test thread reads.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Test
	public void linkRepliesTimesOutAndFailsOnceDroppedUnlessAuto() throws Exception {
		Message bootloaderStart = new Message();
		bootloaderStart.cmdBootloaderStart(new CMDParams.FirmwareInfo(1, (byte) 0, (byte) 1, (byte) 0, (byte) 0));
		connect(ConnectType.CONNECT_NORMAL);
		// ID 0x7f gets no answer from the cat, so the one-second timer gives MSG_TIMEOUT.
		assertEquals(MsgState.MSG_TIMEOUT, send(Message.fromBytes(new byte[]{0x7f})));
		// The cat answers the bootloader start, then drops the link as if rebooting; FakeCat
		// delays the disconnect callback by its one-second silence, hence the sleep before the
		// status under CONNECT_NORMAL fails.
		assertEquals(MsgState.MSG_REPLY, send(bootloaderStart));
		Thread.sleep(1500);
		assertEquals(MsgState.MSG_SEND_FAILED, status());

		connect(ConnectType.CONNECT_AUTO);
		assertEquals(MsgState.MSG_REPLY, send(bootloaderStart));
		// Under CONNECT_AUTO the client calls connect again after the drop, so status is expected
		// to reply once more.
		await(() -> status() == MsgState.MSG_REPLY);
	}

	@Test
	public void sensorsHoldPlaceholdersUntilTheCatReports() throws Exception {
		assertEquals("0 false 0 0 0", readings());
		FakeCat cat = connect(ConnectType.CONNECT_NORMAL);
		cat.setSensor(0xC9, new byte[]{87});
		cat.setSensor(0xCB, new byte[]{0, 0, 0, 1});
		cat.setSensor(0xCD, new byte[]{0, 0, 1, 2});
		cat.setSensor(0xCF, new byte[]{1, 0});
		cat.setSensor(0xD1, new byte[]{9, 8, 7, 6, 5, 4, 3, 2, 1});
		// Expected string traced: {0,0,0,1} sets infrared flag 3; {0,0,1,2} as a big-endian int is
		// 258; {1,0} as an unsigned short is 256; the serial starts with 9; 87 is the battery
		// byte.
		await(() -> readings().equals("87 true 258 256 9"));
	}

	@Test
	public void moveFinishesAndANewMoveReplacesIt() throws Exception {
		FakeCat cat = connect(ConnectType.CONNECT_NORMAL);
		api.cmdSetDisplacement(record("a"), Displacement.FORWARD);
		await(() -> events.contains("a finish"));
		assertNull(cat.getDirection());
		api.cmdSetDisplacement(record("b"), Displacement.TURN_LEFT);
		await(() -> events.contains("b start"));
		assertEquals(Displacement.TURN_LEFT, cat.getDirection());
		api.cmdSetDisplacement(record("c"), Displacement.TURN_RIGHT);
		await(() -> events.contains("c finish"));
		// No b finish: the test expects a move replaced by another to report no finish of its own.
		assertEquals(List.of("a start", "a finish", "b start", "c start", "c finish"), events);
		// The unanswered 0x7f holds the link for its one-second timeout, so the next two moves
		// queue behind it; d must still finish, and a null callback must be accepted.
		MessageClient.Instance().sendMessage(Message.fromBytes(new byte[]{0x7f}));
		api.cmdSetDisplacement(null, Displacement.BACKWARD);
		api.cmdSetDisplacement(record("d"), Displacement.FORWARD);
		await(() -> events.contains("d finish"));
	}

	@Test
	public void tunesPlayAndStopAndVolumeIsSet() throws Exception {
		FakeCat cat = connect(ConnectType.CONNECT_NORMAL);
		api.cmdSetStartPlayMusic(record("a"), (byte) 3);
		await(() -> events.contains("a finish"));
		api.cmdSetStartPlayMusic(record("b"), (byte) 4);
		await(() -> events.contains("b start"));
		api.playBLEConnectedMusic();
		await(() -> Byte.valueOf((byte) 0xCA).equals(cat.getTune()));
		api.cmdSetStartPlayMusic(record("c"), (byte) 5);
		await(() -> events.contains("c start"));
		api.cmdSetStopPlayMusic();
		// The status round trip gives the stop time to reach the cat before its tune is read.
		assertEquals(MsgState.MSG_REPLY, status());
		assertNull(cat.getTune());
		await(() -> events.contains("c finish"));
		assertEquals(List.of("a start", "a finish", "b start", "c start", "c finish"), events);
		MessageClient.Instance().sendMessage(Message.fromBytes(new byte[]{0x7f}));
		api.playBLEConnectedMusic();
		api.cmdSetStartPlayMusic(record("d"), (byte) 7);
		await(() -> events.contains("d finish"));
		api.cmdSetMusicVolume((byte) 7);
		await(() -> cat.getVolume() == 7);
	}

	@Test
	public void modesIdleSetBothLedsAndPlayTheirTune() throws Exception {
		Runnable[] modes = {api::enterStandbyMode, api::enterRemoteControlMode, api::enterProgramMode, api::enterRFIDMode};
		byte[] tunes = {0x65, 0x68, 0x67, 0x69};
		for (int i = 0; i < modes.length; i++) {
			// A fresh cat per mode, so state left by the mode before cannot satisfy the checks.
			FakeCat cat = connect(ConnectType.CONNECT_NORMAL);
			Byte tune = tunes[i];
			modes[i].run();
			await(() -> tune.equals(cat.getTune()));
			assertTrue(cat.isIdle() && cat.getLed(1) != null);
			// Byte 5 of an LED's params is its blue value, after id, mode, level, red and green.
			assertEquals((byte) 0xff, cat.getLed(6)[5]);
		}
	}

	@Test
	public void firmwareUpgradesFromDataOrFileAndNothingIsSentWithout() throws Exception {
		byte[] image = new byte[300];
		new Random(1).nextBytes(image);
		FakeCat cat = connect(ConnectType.CONNECT_NORMAL);
		api.updateFirmwareWithData(image, version(2), this);
		await(() -> events.contains("finish"));
		// Three progress steps for 300 bytes: 0, a third and two thirds, in percent, with no 100
		// before finish.
		assertEquals(List.of("start", "0.0", "33.333332", "66.666664", "finish"), events);
		assertArrayEquals(image, cat.getFirmware());
		assertArrayEquals(new byte[]{2, 0, 0}, cat.getVersion());

		events.clear();
		File file = File.createTempFile("firmware", ".bin");
		Files.write(file.toPath(), new byte[]{1, 2, 3});
		FakeCat fromFile = connect(ConnectType.CONNECT_NORMAL);
		api.updateFirmwareWithFileUrl(file.getPath(), version(3), this);
		await(() -> events.contains("finish"));
		assertArrayEquals(new byte[]{1, 2, 3}, fromFile.getFirmware());

		events.clear();
		connect(ConnectType.CONNECT_NORMAL);
		api.updateFirmwareWithData(null, version(4), this);
		api.updateFirmwareWithFileUrl(file.getPath() + ".missing", version(4), this);
		// A null image and a missing file must send nothing and report no event; the status reply
		// shows the link still answers and gives any stray callback time to arrive.
		assertEquals(MsgState.MSG_REPLY, status());
		assertEquals(List.of(), events);
	}

	private String readings() {
		return api.getSystemEnergy().getEnergy() + " " + api.getInfraredStatus().getStatus(3) + " "
				+ api.getSonic().getDistance() + " " + api.getPhotoSensitive().getLight() + " "
				+ api.getRfidsn().getSerialNumber()[0];
	}

	private ActionCallback record(String action) {
		return new ActionCallback() {

			@Override
			public void onActionStart() {
				events.add(action + " start");
			}

			@Override
			public void onActionFinish() {
				events.add(action + " finish");
			}
		};
	}

	@Override
	public void updateStart() {
		events.add("start");
	}

	@Override
	public void updateProgress(float progress) {
		events.add(String.valueOf(progress));
	}

	@Override
	public void updateFinish() {
		events.add("finish");
	}

	private static CMDParams.SystemVersion version(int major) {
		return new CMDParams.SystemVersion((byte) major, (byte) 0, (byte) 0);
	}

	private static FakeCat connect(ConnectType connectType) throws Exception {
		FakeCat cat = new FakeCat();
		MessageClient.Instance().setConnectType(connectType);
		MessageClient.Instance().connect(RuntimeEnvironment.getApplication(), cat.getDevice());
		// A status reply means discovery has finished and notifications are on, so later sends do
		// not fail for want of a link.
		await(() -> status() == MsgState.MSG_REPLY);
		return cat;
	}

	private static MsgState status() {
		Message message = new Message();
		message.cmdGetStatus();
		return send(message);
	}

	private static MsgState send(Message message) {
		LinkedBlockingQueue<MsgState> states = new LinkedBlockingQueue<>();
		message.setCallback((state, reply) -> states.add(state));
		MessageClient.Instance().sendMessage(message);
		try {
			// poll gives null after five seconds, so a missing outcome shows as null in the
			// assertion.
			return states.poll(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 polls 50 ms apart, about ten seconds; the final check fails the test if the
		// condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
