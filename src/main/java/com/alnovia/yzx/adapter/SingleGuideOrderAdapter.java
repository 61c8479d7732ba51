/*
 * Shows orders as plain rows of site image, site name and price in yuan. Recycled row views are
 * reused through a Holder, and one StringBuffer is shared across rows. refresh swaps in a new list
 * reference and redraws.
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

/**
 * 显示订单的简单信息的适配器
 */

public class SingleGuideOrderAdapter extends BaseAdapter {
    /**
     * Shared by all rows and emptied before each use, so one row's price text never carries into
     * the next.
     */
    private StringBuffer sb = new StringBuffer();
    private List<Order> olist;
    private Context context;

    public SingleGuideOrderAdapter(List<Order> olist, Context context) {
        this.olist = olist;
        this.context = context;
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
    public Object getItem(int i) {
        return olist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder = null;
        // Child views are looked up only when a row is first inflated; recycled rows return their
        // Holder from the tag.
        if(view == null) {
            holder = new Holder();
            view = View.inflate(context, R.layout.order_list_item_base, null);
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.site_name);
            holder.money = (TextView) view.findViewById(R.id.money);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        Order order = olist.get(i);
        FileTools.setImage(holder.image,order.getImage());
        holder.name.setText(order.getSiteName());

        sb.delete(0,sb.length());
        // The price gets the yuan sign appended; for example, money 120 is shown as 120元.
        holder.money.setText(sb.append(order.getMoney()).append("元").toString());
        return view;
    }

    private class Holder {
        ImageView image;
        TextView name;
        TextView money;
    }
}
