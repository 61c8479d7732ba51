/*
 * Lists Order records as rows with site image, site name, the ordering person's name and avatar,
 * the target date and the amount. The name and avatar come from NameUrlToos by the order's mobile,
 * not from the order itself. Each row's person view carries its position as a tag. The adapter
 * handles that click by opening the other-tourist info screen for that order's mobile.
 */
package com.alnovia.yzx.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.NameUrlToos;
import com.alnovia.yzx.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Suppresses the lint warning for a SimpleDateFormat built without an explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class GuideOrderStateOrderedAdapter extends BaseAdapter implements
		View.OnClickListener {

	private Context context;

	private List<Order> olist;

	private boolean isComplete;

	/**
	 * One formatter per adapter, used only from getView; SimpleDateFormat is not thread-safe, so
	 * it must stay on one thread.
	 */
	private SimpleDateFormat ff = new SimpleDateFormat("yyyy/MM/dd");

	public GuideOrderStateOrderedAdapter(Context context, List<Order> olist,
			boolean isComplete) {
		this.context = context;
		this.olist = olist;
		this.isComplete = isComplete;
	}

	public void refresh(List<Order> olist) {
		this.olist = olist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return olist.size();
	}

	@Override
	public Object getItem(int position) {
		return olist.get(position);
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
			convertView = View.inflate(context,
					R.layout.guide_order_state_ordered_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.head = (ImageView) convertView.findViewById(R.id.head);
			holder.siteName = (TextView) convertView
					.findViewById(R.id.site_name);
			holder.personName = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.money = (TextView) convertView.findViewById(R.id.money);
			holder.person = convertView.findViewById(R.id.person);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Order order = olist.get(position);
		FileTools.setImage(holder.image, order.getImage());
		holder.siteName.setText(order.getSiteName());
		NameUrlToos.setNameUrlByMobile(order.getOrderMobile(), holder.head,
				holder.personName);

		// targetDate must be a decimal string of epoch milliseconds, or Long.parseLong throws
		// NumberFormatException. The result is formatted as yyyy/MM/dd in the device time zone.
		Date tar = new Date(Long.parseLong(order.getTargetDate()));
		holder.time.setText(ff.format(tar));
		holder.money.setText(order.getMoney() + "元");

		holder.person.setTag(position);
		holder.person.setOnClickListener(this);

		return convertView;
	}

	private class Holder {
		ImageView image;
		ImageView head;
		TextView siteName;
		TextView personName;
		TextView time;
		TextView money;
		View person;
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView maps the clicked view back to its order.
		int p = (Integer) v.getTag();
		Order order = olist.get(p);
		// Only the mobile is set on the UserInfo; it is serialized to JSON and passed under the
		// key "user" to the "othertouristinfo" screen.
		UserInfo ui = new UserInfo();
		ui.setMobile(order.getOrderMobile());
		Tools.goSecondActivity("othertouristinfo", (Activity) context,
				new String[] { "user" },
				new String[] { JsonTool.objectToJson(ui) });
	}

}
