/*
 * A login screen that reports to its host only through Handler messages. onAttach logs the current
 * user out of MyApplication before any view exists. login checks the mobile and password with
 * StrTools, shows a wait dialog and calls NetTools.login. Any result other than the three error
 * markers sends EVENT_LOGIN_SUCCESS and marks EMChat as initialised. setHandler must be called
 * before the login or register buttons are used, because handler is dereferenced directly.
 */
package com.alnovia.yzx.frgms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.easemob.chat.EMChat;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.R;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

@SuppressLint("ValidFragment")
public class LoginF extends Fragment implements View.OnClickListener {

	private EditText mobileEt;
	private EditText pwdEt;
	private View loginBt;
	private View registBt;
	private View forgetTv;
	private Handler handler;
	
	/**
	 * The message codes that the host's handler tells apart.
	 */
	public static final int EVENT_LOGIN_SUCCESS = 1;
	public static final int EVENT_GO_REGIST = 2;
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs on every attach, so the screen always starts with no user signed in.
		MyApplication.myapp.logOut();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login, null);
		mobileEt = (EditText) rootView.findViewById(R.id.et_mobile);
		pwdEt = (EditText) rootView.findViewById(R.id.et_pwd);
		loginBt = rootView.findViewById(R.id.bt_login);
		registBt = rootView.findViewById(R.id.bt_regist);
		forgetTv = rootView.findViewById(R.id.tv_forget_pwd);
		rootView.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are wired here because the views were found in onCreateView, which runs first.
		loginBt.setOnClickListener(this);
		registBt.setOnClickListener(this);
		forgetTv.setOnClickListener(this);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_login:
			login();
			break;
		case R.id.tv_forget_pwd:
			Tools.showToast("暂不支持该功能");
			break;
		case R.id.bt_regist:
			goRegist();
			break;
		}
	}

	private void login() {
		final String mobile = mobileEt.getText().toString().trim();
		final String pwd = pwdEt.getText().toString().trim();
		// The same string is passed as both password arguments; if either check fails, the method
		// returns with no network call.
		if (!StrTools.checkMobile(mobile)||!StrTools.checkPwd(pwd, pwd)) {
			return;
		}
		UITools.showWaitDialog(getActivity());
		NetTools.login(new ObjectRunnable() {
			
			@Override
			public void run(Object obj) {
				String result = obj.toString();
				if (result.equals("pwd_err")) {
					Tools.showToast("用户名或密码错误");
				} else if (result.equals("no_user")) {
					Tools.showToast("该手机号码未注册");
				} else if (result.equals("net_err")) {
					Tools.showToast("网络异常");
				} else {
					// Any result that is not "pwd_err", "no_user" or "net_err" counts as a
					// successful login.
					handler.sendEmptyMessage(EVENT_LOGIN_SUCCESS);
					EMChat.getInstance().setAppInited();
				}
			}
		}, mobile, pwd);
	}

	private void goRegist() {
		handler.sendEmptyMessage(EVENT_GO_REGIST);
	}

	/**
	 * Needs onCreateView to have run first, since mobileEt is null before then.
	 */
	public void setMoibleEtText(String mobile) {
		mobileEt.setText(mobile);
	}
}
