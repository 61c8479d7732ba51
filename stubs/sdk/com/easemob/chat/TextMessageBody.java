/* Stand-in for the chat SDK's TextMessageBody (the SDK and its service can't be had): the text of a
 * chat message. */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
