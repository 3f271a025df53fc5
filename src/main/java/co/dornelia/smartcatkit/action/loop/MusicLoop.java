package co.dornelia.smartcatkit.action.loop;

import co.dornelia.smartcatkit.model.Message;

/**
 * Reports finish once the tune has ended or was stopped.
 */
public class MusicLoop extends LoopBase {

	@Override
	protected boolean isOver(byte[] status) {
		// 0 once the tune has ended or cmdSetStopPlayMusic stopped it.
		return status[Message.STATUS_PLAYING] == 0;
	}
}
