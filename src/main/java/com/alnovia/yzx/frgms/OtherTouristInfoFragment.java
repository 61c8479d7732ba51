/*
 * Shows another user's profile, starting from a user JSON in the hosting activity's "user" intent
 * extra. When the "full" extra is exactly "true", the parsed user is shown at once. Otherwise only
 * its mobile is used to fetch the whole user over the network, with a loading view while waiting
 * and a "no" view with retry on failure. The three show* methods switch among the loading, no and
 * ok views, and only the ok state enables the send button. Tools.isGuide() decides whether the
 * send button is shown and whether tapping the mobile row offers a phone call.
 */
package com.alnovia.yzx.frgms;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

import java.text.SimpleDateFormat;

import com.alnovia.yzx.widget.RoundedImageView;

@SuppressLint("SimpleDateFormat")
public class OtherTouristInfoFragment extends Fragment implements OnClickListener {

	private RoundedImageView headIv;
	private TextView nameTv;
	private TextView sigTv;
	private TextView genderTv;
	private TextView mobileTv;
	private TextView ageTv;
	private TextView jiguanTv;
	private TextView registDateTv;
	private TextView selfTv;

	private View retryView;

	private View callPhoneView;

	private View noView;
	private View okView;
	private View loadingView;
	private View sendMsgView;

	/**
	 * User currently displayed. It is parsed from the intent JSON, may be replaced by the network
	 * result, and is read by setUIShow and every click handler, so it must be set before any of
	 * them runs.
	 */
	private UserInfo ui;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tourist_info_other, null);
		headIv = (RoundedImageView) rootView.findViewById(R.id.head);
		nameTv = (TextView) rootView.findViewById(R.id.name);
		sigTv = (TextView) rootView.findViewById(R.id.sig);
		genderTv = (TextView) rootView.findViewById(R.id.gender);
		ageTv = (TextView) rootView.findViewById(R.id.age);
		mobileTv = (TextView) rootView.findViewById(R.id.mobile);
		jiguanTv = (TextView) rootView.findViewById(R.id.jiguan);
		registDateTv = (TextView) rootView.findViewById(R.id.regist_date);
		selfTv = (TextView) rootView.findViewById(R.id.self_info);

		loadingView = rootView.findViewById(R.id.loading);
		noView = rootView.findViewById(R.id.no);
		okView = rootView.findViewById(R.id.sv);
		retryView = rootView.findViewById(R.id.retry);
		sendMsgView = rootView.findViewById(R.id.send);
		// Send starts disabled and only showOkView enables it, so it cannot be used before a user
		// has been filled in.
		sendMsgView.setEnabled(false);
		callPhoneView = rootView.findViewById(R.id.ll_mobile);

		rootView.findViewById(R.id.back).setOnClickListener(this);
		retryView.setOnClickListener(this);
		sendMsgView.setOnClickListener(this);
		headIv.setOnClickListener(this);

		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// For non-guides the button is removed from layout entirely; showOkView later enables it,
		// but it stays gone.
		if (!Tools.isGuide()) {
			sendMsgView.setVisibility(View.GONE);
		}
		String json = getActivity().getIntent().getStringExtra("user");
		boolean full = "true".equals(getActivity().getIntent().getStringExtra(
				"full"));
		// Bad or missing JSON makes jsonToObj throw. Any exception raised while showing the user
		// directly also lands in this catch and closes the activity.
		try {
			ui = JsonTool.jsonToObj(json, UserInfo.class);
			if (!full) {
				getUserFromNet();
			} else {
				setUIShow();
			}
		} catch (Exception e) {
			getActivity().finish();
		}
	}

	private void getUserFromNet() {
		showLoadingView();
		// The lookup is keyed by mobile only. Any result that is not a UserInfo, such as an error
		// value, switches to the no view, whose retry button calls this method again.
		NetTools.getOneUser(ui.getMobile(), new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				if (obj instanceof UserInfo) {
					ui = (UserInfo) obj;
					setUIShow();
				} else {
					showNoView();
				}
			}
		});
	}

	private void setUIShow() {
		mobileTv.setText(ui.getMobile());
		FileTools.setImagePhoto(headIv, ui.getHeadUrl());
		headIv.setBorderColor(Color.GRAY);
		headIv.setBorderWidth(2);
		nameTv.setText(ui.getNickName());
		if (StrTools.isEmptyStr(ui.getSignature())) {
			sigTv.setText("未填写");// 签名
		} else {
			sigTv.setText(ui.getSignature());// 签名
		}
		// Only the exact value "w" shows 女. Any other value, including null, shows 男.
		genderTv.setText("w".equals(ui.getGender()) ? "女" : "男");

		String birth = ui.getBirth();
		if (!StrTools.isEmptyStr(birth)) {
			// The birth string is handed to Tools.timestamp_2_age as is, and the returned age gets
			// the 岁 suffix.
			ageTv.setText(Tools.timestamp_2_age(birth) + "岁");
		} else {
			ageTv.setText("未填写");
		}

		if (!StrTools.isEmptyStr(ui.getHomeCity())) {
			jiguanTv.setText(ui.getHomeCity());
		} else {
			jiguanTv.setText("未填写");
		}

		// registDate is parsed as a long and formatted as epoch milliseconds, with a two-digit
		// year.
		SimpleDateFormat ff = new SimpleDateFormat("yy年MM月dd日");
		String registDate = ff.format(Long.parseLong(ui.getRegistDate()));
		registDateTv.setText("注册于 : " + registDate);
		if (!StrTools.isEmptyStr(ui.getSelfIntroduction()))
			selfTv.setText(ui.getSelfIntroduction());
		else
			selfTv.setText("");

		// The listener is replaced each time setUIShow runs, so a retry does not stack handlers.
		// The dialog runs the call only after confirmation.
		if (Tools.isGuide()) {
			callPhoneView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UITools.showNoticeDialog(new Runnable() {
						@Override
						public void run() {
							Tools.callPhone(ui.getMobile(), getActivity());
						}
					}, ui.getNickName(), "确定要电话联系对方吗?", getActivity());
				}
			});
		} else {
			// For non-guides the row loses its click handler and gets a fixed white background and
			// dark gray text.
			callPhoneView.setOnClickListener(null);
			callPhoneView.setBackgroundColor(Color.WHITE);
			mobileTv.setTextColor(Color.rgb(51, 51, 51));
		}
		showOkView();
	}

	private void showOkView() {
		sendMsgView.setEnabled(true);
		okView.setVisibility(View.VISIBLE);
		noView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	private void showLoadingView() {
		sendMsgView.setEnabled(false);
		okView.setVisibility(View.GONE);
		noView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}

	private void showNoView() {
		sendMsgView.setEnabled(false);
		okView.setVisibility(View.GONE);
		noView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Back is matched by id, and the other views by reference to the fields set in
		// onCreateView.
		if (v.getId() == R.id.back)
			getActivity().finish();
		else if (v == retryView) {
			getUserFromNet();
		} else if (v == sendMsgView) {
			Tools.goChatActivity(getActivity(), ui.getMobile(),
					ui.getNickName(), ui.getHeadUrl());
		} else if (v == headIv && !StrTools.isEmptyStr(ui.getHeadUrl())) {
			Tools.goSecondActivity("scaleimage", getActivity(),
					new String[] { "data" }, new String[] { ui.getHeadUrl() });
		}
	}
}
