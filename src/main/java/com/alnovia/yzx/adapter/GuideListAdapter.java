/*
 * Shows a list of UserInfo records as guide cards with avatar, gender icon, name, age, language,
 * guide years and home city, each text padded by two spaces on both sides. The adapter itself is
 * the click listener for every row's ask view. The row position travels in that view's tag and
 * indexes the current list. A click requires a usable signed-in user whose type is not "g", then
 * offers phone or chat consultation in a two-choice dialog.
 */
package com.alnovia.yzx.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovia.yzx.MainActivity;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

import java.util.List;

public class GuideListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;

	private List<UserInfo> ulist;

	public GuideListAdapter(Context context, List<UserInfo> ulist) {
		this.context = context;
		this.ulist = ulist;
	}

	/**
	 * Shared by every getLongStr call and emptied first each time; toString copies its content, so
	 * returned strings stay intact.
	 */
	private StringBuffer sb = new StringBuffer();

	/**
	 * 文字左右各补两个空格
	 */
	private String getLongStr(String text) {
		// Example: "25岁" becomes "  25岁  ", the same padding as the fixed fallback texts in
		// getView.
		sb.delete(0, sb.length());
		return sb.append("  ").append(text).append("  ").toString();
	}

	/**
	 * Replaces the list reference and redraws; ask tags are set again on the next bind.
	 */
	public void refresh(List<UserInfo> ulist) {
		this.ulist = ulist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ulist.size();
	}

	@Override
	public Object getItem(int position) {
		return ulist.get(position);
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
			convertView = View.inflate(context, R.layout.guide_list_item, null);
			holder.head = (ImageView) convertView.findViewById(R.id.head);
			holder.gender = (ImageView) convertView.findViewById(R.id.gender);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.ask = convertView.findViewById(R.id.ask);
			holder.english = (TextView) convertView.findViewById(R.id.english);
			holder.guideAge = (TextView) convertView
					.findViewById(R.id.guide_age);
			holder.home = (TextView) convertView.findViewById(R.id.home);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		UserInfo ui = ulist.get(position);
		FileTools.setImagePhoto(holder.head, ui.getHeadUrl());
		// Any gender value other than "m" shows the woman icon.
		holder.gender
				.setImageResource(ui.getGender().equals("m") ? R.drawable.man
						: R.drawable.woman);

		holder.name.setText(ui.getNickName());

		String birth = ui.getBirth();
		// An empty birth shows 0 years; otherwise Tools.timestamp_2_age converts it to an age.
		if (StrTools.isEmptyStr(birth)) {
			holder.age.setText("  0 岁  ");
		} else {
			holder.age.setText(getLongStr(Tools.timestamp_2_age(birth) + "岁"));
		}

		// Checked in order: "英语,汉语" contains both 英语 and 汉 and shows 中英. Otherwise any value
		// containing 英 shows 英语, and anything else, or an empty value, shows 汉语.
		if (StrTools.isEmptyStr(ui.getSupportLanguage())) {
			holder.english.setText("  汉语  ");
		} else {
			if (ui.getSupportLanguage().contains("英语")
					&& ui.getSupportLanguage().contains("汉")) {
				holder.english.setText("  中英  ");
			} else if (ui.getSupportLanguage().contains("英")) {
				holder.english.setText("  英语  ");
			} else {
				holder.english.setText("  汉语  ");
			}
		}

		if (StrTools.isEmptyStr(ui.getGuideAge())) {
			holder.guideAge.setText("  0年  ");
		} else {
			holder.guideAge.setText(getLongStr(ui.getGuideAge() + "年"));
		}

		if (StrTools.isEmptyStr(ui.getHomeCity())) {
			holder.home.setText("  未填写  ");
		} else {
			holder.home.setText(getLongStr(ui.getHomeCity() + "人"));
		}

		// Set on every bind because a recycled row may now show another position.
		holder.ask.setTag(position);
		holder.ask.setOnClickListener(this);

		return convertView;
	}

	private class Holder {
		private ImageView head;
		private ImageView gender;
		private TextView name;
		private TextView age;
		private View ask;
		private TextView english;
		private TextView guideAge;
		private TextView home;
	}

	@Override
	public void onClick(View v) {
		// Users failing Tools.isUserUseful are asked to log in, and users of type "g" are refused.
		if (Tools.isUserUseful(MyApplication.myapp.getUserInfo())) {
			if (MyApplication.myapp.getUserInfo().getType().equals("g")) {
				Tools.showToast("只有游客身份才能进行咨询");
			} else {
				// Reads the position stored in getView to find the clicked user in the current
				// list.
				int p = (Integer) v.getTag();
				final UserInfo ui = ulist.get(p);
				// The first choice calls the user's mobile; the second opens a chat with their
				// mobile, nick name and head URL.
				UITools.showTwoSelectDialog(context, ui.getNickName(), "电话咨询",
						"发送消息咨询", new Runnable() {

							@Override
							public void run() {
								Tools.callPhone(ui.getMobile(), context);
							}
						}, new Runnable() {

							@Override
							public void run() {
								Tools.goChatActivity(MainActivity.instance,
										ui.getMobile(), ui.getNickName(),
										ui.getHeadUrl());
							}
						});
			}
		} else {
			Tools.showToast("请先登陆");
		}
	}

}
