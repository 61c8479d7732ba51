/*
 * Tourist profile tab: it shows nickname, signature, age and gender from the application's stored
 * user and routes taps to other screens by key through Tools.goSecondActivity. Whenever it becomes
 * visible, it refreshes that header, applies the stored sound and vibrate choices to the chat SDK
 * via Tools.exec, and queries the local database for an unseen order message to show or hide a
 * notice dot. onViewCreated triggers the first pass by calling onHiddenChanged(false) directly,
 * and onResume repeats only the unseen-message check.
 */
package com.alnovia.yzx.frgms;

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
import com.alnovia.yzx.MainActivity;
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

public class TouristF extends Fragment implements View.OnClickListener {

	private RoundedImageView headIv;// 头像
	private TextView nameTv, sigTv, genderTv, ageTv;
	/**
	 * circle is the unread-order dot toggled by checkNoticeOrderMessage.
	 */
	private View settingView, goOutView, noticeOrder, selfInfoBtn, circle;

	/**
	 * 初始化
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.trouristf, null);
		headIv = (RoundedImageView) rootView.findViewById(R.id.iv_head);
		nameTv = (TextView) rootView.findViewById(R.id.tv_name);
		sigTv = (TextView) rootView.findViewById(R.id.tv_sig);
		settingView = rootView.findViewById(R.id.setting);
		goOutView = rootView.findViewById(R.id.goout);
		noticeOrder = rootView.findViewById(R.id.order_msg);
		circle = rootView.findViewById(R.id.notice);
		ageTv = (TextView) rootView.findViewById(R.id.age);
		genderTv = (TextView) rootView.findViewById(R.id.gender);

		selfInfoBtn = rootView.findViewById(R.id.self_info);

		headIv.setBorderColor(Color.WHITE);// 设置边框颜色
		headIv.setBorderWidth(10);// 设置边框宽
		// Both the avatar and the self_info view open the same "touristinfo" screen.
		headIv.setOnClickListener(this);

		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		settingView.setOnClickListener(this);
		goOutView.setOnClickListener(this);
		noticeOrder.setOnClickListener(this);
		selfInfoBtn.setOnClickListener(this);
		view.findViewById(R.id.order).setOnClickListener(this);
		view.findViewById(R.id.search).setOnClickListener(this);

		// onHiddenChanged fires only on show/hide changes, so calling it here fills the view on
		// first display with the same steps used on unhide.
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
		// Only the dot is rechecked here, so it updates when the fragment resumes without any
		// hide/show change.
		checkNoticeOrderMessage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_head:
			Tools.goSecondActivity("touristinfo", getActivity(), null, null);
			break;
		case R.id.setting:			

			Tools.goSecondActivity("setting", getActivity(), null, null);
			break;
		case R.id.order_msg:
			Tools.goSecondActivity("ordermessage", getActivity(), null, null);
			break;
		case R.id.self_info:
			Tools.goSecondActivity("touristinfo", getActivity(), null, null);
			break;
		case R.id.goout:
			// This entry switches tabs through the static MainActivity.instance instead of opening
			// a screen.
			MainActivity.instance.bottom_click_2(null);
			break;
		case R.id.order:
			showSelectOrderState();
			break;
		case R.id.search:
			Tools.goSecondActivity("searchorder", getActivity(), null, null);
			break;
		default:
			break;
		}
	}

	/**
	 * 点进去后，选择要查看的订单为等待状态还是完成状态
	 */
	private void showSelectOrderState() {
		new AlertDialog.Builder(getActivity()).setItems(
				ConstantValues.ORDER_TOURIST_STATE,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 maps to "wait" and any other item to "success", passed under the
						// key "key".
						String s = which == 0 ? "wait" : "success";
						Tools.goSecondActivity("touristorderstate",
								getActivity(), new String[] { "key" },
								new String[] { s });
					}
				}).create().show();
	}

	private void setTopInfo() {
		UserInfo user = MyApplication.myapp.getUserInfo();
		// When the user fails isUserUseful nothing is updated, so the views keep their previous
		// text.
		if (Tools.isUserUseful(user)) {
			FileTools.setImagePhoto(headIv, user.getHeadUrl());
			nameTv.setText(MyApplication.myapp.getUserInfo().getNickName());
			String sig = MyApplication.myapp.getUserInfo().getSignature();
			if (StrTools.isEmptyStr(sig))
				sigTv.setText("");
			else
				sigTv.setText(sig);
			// Age shows only when birth is non-empty; INVISIBLE keeps the label's layout space so
			// the row does not shift.
			if (!StrTools.isEmptyStr(user.getBirth())) {
				ageTv.setText(" " + Tools.timestamp_2_age(user.getBirth())
						+ "岁 ");
				ageTv.setVisibility(View.VISIBLE);
			} else {
				ageTv.setVisibility(View.INVISIBLE);
			}
			// Any gender value other than "m" shows the female label.
			if (user.getGender().equals("m")) {
				genderTv.setText("   男   ");
			} else {
				genderTv.setText("   女   ");
			}

		}
	}

	// 检测订单任务消息
	private void checkNoticeOrderMessage() {
		// Any OrderMessageTitle row whose hasSeen is not '1' turns the dot on; no such row hides
		// it.
		Object title = DBmanager.getInstance()
				.getOneByWhere(OrderMessageTitle.class, "hasSeen != '1'");

		if (title != null) {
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

	// 声音震动提示
	private void setMessageNotice() {
		Tools.exec(new Runnable() {
			@Override
			public void run() {
				EMChatOptions options = EMChatManager.getInstance()
						.getChatOptions();

				String iss = Tools.getPrivateValue("sound");
				String isv = Tools.getPrivateValue("vibrate");

				// An empty stored value means enabled: with "sound" unset, sound notices are on,
				// and storing any text in it turns them off; vibrate follows the same rule.
				options.setNoticeBySound(StrTools.isEmptyStr(iss));
				options.setNoticedByVibrate(StrTools.isEmptyStr(isv));
			}
		});

	}

}
