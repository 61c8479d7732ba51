/*
 * Registration form. The mobile field can only be filled through the SMS SDK's verification page.
 * Gender and identity are chosen from small drop-down popups, and the checkbox enables or disables
 * the register button. regist validates the fields in order, stopping at the first failure, and
 * then sends them through NetTools.regist. It reacts to the "ok", "has" and "net_err" replies, and
 * on success passes the mobile to the login fragment of MainActivity.
 */
package com.alnovia.yzx.frgms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.gui.RegisterPage;

import com.alnovia.yzx.MainActivity;
import com.alnovia.yzx.R;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

import java.util.HashMap;

/**
 * 注册
 */
public class RegistFragment extends Fragment implements OnClickListener {

	private TextView mobileTv, genderTv, typeTv;
	private EditText pwdEt;
	private EditText nickNameEt;
	private View backView, doView;
	private CheckBox cb;
	/**
	 * Agreement link, which opens the registxieyi screen.
	 */
	private View xieyiView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.regist, null);
		mobileTv = (TextView) rootView.findViewById(R.id.et_mobile);
		pwdEt = (EditText) rootView.findViewById(R.id.et_pwd);
		nickNameEt = (EditText) rootView.findViewById(R.id.et_nick_name);
		backView = rootView.findViewById(R.id.back);
		doView = rootView.findViewById(R.id.bt_regist);
		genderTv = (TextView) rootView.findViewById(R.id.gender);
		typeTv = (TextView) rootView.findViewById(R.id.type);
		cb = (CheckBox) rootView.findViewById(R.id.cb);
		xieyiView = rootView.findViewById(R.id.xieyi);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		backView.setOnClickListener(this);
		doView.setOnClickListener(this);
		mobileTv.setOnClickListener(this);
		genderTv.setOnClickListener(this);
		typeTv.setOnClickListener(this);
		xieyiView.setOnClickListener(this);

		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				doView.setEnabled(isChecked);
			}
		});
		// The listener is attached before this call, so the checked state drives doView.
		// Unchecking the box later disables registration.
		cb.setChecked(true);
	}

	/**
	 * 注册
	 */
	private void regist() {
		final String mobile = mobileTv.getText().toString();
		// Only the length is checked here: exactly 11 characters. The text normally comes from the
		// SMS verification callback.
		if (mobile.length() != 11) {
			Tools.showToast("请验证手机号码");
			return;
		}
		if (StrTools.isEmptyStr(genderTv.getText().toString())) {
			Tools.showToast("请选择性别");
			return;
		}
		if (StrTools.isEmptyStr(typeTv.getText().toString())) {
			Tools.showToast("请选择您注册的身份");
			return;
		}
		final String pwd = pwdEt.getText().toString();
		final String nick_name = nickNameEt.getText().toString();
		final String gender;
		// The gender label maps to "m" for 男 and to "w" for anything else, matching the "w" check
		// used when profiles are displayed.
		if (genderTv.getText().toString().equals("男"))
			gender = "m";
		else
			gender = "w";
		final String type;
		// A label ending in 游 (导游) gives "g", and anything else gives "t". For example, 游客 ends in
		// 客, so it yields "t". The type popup never writes 导游 into typeTv.
		if (typeTv.getText().toString().endsWith("游"))
			type = "g";
		else
			type = "t";

		// 校验(密码，昵称)
		// checkPwd receives the same value twice because this form has no confirmation field.
		if (!StrTools.checkPwd(pwd, pwd))
			return;
		if (!StrTools.checkNickName(nick_name))
			return;
		UITools.showWaitDialog(getActivity());
		NetTools.regist(new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				// Replies other than the three handled strings produce no toast.
				String r = obj.toString();
				if (r.equals("ok")) {
					Tools.showToast("注册成功");
					// The mobile is pushed into the login fragment's mobile field through the
					// static MainActivity.instance, so the login screen is prefilled.
					getActivity().finish();
					MainActivity.instance.getLoginF().setMoibleEtText(mobile);
				} else if (r.equals("has")) {
					Tools.showToast("该手机号码已被注册");
				} else if (r.equals("net_err")) {
					Tools.showToast("网络异常");
				}
			}
		}, mobile, pwd, gender, type, nick_name);
	}

	/** 校验手机 */
	private void checkMobile() {
		RegisterPage registerPage = new RegisterPage();
		registerPage.setRegisterCallback(new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				// On success the SDK's data is cast to a map and its "phone" entry becomes the
				// mobile text. The compound drawable on the field is then cleared. On any other
				// result the field is left as it was.
				if (result == SMSSDK.RESULT_COMPLETE) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> phoneMap = (HashMap<String, Object>) data;
					mobileTv.setText(phoneMap.get("phone").toString());
					mobileTv.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
				} else {
					Tools.showToast("验证失败,点击重试");
				}
			}
		});
		registerPage.show(getActivity());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			getActivity().finish();
		} else if (id == R.id.bt_regist) {
			regist();
		} else if (id == R.id.et_mobile) {
			checkMobile();
		} else if (v == typeTv) {
			showSelectType();
		} else if (v == genderTv) {
			showSelectGender();
		} else if (v == xieyiView) {
			Tools.goSecondActivity("registxieyi", getActivity(), null, null);
		}
	}

	private void showSelectGender() {
		// Each popup call builds a new PopupWindow. Tapping either option sets the label where
		// allowed and always dismisses the popup.
		final PopupWindow pw = new PopupWindow(getActivity());
		View vv = View.inflate(getActivity(),
				R.layout.usersmall_two_textview_select, null);
		TextView t1 = (TextView) vv.findViewById(R.id.t1);
		TextView t2 = (TextView) vv.findViewById(R.id.t2);
		t1.setText("男");
		t2.setText("女");
		OnClickListener oc = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.t1) {
					genderTv.setText("男");
				} else if (v.getId() == R.id.t2) {
					genderTv.setText("女");
				}
				pw.dismiss();
			}
		};
		t1.setOnClickListener(oc);
		t2.setOnClickListener(oc);
		// The popup matches the anchor's width and wraps its content's height.
		initPopupWindow(pw, genderTv.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, vv);
		pw.showAsDropDown(genderTv, 0, 0);

		// While the popup is open the field shows the right_bottom_rectangle_2 drawable. The
		// dismiss listener restores right_bottom_rectangle, whichever way the popup closes.
		genderTv.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources()
						.getDrawable(R.drawable.right_bottom_rectangle_2),
				null);

		pw.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				genderTv.setCompoundDrawablesWithIntrinsicBounds(null, null,
						getResources().getDrawable(
								R.drawable.right_bottom_rectangle), null);
			}
		});
	}

	private void showSelectType() {
		final PopupWindow pw = new PopupWindow(getActivity());
		View vv = View.inflate(getActivity(),
				R.layout.usersmall_two_textview_select, null);
		TextView t1 = (TextView) vv.findViewById(R.id.t1);
		TextView t2 = (TextView) vv.findViewById(R.id.t2);
		t1.setText("游客");
		t2.setText("导游");
		OnClickListener oc = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.t1) {
					typeTv.setText("游客");
				} else if (v.getId() == R.id.t2) {
					// The second option only shows a toast and leaves typeTv unchanged, so the
					// form can only register the 游客 identity.
					Tools.showToast("导游身份暂不提供开放注册");
				}
				pw.dismiss();
			}
		};
		t1.setOnClickListener(oc);
		t2.setOnClickListener(oc);
		initPopupWindow(pw, typeTv.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, vv);
		pw.showAsDropDown(typeTv, 0, 0);

		typeTv.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources()
						.getDrawable(R.drawable.right_bottom_rectangle_2),
				null);

		pw.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				typeTv.setCompoundDrawablesWithIntrinsicBounds(null, null,
						getResources().getDrawable(
								R.drawable.right_bottom_rectangle), null);
			}
		});
	}

	/**
	 * A background drawable combined with focusable lets the popup take touches and close on the
	 * back key or an outside tap. The caller passes the anchor width, so w is 0 if the anchor has
	 * not been laid out.
	 */
	private void initPopupWindow(PopupWindow pw, int w, int h, View vv) {
		pw.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.trancate));
		pw.setTouchable(true);
		pw.setFocusable(true);
		pw.setHeight(h);
		pw.setWidth(w);
		pw.setContentView(vv);
	}
}
