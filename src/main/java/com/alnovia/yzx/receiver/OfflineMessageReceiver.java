/*
 * Handles its broadcast without reading the intent. It refreshes the chat history list under the
 * same visibility checks as NewMessageReceiver and shows the message notice.
 */
package com.alnovia.yzx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnovia.yzx.MainActivity;
import com.alnovia.yzx.frgms.ChatHistoryF;
import com.alnovia.yzx.tools.Tools;

public class OfflineMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Tools.isActivityAlive(MainActivity.instance)) {
			ChatHistoryF chf = MainActivity.instance.getChatHistoryF();
			if (chf != null && !chf.isHidden() && !chf.isActivityBelow())
				chf.refresh();
		}
		// The notice does not depend on whether the list was refreshed.
		if (MainActivity.instance != null
				&& !(MainActivity.instance.isFinishing())) {
			MainActivity.instance.showMessageNotice();
		}
	}
}
