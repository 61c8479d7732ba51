/*
 * Lists orders a tourist can book while browsing a site. Each row shows the guide's avatar and
 * name, resolved from the guide's mobile, plus the site image, name, price and target day. One
 * click listener serves two targets per row, told apart by which tag key is set: the person area
 * opens the guide's profile screen, and the order area asks for confirmation, sends the booking
 * request and updates the list from the server's reply. The list is the caller's own object, so
 * removals after a booking attempt change it too.
 */
package com.alnovia.yzx.adapter;

import android.annotation.SuppressLint;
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
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.CmdSender;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.NameUrlToos;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 寻找景点时可以预约的订单的的适配器
 */

@SuppressLint("SimpleDateFormat")
public class SearchOrderAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    private List<Order> olist;
    /**
     * One Date is reused for every row; its time is overwritten before each format.
     */
    private Date date = new Date();
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

    public SearchOrderAdapter(Activity activity, List<Order> olist) {
        this.activity = activity;
        this.olist = olist;
    }

    /**
     * The reference is stored as given, so later removals in onClick act on this same list.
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
    public Object getItem(int i) {
        return olist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder = null;
        if(view == null) {
            holder = new Holder();
            view = View.inflate(activity, R.layout.search_order_item, null);
            holder.personView = view.findViewById(R.id.person);
            holder.orderView = view.findViewById(R.id.order);
            holder.head = (ImageView) view.findViewById(R.id.head);
            holder.siteImage = (ImageView) view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.siteName = (TextView) view.findViewById(R.id.site_name);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.money = (TextView) view.findViewById(R.id.money);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        Order order = olist.get(position);
        // Hidden before the lookup so a recycled row does not keep the previous guide's area
        // visible; NameUrlToos receives this view along with the avatar and name fields.
        holder.personView.setVisibility(View.GONE);
        NameUrlToos.setNameUrlByMobile(order.getGuideMobile(), holder.head, holder.name,holder.personView);
        // tag keys must be resource ids; the key tells the two click targets apart
        holder.personView.setTag(R.id.person, position);
        holder.personView.setOnClickListener(this);

        holder.orderView.setTag(R.id.order, position);
        holder.orderView.setOnClickListener(this);

        FileTools.setImage(holder.siteImage, order.getImage());

        holder.siteName.setText(order.getSiteName());
        holder.money.setText(order.getMoney());
        // targetDate must be a decimal count of milliseconds since the epoch, or parseLong throws.
        // The day is shown in parentheses.
        date.setTime(Long.parseLong(order.getTargetDate()));
        holder.time.setText(new StringBuffer().append("(").append(dayFormat.format(date)).append(")").toString());

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the order view carries an R.id.order tag, so null here means the person view was
        // tapped.
        Object o = view.getTag(R.id.order);
        if(o==null) {
            int pos = (int) view.getTag(R.id.person);
            String guideMobile = olist.get(pos).getGuideMobile();
            // The profile screen receives, as JSON, a UserInfo that has only the mobile set.
            UserInfo userInfo = new UserInfo();
            userInfo.setMobile(guideMobile);
            Tools.goSecondActivity("ogi", activity,
                    new String[]{"user"},
                    new String[]{JSON.toJSONString(userInfo)});
        } else {
            int pos = (int) view.getTag(R.id.order);
            // Declared final so the dialog and network callbacks can still use it after this
            // method returns.
            final Order order = olist.get(pos);
            UITools.showNoticeDialog(new Runnable() {
                @Override
                public void run() {
                    UITools.showWaitDialog(activity);
                    NetTools.touristSureOrder(order.getGuideMobile(), order.getId(), new ObjectRunnable() {
                        @Override
                        public void run(Object o) {
                            // The reply is compared as a string. has, empty and failed mean the
                            // order can no longer be booked, so it is dropped from the list just
                            // like a success. net_err and any unknown reply keep it for another
                            // try.
                            String ret = o.toString();
                            if(ret.equals("ok")) {
                                // remove(Object) drops the first element equal to this order,
                                // matched by equals rather than by the stored position.
                                olist.remove(order);
                                notifyDataSetChanged();
                                Tools.showToast("预约成功");
                                // Only a successful booking notifies the guide, with message type
                                // order, which OrderMessageAdapter shows as a new booking.
                                CmdSender.sendOrderMessage(order, order.getGuideMobile(), "order", null);
                            } else if(ret.equals("has")) {
                                olist.remove(order);
                                notifyDataSetChanged();
                                Tools.showToast("操作失败,任务已被他人预约");
                            } else if(ret.equals("empty")) {
                                olist.remove(order);
                                notifyDataSetChanged();
                                Tools.showToast("操作失败,任务已被对方取消");
                            } else if(ret.equals("failed")) {
                                olist.remove(order);
                                notifyDataSetChanged();
                                Tools.showToast("操作失败,该任务已过期");
                            } else if(ret.equals("net_err")) {
                                Tools.showToast("网络异常,请稍后重试");
                            } else {
                                Tools.showToast("网络异常,请稍后重试");
                            }
                        }
                    });
                }
            }, order.getSiteName(), "确定要预约吗?\n预约后可以在主页的我的预约中进行查看", activity);
        }
    }

    /**
     * Caches one row's child views, looked up once when the row is inflated.
     */
    private class Holder {
        private View orderView;
        private View personView;
        private ImageView head;
        private ImageView siteImage;
        private TextView name;
        private TextView siteName;
        private TextView time;
        private TextView money;
    }
}
