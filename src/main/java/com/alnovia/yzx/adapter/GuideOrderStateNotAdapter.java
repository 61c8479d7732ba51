/*
 * Lists Order records as rows with site image, site name and amount, reusing row views through a
 * holder kept in each view's tag.
 */
package com.alnovia.yzx.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.tools.FileTools;

import java.util.List;

public class GuideOrderStateNotAdapter extends BaseAdapter {

	private Context context;

	private List<Order> olist;

	private boolean isOld;

	public GuideOrderStateNotAdapter(Context context, List<Order> olist,
			boolean isOld) {
		this.context = context;
		this.olist = olist;
		this.isOld = isOld;
	}

	/**
	 * Keeps the given list itself rather than a copy and redraws.
	 */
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
			convertView = View.inflate(context,
					R.layout.guide_order_state_not_item, null);
			holder = new Holder();
			holder.siteIv = (ImageView) convertView.findViewById(R.id.image);
			holder.siteName = (TextView) convertView
					.findViewById(R.id.site_name);
			holder.money = (TextView) convertView.findViewById(R.id.money);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Order order = olist.get(position);
		FileTools.setImage(holder.siteIv, order.getImage());
		holder.siteName.setText(order.getSiteName());
		// The amount is shown with 元 appended, so a money value of 200 shows as "200元".
		holder.money.setText(order.getMoney() + "元");

		return convertView;
	}

	private class Holder {
		ImageView siteIv;
		TextView siteName;
		TextView money;
	}

}
