/*
 * Handles a new-message broadcast: it looks up the message by the id in the intent and refreshes
 * whichever screen shows it.
 */
package com.alnovia.yzx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.alnovia.yzx.ChatActivity;
import com.alnovia.yzx.MainActivity;
import com.alnovia.yzx.frgms.ChatHistoryF;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;

public class NewMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String msgid = intent.getStringExtra("msgid");
		EMChatManager cmanager = EMChatManager.getInstance();
		EMMessage message = cmanager.getMessage(msgid);
		// An id the chat manager cannot resolve is ignored entirely, including the notice.
		if (message != null) {
			// The open chat is refreshed only if it is with this message's sender. Otherwise the
			// conversation list is refreshed, if it is visible and not covered.
			if (Tools.isActivityAlive(ChatActivity.instance)
					&& !StrTools.isEmptyStr(ChatActivity.instance.getMobile())
					&& message.getFrom().equals(
							ChatActivity.instance.getMobile())) {
				ChatActivity.instance.refresh();
			} else if (Tools.isActivityAlive(MainActivity.instance)) {
				ChatHistoryF chf = MainActivity.instance.getChatHistoryF();
				if (chf != null && !chf.isHidden() && !chf.isActivityBelow())
					chf.refresh();
			}
			// The notice runs in both cases and checks only that MainActivity exists and is not
			// finishing.
			if (MainActivity.instance != null
					&& !(MainActivity.instance.isFinishing())) {
				MainActivity.instance.showMessageNotice();
			}
		}
	}
}
