package co.dornelia.smartcatkit.action.loop;

import co.dornelia.smartcatkit.action.ActionCallback;
import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.Message;
import co.dornelia.smartcatkit.model.MessageCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Polls the cat's status while looping and reports finish once, when its action is over; halted
 * by setLooping(false) or interrupt, it reports nothing more.
 */
public abstract class LoopBase extends Thread {

	/**
	 * Pause after each answer; a timed-out query has already taken the client's 1000 ms.
	 */
	private static final long POLL_MS = 200;
	private volatile boolean looping = true;
	private ActionCallback actionCallback;

	public void setActionCallback(ActionCallback actionCallback) {
		this.actionCallback = actionCallback;
	}

	public boolean isLooping() {
		return looping;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * Whether the action is over, read from the flags of a status reply.
	 */
	protected abstract boolean isOver(byte[] status);

	@Override
	public void run() {
		BlockingQueue<byte[]> statuses = new LinkedBlockingQueue<>();
		while (looping) {
			Message message = new Message();
			message.cmdGetStatus();
			// A timeout or failed send queues an empty array, so take() returns and polling goes
			// on.
			message.setCallback((state, reply) -> statuses.add(
					state == MessageCallback.MsgState.MSG_REPLY ? reply.getParams() : new byte[0]));
			MessageClient.Instance().sendMessage(message);
			try {
				// One query at a time, so a silent cat does not pile them up in the queue.
				byte[] status = statuses.take();
				// Checked again because setLooping(false) may come while waiting; then no finish
				// is reported.
				if (looping && status.length > 0 && isOver(status)) {
					looping = false;
					if (actionCallback != null) {
						actionCallback.onActionFinish();
					}
				}
				sleep(POLL_MS);
			} catch (InterruptedException e) {
				// Interrupted: end without reporting finish.
				return;
			}
		}
	}
}
