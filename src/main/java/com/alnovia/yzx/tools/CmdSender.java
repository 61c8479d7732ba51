/*
 * Sends app commands through the Easemob chat SDK as CMD messages that carry one key/value
 * attribute. sendOrderMessage wraps an order and a title built from the logged-in user into an
 * OrderMessage. It then serializes that to JSON, Base64-encodes it and hands it to sendMsg under
 * the key order_message.
 */
package com.alnovia.yzx.tools;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.OrderMessage;
import com.alnovia.yzx.entity.OrderMessageTitle;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;

public class CmdSender {
	

	/**
	 * Reports the outcome to run asynchronously: an empty string on success and null on error. run
	 * may be null, and progress events are ignored.
	 */
	public static void sendMsg(String toMobile,String key,String value,final ObjectRunnable run){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		String action="wt";//action可以自己定义，在接收方会回调到这个action
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		// The recipient is addressed by mobile number.
		cmdMsg.setReceipt(toMobile);
		cmdMsg.setAttribute(key, value);
		cmdMsg.addBody(cmdBody);
		EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {
		    @Override
		    public void onSuccess() {
		    if(run != null) run.run("");
		    }
		    @Override
		    public void onProgress(int arg0, String arg1) {
		    }
		    @Override
		    public void onError(int arg0, String arg1) {
		    	if(run != null) run.run(null);
		    }
		});
	}
	public static void sendOrderMessage(Order order,String toMobile,String type,String reson){
		// Needs a logged-in user and a non-null order and type, since type.equals is called on it.
		UserInfo user = MyApplication.myapp.getUserInfo();
		OrderMessageTitle title = new OrderMessageTitle();
		title.setOid(order.getId()+"");
		title.setHasSeen("");
		title.setHeadUrl(user.getHeadUrl());
		title.setName(user.getNickName());
		title.setType(type);
		title.setReson(reson);
		// The receive time is the sender's clock in milliseconds, stored as a string.
		title.setReceiveTime(System.currentTimeMillis()+"");
		// A booking is now the sender's, as on the server, so the guide can contact the tourist.
		if (type.equals("order"))
			order.setOrderMobile(user.getMobile());
		OrderMessage om = new OrderMessage();
		om.setOrder(order);
		om.setOmt(title);
		// No callback is passed, so the caller learns nothing about delivery.
		CmdSender.sendMsg(toMobile, "order_message", Base64.encodeToString(JSON.toJSONString(om).getBytes(),Base64.DEFAULT) , null);
	}
}
