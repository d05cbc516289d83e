/*
 * Immutable holder of the per-request message id that ServerImpl assigns.
 */
package mirevel.engine.context;

public class MsgContext {

	private final String messageId;

	public MsgContext(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageId() {
		return messageId;
	}
}
