/* Stand-in for the chat SDK's MessageBody (the SDK and its service can't be had): the common type
 * of the text and command bodies that an EMMessage carries. */
package com.easemob.chat;

public abstract class MessageBody {

	MessageBody() {
	}
}
