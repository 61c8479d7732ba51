/*
 * Shows another user's profile, fetching it by mobile when the caller passes only a partial
 * UserInfo. Up to three of that user's orders are fetched separately and shown below the profile.
 * setUser must run before the view is created, because onViewCreated reads ui and isfull to decide
 * between rendering at once and starting the network load. The screen has three exclusive states
 * (loaded, loading and not found), switched by the show methods, and the message button is enabled
 * only when loaded. Clicks on the profile open chat, a confirmed phone call, the full-size avatar,
 * the user's orders or an order's detail, with targets built from ui and list; back finishes the
 * activity.
 */
package com.alnovia.yzx.frgms;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

import java.text.SimpleDateFormat;
import java.util.List;

import com.alnovia.yzx.widget.RoundedImageView;

@SuppressLint("SimpleDateFormat")
public class OtherGuideInfoFragment extends Fragment implements View.OnClickListener {
	/**
	 * Profile being shown; it is replaced by the fetched UserInfo when the network load succeeds.
	 */
	private UserInfo ui;
	private TextView mobileTv,languageTv,supportProvinceTv,guideAgeTv,
			personNameTv,jiguanTv,registDateTv,genderTv,ageTv,selfTv,nameTv,sigTv;
	private RoundedImageView headIv;
	private View rootView,sendMsgView,callPhoneView,okView,noView,reView,loadingView;
	/**
	 * Orders from the last successful order fetch; the thumbnail click handlers index into it by
	 * slot.
	 */
	private List<Order> list;
	
	/**
	 * When true, ui is already complete and no user fetch is made.
	 */
	private boolean isfull;
	public void setUser(UserInfo ui,boolean isfull){
		this.ui = ui;
		this.isfull = isfull;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.guide_info_other, null);
		rootView.findViewById(R.id.back).setOnClickListener(this);
		headIv = (RoundedImageView) rootView.findViewById(R.id.head);
		nameTv = (TextView) rootView.findViewById(R.id.name);
		sigTv = (TextView) rootView.findViewById(R.id.sig);
		genderTv = (TextView) rootView.findViewById(R.id.gender);
		ageTv = (TextView) rootView.findViewById(R.id.age);
		mobileTv = (TextView) rootView.findViewById(R.id.mobile);
		jiguanTv = (TextView) rootView.findViewById(R.id.jiguan);
		registDateTv = (TextView) rootView.findViewById(R.id.regist_date);
		selfTv = (TextView) rootView.findViewById(R.id.self_info);
		languageTv = (TextView) rootView.findViewById(R.id.language);
		supportProvinceTv = (TextView) rootView.findViewById(R.id.support_province);
		sendMsgView = rootView.findViewById(R.id.send);
		personNameTv = (TextView) rootView.findViewById(R.id.person_name);
		guideAgeTv = (TextView) rootView.findViewById(R.id.guide_age);
		// Disabled until the profile has loaded; showOkView turns it on.
		sendMsgView.setEnabled(false);
		callPhoneView = rootView.findViewById(R.id.phone);
		okView = rootView.findViewById(R.id.sv);
		noView = rootView.findViewById(R.id.no);
		loadingView = rootView.findViewById(R.id.loading);
		reView = rootView.findViewById(R.id.retry);
		reView.setOnClickListener(this);
		sendMsgView.setOnClickListener(this);
		callPhoneView.setOnClickListener(this);
		headIv.setOnClickListener(this);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A guide viewing this page gets no message button.
		if (Tools.isGuide()) {
			sendMsgView.setVisibility(View.GONE);
		}
		
		if (isfull) {
			setUIShow();
			showOkView();
		}else {
			getUserFromNet(true);
		}
	}
	/**
	 * 从网络获取一个用户
	 * @param first 是否要显示加载视图
	 */
	private void getUserFromNet(boolean first){
		if (first) {
			showLoadingView();
		}
		// The callback receives either a failure marker string or a UserInfo; comparing toString()
		// with the two markers separates them before the cast.
		NetTools.getOneUser(ui.getMobile(), new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				String result = obj.toString();
				if (result.equals("no_user")||result.equals("net_err")) {
					showNoView();
					return;
				}
				ui = (UserInfo) obj;
				setUIShow();
				showOkView();
			}
		});
	}
	private void setUIShow() {
		mobileTv.setText(ui.getMobile());//手机
		FileTools.setImagePhoto(headIv,ui.getHeadUrl());
		headIv.setBorderColor(Color.GRAY);
		headIv.setBorderWidth(2);
		nameTv.setText(ui.getNickName());
		personNameTv.setText(ui.getNickName());
		if (StrTools.isEmptyStr(ui.getSignature())) {
			sigTv.setText("");
		}else {
			sigTv.setText(ui.getSignature());
		}
		// Only the exact value "w" shows female; any other value, null included, shows male.
		genderTv.setText("w".equals(ui.getGender())?"   女   ":"   男   ");//性别
		String birth = ui.getBirth();//年龄
		if (!StrTools.isEmptyStr(birth)) {
			ageTv.setText("  "+Tools.timestamp_2_age(birth)+"岁  ");
		}else {
			// A missing birth value shows an age of 0.
			ageTv.setText("  0岁  ");	
		}
		if (!StrTools.isEmptyStr(ui.getHomeCity())) {
			jiguanTv.setText(ui.getHomeCity());
		}else {
			jiguanTv.setText("未填写");
		}
		SimpleDateFormat ff = new SimpleDateFormat("yy年MM月dd日");
		// getRegistDate is parsed as epoch milliseconds, so it must be a numeric string; for
		// example, 1500000000000 formats as 17年07月14日 in a UTC+8 zone.
		String registDate = ff.format(Long.parseLong(ui.getRegistDate()));
		registDateTv.setText(registDate);
		if (!StrTools.isEmptyStr(ui.getSelfIntroduction())) {
			selfTv.setText(ui.getSelfIntroduction());
		}else {
			selfTv.setText("");
		}
		
		// An empty value, or one without "英", shows Chinese, and a value containing both "英语" and
		// "汉" shows both; for example, "英语,汉语" gives "  中英  ", while "英语" alone gives "  英语  ".
		if (StrTools.isEmptyStr(ui.getSupportLanguage())) {
			languageTv.setText("  汉语  ");
		}else {
			if (ui.getSupportLanguage().contains("英语")
					&&ui.getSupportLanguage().contains("汉")) {
				languageTv.setText("  中英  ");
			}else {
				if (ui.getSupportLanguage().contains("英")) {
					languageTv.setText("  英语  ");
				}else {
					languageTv.setText("  汉语  ");
				}
			}
		}
		
		if (!StrTools.isEmptyStr(ui.getSupportProvince())) {
			supportProvinceTv.setText(ui.getSupportProvince());
		}else {
			supportProvinceTv.setText("未填写");
		}
		
		if (!StrTools.isEmptyStr(ui.getGuideAge())) {
			guideAgeTv.setText(ui.getGuideAge()+" 年");
		}else {
			guideAgeTv.setText("未填写");
		}
		// For a guide, the phone row loses its click listener and is restyled as plain text, so no
		// call can start from it.
		if (Tools.isGuide()) {
			callPhoneView.setOnClickListener(null);
			callPhoneView.setBackgroundColor(Color.WHITE);
			mobileTv.setTextColor(Color.rgb(51, 51, 51));
		}
		// The order section loads after the profile is filled in, because its query uses ui's
		// mobile.
		initOrderView();
	}
	private void initOrderView() {
		NetTools.getFrontThreeOrder(ui.getMobile(),new ObjectRunnable(){
			@Override
			public void run(Object obj) {
				rootView.findViewById(R.id.pb).setVisibility(View.GONE);
				View orderView = rootView.findViewById(R.id.order_view);
				View noView = rootView.findViewById(R.id.no2);
				// A String result marks a failed fetch: only the empty-state view is shown, and
				// the order section is not made visible.
				if (obj instanceof String) {//失败了
					noView.setVisibility(View.VISIBLE);
				}else {//成功了
					list = (List<Order>) obj;
					
					ImageView iv1 = (ImageView) rootView.findViewById(R.id.iv1);
					ImageView iv2 = (ImageView) rootView.findViewById(R.id.iv2);
					ImageView iv3 = (ImageView) rootView.findViewById(R.id.iv3);
					TextView tv1 = (TextView) rootView.findViewById(R.id.tv1);
					TextView tv2 = (TextView) rootView.findViewById(R.id.tv2);
					TextView tv3 = (TextView) rootView.findViewById(R.id.tv3);
					TextView money1 = (TextView) rootView.findViewById(R.id.money1);
					TextView money2 = (TextView) rootView.findViewById(R.id.money2);
					TextView money3 = (TextView) rootView.findViewById(R.id.money3);
					View v1 = rootView.findViewById(R.id.order_view_1);
					View v2 = rootView.findViewById(R.id.order_view_2);
					View v3 = rootView.findViewById(R.id.order_view_3);
					View moreView = rootView.findViewById(R.id.more);
					ImageView[] ivs = new ImageView[]{iv1,iv2,iv3};
					TextView[] tvs = new TextView[]{tv1,tv2,tv3};
					TextView[] moneys = new TextView[]{money1,money2,money3};
					View[] vs = new View[]{v1,v2,v3};
					
					// Each of the three slots is filled from the list entry at the same index.
					// When the list is shorter, get throws and the catch hides that slot; for
					// example, two orders leave slot three hidden.
					for (int i = 0; i < 3; i++) {
						ImageView iv = ivs[i];
						TextView tv = tvs[i];
						TextView money = moneys[i];
						View vv = vs[i];
						try {
							Order o = list.get(i);
							FileTools.setImage(iv, o.getImage());
							tv.setText(o.getSiteName());
							money.setText("讲解费 : "+o.getMoney()+"元");
						} catch (Exception e) {
							vv.setVisibility(View.GONE);
						}
					}
					
					orderView.setVisibility(View.VISIBLE);
					// The more link is shown and made clickable only when there are at least three
					// orders.
					if (list.size()<3) {
						moreView.setVisibility(View.GONE);
					}else {
						moreView.setOnClickListener(OtherGuideInfoFragment.this);
					}
					// The thumbnails are clickable by index, but a hidden slot receives no clicks,
					// so its missing list entry is never read.
					iv1.setOnClickListener(OtherGuideInfoFragment.this);
					iv2.setOnClickListener(OtherGuideInfoFragment.this);
					iv3.setOnClickListener(OtherGuideInfoFragment.this);
				}
			}
		});
	}
	/**
	 * Each of the three show methods leaves exactly one of the loaded, not-found and loading views
	 * visible.
	 */
	private void showOkView(){
		sendMsgView.setEnabled(true);
		okView.setVisibility(View.VISIBLE);
		noView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}
	private void showLoadingView(){
		sendMsgView.setEnabled(false);
		okView.setVisibility(View.GONE);
		noView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}
	private void showNoView(){
		sendMsgView.setEnabled(false);
		okView.setVisibility(View.GONE);
		noView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retry) {
			getUserFromNet(true);
		} else if(v.getId() == R.id.send) {
			Tools.goChatActivity(getActivity(), ui.getMobile(), ui.getNickName(), ui.getHeadUrl());
		} else if(v.getId() == R.id.phone) {
			UITools.showNoticeDialog(new Runnable(){
				@Override
				public void run() {
					Tools.callPhone(ui.getMobile(),getActivity());//调出拨号程序
				}}, ui.getNickName(), "是否要电话联系对方?", getActivity());
		} else if (v.getId() == R.id.head) {
			// No viewer opens when the head URL is empty.
			if (StrTools.isEmptyStr(ui.getHeadUrl())) {
				return;
			}
			Tools.goSecondActivity("scaleimage", getActivity(), 
					new String[]{"data"}, 
					new String[]{ui.getHeadUrl()});
		} else if (v.getId() == R.id.more) {
			// The whole user is serialized to JSON as the extra for the next screen.
			Tools.goSecondActivity("singleguideorder",getActivity(),
					new String[]{"user"},
					new String[]{JsonTool.objectToJson(ui)});
		}else if (v.getId() == R.id.iv1) {
			Order order = list.get(0);
			Tools.goSecondActivity("orderdetail", getActivity(), 
					new String[]{"order"}, 
					new String[]{JsonTool.objectToJson(order)});
		}else if (v.getId() == R.id.iv2) {
			Order order = list.get(1);
			Tools.goSecondActivity("orderdetail", getActivity(), 
					new String[]{"order"}, 
					new String[]{JsonTool.objectToJson(order)});
		}else if (v.getId() == R.id.iv3) {
			Order order = list.get(2);
			Tools.goSecondActivity("orderdetail", getActivity(), 
					new String[]{"order"}, 
					new String[]{JsonTool.objectToJson(order)});
		}else {
			// Back is the only other view registered with this listener, so this branch closes the
			// host activity.
			getActivity().finish();
		}
	}
}
