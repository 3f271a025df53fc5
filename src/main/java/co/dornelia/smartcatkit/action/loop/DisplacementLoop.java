package co.dornelia.smartcatkit.action.loop;

import co.dornelia.smartcatkit.model.Message;

/**
 * Reports finish once the cat has stopped moving.
 */
public class DisplacementLoop extends LoopBase {

	@Override
	protected boolean isOver(byte[] status) {
		// Flags are 1 when set, so 0 means the cat stands.
		return status[Message.STATUS_MOVING] == 0;
	}
}
