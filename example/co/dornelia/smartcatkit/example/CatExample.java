/*
 * Runs the kit end to end as a Robolectric JUnit test against a FakeCat: it sends a move, a tune,
 * a volume and a mode, prints the cat's state and battery, then upgrades the firmware and prints
 * what the cat now runs. It asserts nothing; fixed sleeps separate the steps and the callbacks
 * only print.
 */
package co.dornelia.smartcatkit.example;

import co.dornelia.smartcatkit.action.ActionCallback;
import co.dornelia.smartcatkit.action.LogicAPI;
import co.dornelia.smartcatkit.action.UpdateCallback;
import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.CMDParams;
import co.dornelia.smartcatkit.stubs.FakeCat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part: connects the kit to the cat stand-in, runs its jobs and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class CatExample implements ActionCallback, UpdateCallback {

	@Test
	public void run() throws Exception {
		FakeCat cat = new FakeCat();
		// KitTest reads this sensor's byte back as the battery level, so the battery line should
		// print 87 once the cat has reported.
		cat.setSensor(0xC9, new byte[]{87});
		MessageClient.Instance().connect(RuntimeEnvironment.getApplication(), cat.getDevice());
		// Connection setup finishes asynchronously through the MTU, discovery and notification
		// steps; a command sent before MessageClient holds its write characteristic is reported as
		// failed, not held.
		Thread.sleep(500);

		LogicAPI api = LogicAPI.Instance();
		api.cmdSetDisplacement(this, CMDParams.Displacement.FORWARD);
		Thread.sleep(1500);
		api.cmdSetStartPlayMusic(this, (byte) 3);
		Thread.sleep(1500);
		api.cmdSetMusicVolume((byte) 7);
		api.enterRemoteControlMode();
		Thread.sleep(500);
		System.out.println("cat: volume " + cat.getVolume() + ", tune " + cat.getTune() + ", idle " + cat.isIdle());
		System.out.println("battery " + api.getSystemEnergy().getEnergy());

		byte[] firmware = new byte[300];
		Arrays.fill(firmware, (byte) 5);
		api.updateFirmwareWithData(firmware, new CMDParams.SystemVersion((byte) 2, (byte) 0, (byte) 0), this);
		Thread.sleep(4000);
		System.out.println("cat runs " + Arrays.toString(cat.getVersion()) + " with " + cat.getFirmware().length + " bytes");
	}

	@Override
	public void onActionStart() {
		System.out.println("action start");
	}

	@Override
	public void onActionFinish() {
		System.out.println("action finish");
	}

	@Override
	public void updateStart() {
		System.out.println("upgrade start");
	}

	@Override
	public void updateProgress(float progress) {
		// Already a percentage: for a 300-byte image KitTest expects 0.0, 33.333332 and 66.666664.
		System.out.println("upgrade " + progress + "%");
	}

	@Override
	public void updateFinish() {
		System.out.println("upgrade finish");
	}
}
