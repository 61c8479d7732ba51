/*
 * Lists a tourist's orders with the guide's avatar and name, the order picture, site name and
 * price. Guide details are resolved from the guide's mobile through NameUrlToos. Tapping the
 * person area opens that guide's profile screen with a UserInfo that carries only the mobile.
 * refresh replaces the list reference and redraws.
 */
package com.alnovia.yzx.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.NameUrlToos;
import com.alnovia.yzx.tools.Tools;

import java.util.Date;
import java.util.List;

/**
 * 显示游客查询订单的适配器
 */

public class TouristOrderStateAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    private StringBuffer sb = new StringBuffer();
    private List<Order> olist;
    private Date date = new Date();

    public TouristOrderStateAdapter(Activity activity, List<Order> olist) {
        this.olist = olist;
        this.activity = activity;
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
        if(view == null) {
            holder = new Holder();
            view = View.inflate(activity, R.layout.tourist_order_state_item, null);
            holder.head = (ImageView) view.findViewById(R.id.head);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.siteImage = (ImageView) view.findViewById(R.id.image);
            holder.siteName = (TextView) view.findViewById(R.id.site_name);
            holder.money = (TextView) view.findViewById(R.id.money);
            holder.personView = view.findViewById(R.id.person);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        Order order = olist.get(i);
        // Hidden first so a recycled row shows no stale guide area; NameUrlToos receives it
        // together with the avatar and name fields it fills.
        holder.personView.setVisibility(View.GONE);
        NameUrlToos.setNameUrlByMobile(order.getGuideMobile(), holder.head, holder.name,holder.personView);

        holder.siteName.setText(order.getSiteName());

        // An order without a picture object gets the bundled default image instead of an image
        // loaded from a URL.
        if(order.getOrderPic()==null) {
            holder.siteImage.setImageResource(R.drawable.default_image);
        } else {
            FileTools.setImage(holder.siteImage, order.getOrderPic().getUrl());
        }

        // The price is shown with the yuan sign appended, so money 80 reads as 80元.
        holder.money.setText(order.getMoney() + "元");
        sb.delete(0,sb.length());
        date.setTime(Long.parseLong(order.getTargetDate()));

        // A plain tag is enough here because the person view is the only click target, unlike the
        // keyed tags in SearchOrderAdapter.
        holder.personView.setTag(i);
        holder.personView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The position was stored at bind time and is rewritten on each rebind, so it always
        // matches the row's current order.
        int pos = (int) view.getTag();
        String guideMobile = olist.get(pos).getGuideMobile();
        UserInfo userInfo = new UserInfo();
        userInfo.setMobile(guideMobile);
        Tools.goSecondActivity("ogi", activity, new String[]{"user"}, new String[]{JSON.toJSONString(userInfo)});
    }

    private class Holder {
        ImageView head;
        TextView name;
        ImageView siteImage;
        TextView siteName;
        TextView money;
        View personView;
    }
}
