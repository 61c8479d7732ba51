/*
 * Handles chat command messages with action "wt". The order_message attribute is Base64-decoded to
 * JSON, parsed as an OrderMessage, and its two parts are saved to the local database. The UI is
 * then alerted in one of two ways, depending on what is in front.
 */
package com.alnovia.yzx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Base64;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMMessage;
import com.alnovia.yzx.ChatActivity;
import com.alnovia.yzx.MainActivity;
import com.alnovia.yzx.SecondActivity;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.OrderMessage;
import com.alnovia.yzx.frgms.GuideF;
import com.alnovia.yzx.frgms.OrderMessageFragment;
import com.alnovia.yzx.frgms.TouristF;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.Tools;

public class CmdMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		EMMessage message = intent.getParcelableExtra("message");
		CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
		// Commands with any other action are ignored.
		if (cmdMsgBody.action.equals("wt")) {
			action_wt_do(message);
		}
	}

	// 处理订单消息提示
	private void action_wt_do(EMMessage message) {
		// Any failure in decoding, parsing or saving is swallowed, so a bad message is dropped
		// silently and the UI is not touched.
		try {
			String json = new String(Base64.decode(message.getStringAttribute("order_message"), Base64.DEFAULT));
			OrderMessage om = JsonTool.jsonToObj(json, OrderMessage.class);
			// Saving comes before the screen checks, so the data is stored even when no screen is
			// alive.
			DBmanager.getInstance().saveOrUpdate(om.getOmt());
			DBmanager.getInstance().saveOrUpdate(om.getOrder());
			if (Tools.isActivityAlive(MainActivity.instance)) {
				Fragment f;
				// The user's role decides which main tab fragment is checked.
				if (Tools.isGuide())
					f = MainActivity.instance.getGuideF();
				else
					f = MainActivity.instance.getTouristF();
				// The visible role tab starts its notice only when no SecondActivity page is
				// tagged and no chat screen is alive. Otherwise an open order-message page is
				// refreshed.
				if (f != null && !f.isHidden() && SecondActivity.getCurrect_tag() == null && !Tools.isActivityAlive(ChatActivity.instance)) {
					if (f instanceof GuideF) {
						GuideF gf = (GuideF) f;
						gf.startNoticeOrderMessage();
					} else if (f instanceof TouristF) {
						TouristF tf = (TouristF) f;
						tf.startNoticeOrderMessage();
					}
				} else if ("ordermessage".equals(SecondActivity.getCurrect_tag())
						&& OrderMessageFragment.getCurrectFragment() != null) {
					OrderMessageFragment.getCurrectFragment().refresh();
				}
			}
		} catch (Exception e) {
		}
	}

}
