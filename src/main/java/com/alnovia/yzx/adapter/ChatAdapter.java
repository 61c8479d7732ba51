/*
 * Binds the messages of one chat conversation to a list, one row per message, and clears that
 * conversation's unread state as soon as the adapter is built. getView picks a sent or received
 * text layout and fills the avatar and the text. It shows a timestamp only when a message is not
 * close in time to the one before it. A sent message whose status is not yet success, failure or
 * in progress is sent from inside getView. The send callback then posts the status change to the
 * main thread and redraws the list.
 */
package com.alnovia.yzx.adapter;

import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.alnovia.yzx.MainActivity;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.R;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.TipUnReadMobile;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.SmileUtils;
import com.alnovia.yzx.tools.Tools;

import java.util.Date;

public class ChatAdapter extends BaseAdapter {

	/**
	 * Source of both the row count and each row's message; list positions index straight into it.
	 */
	private EMConversation conversation;
	private LayoutInflater inflater;
	private String url;
	/**
	 * View type codes returned by getItemViewType; 0 and 1 stay below the count of 2 given by
	 * getViewTypeCount.
	 */
	private final int type_send_text = 0;
	private final int type_receive_text = 1;

	/**
	 * mobile selects the conversation, and url is the other party's avatar used on every received
	 * row. Inflation goes through MainActivity.instance, so that activity must exist before
	 * construction.
	 */
	public ChatAdapter(String mobile, String url) {
		inflater = LayoutInflater.from(MainActivity.instance);
		conversation = EMChatManager.getInstance().getConversation(mobile);
		// Opening the chat counts its messages as read. Deleting the TipUnReadMobile record also
		// removes the badge of 1 that ChatHistoryAdapter would otherwise show for this mobile.
		conversation.resetUnreadMsgCount();
		DBmanager.getInstance().delete(mobile, TipUnReadMobile.class);
		this.url = url;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only text messages get a code: 1 for received, 0 for any other direction. A non-text
		// message keeps -1 and falls to the last branch of getView.
		int type = -1;
		EMMessage me = (EMMessage) getItem(position);
		if (me.direct == Direct.RECEIVE) {
			if (me.getType() == Type.TXT) {
				type = type_receive_text;
			}
		} else {
			if (me.getType() == Type.TXT) {
				type = type_send_text;
			}
		}
		return type;
	}

	@Override
	public int getCount() {
		return conversation.getMsgCount();
	}

	@Override
	public Object getItem(int position) {
		return conversation.getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SendHolder sendHolder = null;
		ReceiveHolder receiveHolder = null;
		final EMMessage message = conversation.getMessage(position);
		int type = getItemViewType(position);
		TextView time = null;
		ImageView head = null;

		// New rows are inflated by direction, so the holder built here matches the type; a
		// recycled row is read back with the holder of its own type.
		if (convertView == null) {
			convertView = createViewByMessage(message);// 加载布局
			if (type == type_send_text) {
				sendHolder = new SendHolder();
				sendHolder.head = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				sendHolder.failed = convertView.findViewById(R.id.msg_status);
				sendHolder.pb = convertView.findViewById(R.id.progressBar);
				sendHolder.time = (TextView) convertView
						.findViewById(R.id.timestamp);
				sendHolder.txt = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				convertView.setTag(sendHolder);
			} else if (type == type_receive_text) {
				receiveHolder = new ReceiveHolder();
				receiveHolder.head = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				receiveHolder.time = (TextView) convertView
						.findViewById(R.id.timestamp);
				receiveHolder.txt = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				convertView.setTag(receiveHolder);
			}
		} else {
			if (type == type_send_text) {
				sendHolder = (SendHolder) convertView.getTag();
			} else if (type == type_receive_text) {
				receiveHolder = (ReceiveHolder) convertView.getTag();
			}
		}

		if (type == type_send_text) {
			time = sendHolder.time;
			head = sendHolder.head;
			handleTextMessage(message, sendHolder.txt, sendHolder.pb,
					sendHolder.failed);
		} else if (type == type_receive_text) {
			time = receiveHolder.time;
			head = receiveHolder.head;
			handleTextMessage(message, receiveHolder.txt, null, null);
		} else {
			// Rows of other message types show only the avatar and time of the row layout.
			time = (TextView) convertView.findViewById(R.id.timestamp);
			head = (ImageView) convertView.findViewById(R.id.iv_userhead);
		}

		// Received rows show the other party's avatar from url; sent rows show the signed-in
		// user's own head image.
		if (message.direct == Direct.RECEIVE) {
			FileTools.setImagePhoto(head, url);
		} else {
			FileTools.setImagePhoto(head, MyApplication.myapp.getUserInfo()
					.getHeadUrl());
		}

		// The first row always shows its time. Later rows hide it when DateUtils.isCloseEnough
		// judges the message near the previous one, so a run of messages shares one stamp.
		if (position == 0) {
			time.setText(DateUtils.getTimestampString(new Date(message
					.getMsgTime())));
			time.setVisibility(View.VISIBLE);
		} else {
			if (DateUtils.isCloseEnough(message.getMsgTime(), conversation
					.getMessage(position - 1).getMsgTime())) {
				time.setVisibility(View.GONE);
			} else {
				time.setText(DateUtils.getTimestampString(new Date(message
						.getMsgTime())));
				time.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Chooses the layout from direction alone, so a non-text message still gets a text row layout.
	 */
	private View createViewByMessage(EMMessage message) {
		if (message.direct == Direct.RECEIVE) {
			return inflater.inflate(R.layout.message_receive_txt, null);
		} else
			return inflater.inflate(R.layout.message_send_txt, null);
	}

	/**
	 * Sent rows also hold a progress view and a failure marker, which handleTextMessage toggles by
	 * send status.
	 */
	private class SendHolder {
		ImageView head;
		TextView txt;
		View pb;
		View failed;
		TextView time;
	}

	class ReceiveHolder {
		ImageView head;
		TextView txt;
		TextView time;
	}

	/**
	 * pb and state may be null, as for received rows; they are touched only when the message
	 * direction is SEND.
	 */
	private void handleTextMessage(EMMessage message, TextView tv, View pb,
			View state) {
		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		Spannable span = SmileUtils.getSmiledText(MainActivity.instance,
				txtBody.getMessage());
		// BufferType.SPANNABLE keeps the spans from SmileUtils so they render in the TextView.
		tv.setText(span, BufferType.SPANNABLE);

		if (message.direct == Direct.SEND) {
			switch (message.status) {
			case SUCCESS:
				pb.setVisibility(View.GONE);
				state.setVisibility(View.GONE);
				break;
			case FAIL:
				pb.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:
				pb.setVisibility(View.VISIBLE);
				state.setVisibility(View.GONE);
				break;
			// Any other status means the message has not been sent yet, so binding the row starts
			// the send.
			default:
				sendMsgInBackground(message, state, pb);
			}
		}
	}

	/**
	 * 发送消息
	 */
	private void sendMsgInBackground(final EMMessage message, final View state,
			final View pb) {
		// Shows the row as in progress before the send call returns.
		state.setVisibility(View.GONE);
		pb.setVisibility(View.VISIBLE);
		// Success and error both go to updateSendedView, which reads message.status rather than
		// which callback fired; progress reports are ignored.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
				updateSendedView(message, pb, state);
			}

			@Override
			public void onError(int code, String error) {
				updateSendedView(message, pb, state);
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/**
	 * 更新ui上消息发送状态
	 */
	private void updateSendedView(final EMMessage message, final View pb,
			final View state) {
		// runOnUiThread posts the view changes to the main thread, so the callback may arrive on
		// any thread.
		MainActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				// A status other than SUCCESS or FAIL changes no view here but still triggers the
				// redraw below; a failure also shows a toast.
				if (message.status == EMMessage.Status.SUCCESS) {
					pb.setVisibility(View.GONE);
					state.setVisibility(View.GONE);
				} else if (message.status == EMMessage.Status.FAIL) {
					pb.setVisibility(View.GONE);
					state.setVisibility(View.VISIBLE);
					Tools.showToast("消息发送失败,请检查网络或稍后重试");
				}
				// Redrawing rebinds the visible rows from each message's current status.
				notifyDataSetChanged();
			}
		});
	}

}
