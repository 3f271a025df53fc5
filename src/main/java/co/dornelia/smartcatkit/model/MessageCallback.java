package co.dornelia.smartcatkit.model;

/**
 * Hears how a sent message ended, or a message from the cat.
 */
public interface MessageCallback {

	enum MsgState {
		/**
		 * Also the state the added callbacks get for every message from the cat.
		 */
		MSG_REPLY, // the cat answered; the message is its reply
		MSG_TIMEOUT, // no answer in time
		MSG_SEND_FAILED // not connected, or the write was refused
	}

	void onMsgReply(MsgState state, Message message);
}
