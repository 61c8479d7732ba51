/*
 * Shows the stored order notifications as a list. Each OrderMessageTitle row is paired with the
 * Order at the same index, and both lists are read in full from DBmanager. Construction and
 * refresh() reload both lists, then ask the database to mark every order message as seen. Each row
 * picks the other party's mobile by the current role and looks up a stored NameUrl for that mobile
 * to get the avatar and name, falling back to the title's own head URL and name. Tapping the
 * see-order view opens the order detail screen with the order serialized as JSON.
 */
package com.alnovia.yzx.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alnovia.yzx.R;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.OrderMessage;
import com.alnovia.yzx.entity.OrderMessageTitle;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 订单消息的适配器
 */

@SuppressLint("SimpleDateFormat")
public class OrderMessageAdapter extends BaseAdapter implements View.OnClickListener{

    /**
     * Orders paired by index with mlist. getItem, getView and onClick all read olist at a position
     * counted from mlist, so olist must hold at least as many entries as mlist.
     */
    private List<Order> olist;
    /**
     * Message titles; their count is the row count reported by getCount.
     */
    private List<OrderMessageTitle> mlist;
    private Context context;
    /**
     * Formatters are reused for every row: the day format renders the order's target date, and the
     * minute format renders the time the message was received.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public OrderMessageAdapter(Context context) {
        olist = DBmanager.getInstance().getAll(Order.class);
        mlist = DBmanager.getInstance().getAll(OrderMessageTitle.class);
        this.context = context;
        // Seen flags are marked only after both lists are read, so this load still carries each
        // title's earlier hasSeen value for the notice marker.
        setAllSeen();
    }

    public void refresh() {
        olist = DBmanager.getInstance().getAll(Order.class);
        mlist = DBmanager.getInstance().getAll(OrderMessageTitle.class);
        // The redraw is requested before the seen flags change, so rows reflect the state just
        // read above.
        notifyDataSetChanged();
        setAllSeen();
    }

    private void setAllSeen() {
        // The update is handed to Tools.exec rather than run inline, and no result comes back to
        // this adapter.
        Tools.exec(new Runnable() {
            @Override
            public void run() {
                DBmanager.getInstance().setAllSeen_OrderMessage();
            }
        });
    }

    public List<OrderMessageTitle> getMlist() {
        return mlist;
    }

    public List<Order> getOlist() {
        return olist;
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public Object getItem(int i) {
        // A new wrapper is built on each call, so two calls for the same position give distinct
        // objects holding the same order and title.
        OrderMessage orderMessage = new OrderMessage();
        orderMessage.setOrder(olist.get(i));
        orderMessage.setOmt(mlist.get(i));
        return orderMessage;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder = null;
        // Child views are inflated and looked up only for a new row; a recycled row brings its
        // Holder back through its tag.
        if(view == null) {
            view = View.inflate(context,R.layout.order_message_item, null);
            holder = new Holder();
            holder.head = (ImageView) view.findViewById(R.id.head);
            holder.notice = view.findViewById(R.id.notice);

            holder.seeOrder = view.findViewById(R.id.see_order);

            holder.name = (TextView) view.findViewById(R.id.name);
            holder.how = (TextView) view.findViewById(R.id.how);
            holder.orderInfo = (TextView) view.findViewById(R.id.order_info);
            holder.reason = (TextView) view.findViewById(R.id.reason);
            holder.receiveTime = (TextView) view.findViewById(R.id.time);
            holder.reasonView = view.findViewById(R.id.reson_view);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        Order order = olist.get(i);
        OrderMessageTitle title = mlist.get(i);

        String fromMobile;
        // A guide sees the customer who placed the order; anyone else sees the guide.
        if(Tools.isGuide()) {
            fromMobile = order.getOrderMobile();
        } else {
            fromMobile = order.getGuideMobile();
        }

        // escape single quotes so the value cannot break out of the literal
        List<NameUrl> list = DBmanager.getInstance().getByWhere(NameUrl.class, "mobile = '" + String.valueOf(fromMobile).replace("'", "''") + "'");
        // Only the first match is used. An empty result leaves nameUrl null, and the title's own
        // head URL and name are shown. A null mobile reaches the query as the text null through
        // String.valueOf.
        NameUrl nameUrl;
        if(Tools.isEmptyList(list)) {
            nameUrl = null;
        } else {
            nameUrl = list.get(0);
        }
        if(nameUrl!=null) {
            FileTools.setImagePhoto(holder.head,nameUrl.getUrl());
            holder.name.setText(nameUrl.getName());
        } else {
            FileTools.setImagePhoto(holder.head,title.getHeadUrl());
            holder.name.setText(title.getName());
        }

        // An empty hasSeen value means unread and shows the notice marker; any non-empty value
        // hides it.
        if(StrTools.isEmptyStr(title.getHasSeen())) {
            holder.notice.setVisibility(View.VISIBLE);
        } else {
            holder.notice.setVisibility(View.GONE);
        }

        // getType must not be null here, or equals throws. Cancel and refuse show red text with
        // the reason area visible; complete and order show green text with the reason area
        // INVISIBLE, which keeps its space in the layout. Any other type only replaces the text,
        // so color and reason visibility stay as the recycled row left them.
        if(title.getType().equals("cancle")) {
            holder.how.setTextColor(Color.rgb(238, 51, 51));
            holder.how.setText("取消了您的任务");
            holder.reasonView.setVisibility(View.VISIBLE);
        } else if(title.getType().equals("refuse")){
            holder.how.setTextColor(Color.rgb(238, 51, 51));
            holder.how.setText("拒绝了您的预约");
            holder.reasonView.setVisibility(View.VISIBLE);
        } else if(title.getType().equals("complete")) {
            holder.how.setTextColor(Color.rgb(51, 170, 34));
            holder.how.setText("确认完成了您的任务");
            holder.reasonView.setVisibility(View.INVISIBLE);
        }  else if(title.getType().equals("order")) {
            holder.how.setTextColor(Color.rgb(51, 170, 34));
            holder.how.setText("预约了您发布的任务");
            holder.reasonView.setVisibility(View.INVISIBLE);
        } else {
            holder.how.setText("*****************");
        }

        // Both stored times are decimal strings of milliseconds since the epoch; a null or
        // non-numeric value makes parseLong throw and the row fails to bind.
        String yyyyMMdd = dayFormat.format(new Date(Long.parseLong(order.getTargetDate())));
        String yyyyMMddHHmm = minuteFormat.format(new Date(Long.parseLong(title.getReceiveTime())));
        // Order info reads as ( day province city site ), with single spaces between the parts.
        holder.orderInfo.setText(new StringBuffer().append("( ")
            .append(yyyyMMdd).append(" ")
            .append(order.getProvince()).append(" ")
            .append(order.getCity()).append(" ")
            .append(order.getSiteName())
            .append(" )").toString());
        holder.receiveTime.setText(yyyyMMddHHmm);
        holder.reason.setText(title.getReson());

        // The position is stored as the tag so the shared click listener can find the order. It is
        // rewritten on every bind because rows are recycled.
        holder.seeOrder.setTag(i);
        holder.seeOrder.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The tag holds a boxed Integer, which the cast unboxes.
        int pos = (int) view.getTag();
        Order order = olist.get(pos);
        // The context given to the constructor must be an Activity, or this cast throws.
        Tools.goSecondActivity("orderdetail", (Activity) context, new String[]{"order"}, new String[]{JSON.toJSONString(order)});
    }

    /**
     * Caches one row's child views so findViewById runs once per inflated row.
     */
    private class Holder {
        private ImageView head;
        private View notice;
        TextView how;
        TextView name;
        private View seeOrder;
        TextView orderInfo;
        TextView reason;
        TextView receiveTime;
        private View reasonView;
    }
}
