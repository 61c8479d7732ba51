/*
 * Shows the current guide user's profile header, with head image, name, signature, age and gender,
 * and offers entries for profile, creating an order, settings, order messages and orders by state.
 * Clicks are routed by view id to Tools.goSecondActivity with a key string. Whenever the fragment
 * becomes visible, and once from onViewCreated, it refreshes the header from MyApplication's user,
 * applies the chat sound and vibrate options, and toggles the unread indicator from the database.
 * onResume re-checks only the indicator.
 */
package com.alnovia.yzx.frgms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.R;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.OrderMessageTitle;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.tools.ConstantValues;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;

import com.alnovia.yzx.widget.RoundedImageView;

@SuppressLint("ViewConstructor")
public class GuideF extends Fragment implements View.OnClickListener {
	/**
	 * circle is the indicator that checkNoticeOrderMessage shows or hides.
	 */
	private View createView, myOrderView, settingView, circle, noticeOrder;
	private TextView nameTv,sigTv, ageTv, genderTv;
	private RoundedImageView headIv;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.guide_f, null);
		headIv = (RoundedImageView) rootView.findViewById(R.id.iv_head);
		nameTv = (TextView) rootView.findViewById(R.id.tv_name);
		sigTv = (TextView) rootView.findViewById(R.id.tv_sig);
		settingView=rootView.findViewById(R.id.setting);
		createView=rootView.findViewById(R.id.create_order);
		myOrderView=rootView.findViewById(R.id.order);
		noticeOrder=rootView.findViewById(R.id.order_msg);
		circle=rootView.findViewById(R.id.notice);
		ageTv=(TextView) rootView.findViewById(R.id.age);
		genderTv=(TextView) rootView.findViewById(R.id.gender);
		headIv.setBorderColor(Color.WHITE);
		headIv.setBorderWidth(10);
		headIv.setOnClickListener(this);

		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		settingView.setOnClickListener(this);
		createView.setOnClickListener(this);
		myOrderView.setOnClickListener(this);
		noticeOrder.setOnClickListener(this);
		// onHiddenChanged runs only when show/hide state changes, so it is called directly here to
		// do the first refresh.
		onHiddenChanged(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			setTopInfo();
			setMessageNotice();
			checkNoticeOrderMessage();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		checkNoticeOrderMessage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_head:
			Tools.goSecondActivity("guideinfo", getActivity(), null, null);
			break;
		case R.id.order:
			selectMyOrderType();
			break;
		case R.id.create_order:
			Tools.goSecondActivity("createorder", getActivity(), null, null);
			break;
		case R.id.setting:
			Tools.goSecondActivity("setting", getActivity(), null, null);
			break;
		case R.id.order_msg:
			Tools.goSecondActivity("ordermessage", getActivity(), null, null);
			break;
		}
	}

	private void setTopInfo() {
		UserInfo user=MyApplication.myapp.getUserInfo();
		// If the user is not usable, the header keeps whatever it showed before.
		if(!Tools.isUserUseful(user)){
			return;
		}
		FileTools.setImagePhoto(headIv, user.getHeadUrl());
		nameTv.setText(MyApplication.myapp.getUserInfo().getNickName());
		String sig = MyApplication.myapp.getUserInfo().getSignature();
		if(StrTools.isEmptyStr(sig)){
			sigTv.setText("");
		}else{
			sigTv.setText(sig);
		}
		if(StrTools.isEmptyStr(user.getBirth())){
			ageTv.setVisibility(View.INVISIBLE);
		}else{
			// The birth value goes through timestamp_2_age and is shown padded, for example " 25岁
			// ".
			ageTv.setText(" "+Tools.timestamp_2_age(user.getBirth())+"岁 ");
			ageTv.setVisibility(View.VISIBLE);
		}
		// Any gender other than "m" shows the female label; getGender must not return null here.
		if(user.getGender().equals("m")){
			genderTv.setText("   男   ");
		}else{
			genderTv.setText("   女   ");
		}
	}

	private void setMessageNotice() {
		// The chat option update runs through Tools.exec rather than inline.
		Tools.exec(new Runnable() {
			@Override
			public void run() {
				EMChatOptions options = EMChatManager.getInstance().getChatOptions();
				String iss = Tools.getPrivateValue("sound");
				String isv = Tools.getPrivateValue("vibrate");
				// The flags are inverted: an empty stored value means enabled, and any non-empty
				// value turns sound or vibrate off.
				options.setNoticeBySound(StrTools.isEmptyStr(iss));
				options.setNoticedByVibrate(StrTools.isEmptyStr(isv));
			}
		});
	}

	private void checkNoticeOrderMessage() {
		// Any OrderMessageTitle row whose hasSeen is not '1' counts as unread and shows the
		// indicator.
		Object m = DBmanager.getInstance().getOneByWhere(OrderMessageTitle.class, "hasSeen != '1'");
		if (m != null) {
			startNoticeOrderMessage();
		} else {
			stopNoticeOrderMessage();
		}
	}

	public void startNoticeOrderMessage() {
		circle.setVisibility(View.VISIBLE);
	}

	private void stopNoticeOrderMessage() {
		circle.setVisibility(View.GONE);
	}
	
	private void selectMyOrderType(){
		new AlertDialog.Builder(getActivity()).setItems(ConstantValues.ORDER_GUIDE_STATE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The tapped index in ORDER_GUIDE_STATE is passed as the string extra "which"; for
				// example, the third item sends "2".
				Tools.goSecondActivity("guideorderstate", getActivity(), new String[]{"which"}, new String[]{String.valueOf(which)});
			}
		}).create().show();
	}

}
