/*
 * Lists the chat conversations that have at least one message, keyed by the string each row also
 * uses as the mobile. The constructor and refresh both rebuild the key list from EMChatManager.
 * They then tell the hosting MainActivity to show or hide its message notice, depending on whether
 * any listed conversation has unread messages. Each row looks its conversation up again by key to
 * show the last message text, name, avatar, an unread badge and the time.
 */
package com.alnovia.yzx.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.alnovia.yzx.MainActivity;
import com.alnovia.yzx.R;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.TipUnReadMobile;
import com.alnovia.yzx.tools.NameUrlToos;
import com.alnovia.yzx.tools.SmileUtils;
import com.alnovia.yzx.tools.Tools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ChatHistoryAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Keys of conversations with a last message, in Hashtable iteration order, which does not
	 * follow message time.
	 */
	private List<String> slist = new ArrayList<String>(0);

	private MainActivity ma;

	/**
	 * context must be the MainActivity, since it is cast for the notice calls.
	 */
	public ChatHistoryAdapter(Context context) {
		ma = (MainActivity) context;
		this.context = context;
		Hashtable<String, EMConversation> all = EMChatManager.getInstance()
				.getAllConversations();
		// Stays true only if no listed conversation has unread messages; conversations without a
		// last message are neither listed nor counted.
		boolean isAllRead = true;
		if (all != null) {
			for (Map.Entry<String, EMConversation> en : all.entrySet()) {
				if (en.getValue().getLastMessage() != null) {
					slist.add(en.getKey());
					if (en.getValue().getUnreadMsgCount() > 0)
						isAllRead = false;
				}
			}
		}
		if (isAllRead) {
			ma.hiddenMessageNotice();
		} else {
			ma.showMessageNotice();
		}
	}

	public void refresh() {
		Hashtable<String, EMConversation> all = EMChatManager.getInstance()
				.getAllConversations();
		// Cleared before refilling so that keys are not repeated across refreshes.
		slist.clear();
		boolean isAllRead = true;
		if (all != null) {
			for (Map.Entry<String, EMConversation> en : all.entrySet()) {
				if (en.getValue().getLastMessage() != null) {
					slist.add(en.getKey());
					if (en.getValue().getUnreadMsgCount() > 0)
						isAllRead = false;
				}
			}
		}
		notifyDataSetChanged();
		if (isAllRead) {
			ma.hiddenMessageNotice();
		} else {
			ma.showMessageNotice();
		}
	}

	@Override
	public int getCount() {
		return slist.size();
	}

	@Override
	public Object getItem(int position) {
		return slist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.chat_history_item,
					null);
			holder.head = (ImageView) convertView.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.txt = (TextView) convertView.findViewById(R.id.msg);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.unread = (Button) convertView.findViewById(R.id.num);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		String mobile = slist.get(position);
		EMConversation con = EMChatManager.getInstance().getConversation(
				mobile);
		// Not null as long as the conversation still has the last message it had when slist was
		// built.
		EMMessage lm = con.getLastMessage();

		// A last message of another type shows no text.
		TextMessageBody body = lm.getBody() instanceof TextMessageBody ? (TextMessageBody) lm
				.getBody() : new TextMessageBody("");
		holder.txt.setText(SmileUtils.getSmiledText(context,
				body.getMessage()));

		NameUrlToos.setNameUrlByMobile(mobile, holder.head, holder.name);

		int count = con.getUnreadMsgCount();
		// The badge caps at 99, so 150 unread messages show as 99.
		if (count > 99) {
			count = 99;
		}
		if (count >= 1) {
			holder.unread.setVisibility(View.VISIBLE);
			holder.unread.setText(String.valueOf(count));
		} else {
			// With no unread count, a stored TipUnReadMobile record for this mobile still shows a
			// badge of 1. ChatAdapter deletes that record when the chat is opened.
			boolean has = DBmanager.getInstance().isHas(mobile,
					TipUnReadMobile.class);
			if (has) {
				holder.unread.setVisibility(View.VISIBLE);
				holder.unread.setText("1");
			} else {
				// INVISIBLE rather than GONE keeps the badge's space in the row.
				holder.unread.setVisibility(View.INVISIBLE);
			}
		}

		holder.time.setText(Tools.stampToTime(String.valueOf(lm.getMsgTime())));

		return convertView;
	}

	private class Holder {
		private ImageView head;
		private TextView name;
		private TextView txt;
		private TextView time;
		private Button unread;
	}

}
