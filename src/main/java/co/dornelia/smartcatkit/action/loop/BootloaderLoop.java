package co.dornelia.smartcatkit.action.loop;

import co.dornelia.smartcatkit.model.Message;

/**
 * Reports finish once the cat answers from its bootloader.
 */
public class BootloaderLoop extends LoopBase {

	@Override
	protected boolean isOver(byte[] status) {
		// The flag is 1 while the cat runs its bootloader.
		return status[Message.STATUS_BOOTLOADER] == 1;
	}
}
