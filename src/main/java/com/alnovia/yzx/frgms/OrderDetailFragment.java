/*
 * Shows one order passed as JSON in the "order" intent extra. onActivityCreated calls initOrder,
 * which parses the extra; if it is missing or cannot be parsed, the activity finishes and initUI
 * is skipped. initUI fills the views. The guide's head image and name come from the local user
 * info when the guide is the logged-in user, and otherwise from a NameUrlToos lookup by mobile.
 */
package com.alnovia.yzx.frgms;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.NameUrlToos;
import com.alnovia.yzx.tools.StrTools;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alnovia.yzx.widget.RoundedImageView;

@SuppressLint("SimpleDateFormat")
public class OrderDetailFragment extends Fragment implements View.OnClickListener {

	private TextView publishTv;
	private TextView targetTv;
	private TextView addressInfoTv;
	private TextView personNameTv;
	private TextView introduceTv;
	private RoundedImageView headIv;
	private RoundedImageView siteIv;
	private TextView moneyTv;
	/**
	 * A day-precision pattern used for both the publish date and the target date.
	 */
	private SimpleDateFormat ff = new SimpleDateFormat("yyyy年MM月dd日");
	private Order order;
	private TextView noticeTv;
	private TextView moneyObtainTv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.order_detail, null);
		rootView.findViewById(R.id.back).setOnClickListener(this);
		siteIv = (RoundedImageView) rootView.findViewById(R.id.iv_site);
		headIv = (RoundedImageView) rootView.findViewById(R.id.head);
		personNameTv = (TextView) rootView.findViewById(R.id.name);
		addressInfoTv = (TextView) rootView.findViewById(R.id.address_info);
		introduceTv = (TextView) rootView.findViewById(R.id.introduct);
		publishTv = (TextView) rootView.findViewById(R.id.publish_date);
		targetTv = (TextView) rootView.findViewById(R.id.deal_time);
		moneyTv = (TextView) rootView.findViewById(R.id.money);
		moneyObtainTv = (TextView) rootView.findViewById(R.id.money_obtain);
		noticeTv = (TextView) rootView.findViewById(R.id.notice);
		siteIv.setOnClickListener(this);
		headIv.setOnClickListener(this);
		rootView.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (initOrder()) {
			initUI();
		}
	}

	private void initUI() {
		headIv.setBorderColor(Color.rgb(51, 51, 51));
		headIv.setBorderWidth(1);
		// getUserInfo is null-checked first; getGuideMobile is dereferenced in either case, so the
		// order must carry a guide mobile.
		if (MyApplication.myapp.getUserInfo()!=null&&order.getGuideMobile().equals(MyApplication.myapp.getUserInfo().getMobile())) {
			FileTools.setImagePhoto(headIv, MyApplication.myapp.getUserInfo().getHeadUrl());
			personNameTv.setText(MyApplication.myapp.getUserInfo().getNickName());
			headIv.setVisibility(View.VISIBLE);
			personNameTv.setVisibility(View.VISIBLE);
		} else {
			NameUrlToos.setNameUrlByMobile(order.getGuideMobile(), headIv, personNameTv);
		}
		// The site picture is optional; without it siteIv keeps its layout default.
		if (order.getOrderPic()!=null) {
			FileTools.setImage(siteIv, order.getOrderPic().getUrl());
		}
		addressInfoTv.setText(order.getSiteName());
		introduceTv.setText(order.getSiteDesc());
		// Dates are stored as strings of epoch milliseconds. parseLong throws on non-numeric text,
		// and the formatter uses the device's default time zone.
		publishTv.setText(ff.format(new Date(Long.parseLong(order.getPublishDate()))));
		targetTv.setText(ff.format(new Date(Long.parseLong(order.getTargetDate()))));
		moneyTv.setText("￥ "+order.getMoney());
		moneyObtainTv.setText(order.getMoneyObtain());
		noticeTv.setText(order.getNotice());
	}

	/**
	 * Returns true only when the extra was present and parsed. Any exception from jsonToObj
	 * finishes the activity, so order is non-null whenever initUI runs.
	 */
	private boolean initOrder() {
		String order_json = getActivity().getIntent().getStringExtra("order");
		if (StrTools.isEmptyStr(order_json)) {
			getActivity().finish();
			return false;
		} else {
			try {
				order = JsonTool.jsonToObj(order_json, Order.class);
			} catch (Exception e) {
				getActivity().finish();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Only the back id has a case, so clicks on the site and head images fall through with no
		// effect.
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		}
	}
	
}
