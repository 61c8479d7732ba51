/* Stand-in for the chat SDK's CmdMessageBody (the SDK and its service can't be had): the action of a
 * command message; its data travels in the message's attributes. */
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {

	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}
}
