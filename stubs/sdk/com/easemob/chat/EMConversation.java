/* Stand-in for the chat SDK's EMConversation (the SDK and its service can't be had): the messages
 * exchanged with one other user, kept in memory by the stand-in chat manager. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadMsgCount;

	EMConversation() {
	}

	/** Adds the message at the end; a received message counts as unread. */
	public synchronized void addMessage(EMMessage message) {
		messages.add(message);
		if (message.direct == EMMessage.Direct.RECEIVE) {
			message.unread = true;
			unreadMsgCount++;
		}
	}

	/** Hands out one message to be shown; a received message handed out counts as read. */
	public synchronized EMMessage getMessage(int position) {
		EMMessage m = messages.get(position);
		if (m.unread) {
			m.unread = false;
			unreadMsgCount--;
		}
		return m;
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public synchronized void resetUnreadMsgCount() {
		for (EMMessage m : messages) {
			m.unread = false;
		}
		unreadMsgCount = 0;
	}

	synchronized EMMessage findMessage(String msgId) {
		for (EMMessage m : messages) {
			if (msgId.equals(m.getMsgId())) {
				return m;
			}
		}
		return null;
	}
}
