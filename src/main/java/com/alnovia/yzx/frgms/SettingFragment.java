/*
 * Settings screen that toggles the chat library's sound and vibration notices, logs out, checks
 * for app updates and sends feedback. Each toggle reads the current state from EMChatManager's
 * chat options, flips it there, swaps the on/off icon and saves a local flag. Network actions go
 * through NetTools callbacks that report failure as the string net_err. Logout and the update
 * download both ask for confirmation through UITools.showNoticeDialog before acting.
 */
package com.alnovia.yzx.frgms;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.alnovia.yzx.MainActivity;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.R;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

/*
 * 设置
 * */
public class SettingFragment extends Fragment implements View.OnClickListener {

	private ImageView soundIv;
	private ImageView vibrateIv;
	private TextView versionTv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting, null);
		v.findViewById(R.id.exit_login).setOnClickListener(this);
		soundIv = (ImageView) v.findViewById(R.id.lingsheng);
		vibrateIv = (ImageView) v.findViewById(R.id.zhendong);
		versionTv = (TextView) v.findViewById(R.id.version);
		v.findViewById(R.id.back).setOnClickListener(this);
		v.findViewById(R.id.we).setOnClickListener(this);
		v.findViewById(R.id.update).setOnClickListener(this);
		v.findViewById(R.id.suggest).setOnClickListener(this);
		EMChatOptions op = EMChatManager.getInstance().getChatOptions();
		// The icons start from the chat options' current state, not from the saved local flags.
		soundIv.setImageResource(op.getNoticedBySound() ? R.drawable.kai : R.drawable.guan);
		vibrateIv.setImageResource(op.getNoticedByVibrate() ? R.drawable.kai : R.drawable.guan);
		soundIv.setOnClickListener(this);
		vibrateIv.setOnClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(lp);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The version label gets a v prefix, so 2.3 becomes v2.3.
		versionTv.setText("v" + Tools.getVersion());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exit_login) {
			UITools.showNoticeDialog(new Runnable() {
				@Override
				public void run() {
					// Logout runs before MainActivity swaps its fragment for the new state, and
					// then this activity closes.
					MyApplication.myapp.logOut();
					MainActivity.instance.checkStateToReplaceF();
					getActivity().finish();
				}
			}, "提示", "确定要退出登陆吗?", getActivity());
		} else if (v.getId() == R.id.lingsheng) {
			// Each toggle keeps three things in step: the chat option, the icon and the saved
			// flag.
			EMChatOptions op = EMChatManager.getInstance().getChatOptions();
			if (op.getNoticedBySound()) {
				op.setNoticeBySound(false);
				soundIv.setImageResource(R.drawable.guan);
				saveSoundSetting(false);
			} else {
				op.setNoticeBySound(true);
				soundIv.setImageResource(R.drawable.kai);
				saveSoundSetting(true);
			}
		} else if (v.getId() == R.id.zhendong) {
			EMChatOptions op = EMChatManager.getInstance().getChatOptions();
			if (op.getNoticedByVibrate()) {
				op.setNoticedByVibrate(false);
				vibrateIv.setImageResource(R.drawable.guan);
				saveVibrateSetting(false);
			} else {
				op.setNoticedByVibrate(true);
				vibrateIv.setImageResource(R.drawable.kai);
				saveVibrateSetting(true);
			}
		} else if (v.getId() == R.id.back) {
			getActivity().finish();
		} else if (v.getId() == R.id.we) {
			// no action for this entry
		} else if (v.getId() == R.id.update) {
			checkUpdate();
		} else if (v.getId() == R.id.suggest) {
			showSuggestDialog();
		}
	}

	private void saveSoundSetting(boolean is) {
		// Only the off state writes the marker 1; turning the option on stores an empty value.
		Tools.savePrivateValue("sound", is ? "" : "1");
	}

	private void saveVibrateSetting(boolean is) {
		Tools.savePrivateValue("vibrate", is ? "" : "1");
	}

	private void showSuggestDialog() {
		View vv = View.inflate(getActivity(), R.layout.suggest, null);
		View commit = vv.findViewById(R.id.bt);
		View back = vv.findViewById(R.id.back);
		final EditText et1 = (EditText) vv.findViewById(R.id.et1);
		final EditText et2 = (EditText) vv.findViewById(R.id.et2);
		final AlertDialog ad = UITools.showDialog(getActivity(), vv, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
			}
		});
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s1 = et1.getText().toString().trim();
				String s2 = et2.getText().toString().trim();
				// Only the second field is required. The first may be blank and is still sent.
				if (StrTools.isEmptyStr(s2)) {
					Tools.showToast("您还什么还没有填写");
				} else {
					UITools.showWaitDialog(getActivity());
					NetTools.upSuggest(new ObjectRunnable() {
						@Override
						public void run(Object obj) {
							// Any result other than net_err counts as success and closes the
							// dialog. On net_err the dialog stays open and keeps the typed text.
							if (!obj.equals("net_err")) {
								ad.dismiss();
								Tools.showToast("意见反馈已提交");
							} else {
								Tools.showToast("网络异常");
							}
						}
					}, s1, s2);
				}
			}
		});
	}

	private void checkUpdate() {
		UITools.showWaitDialog(getActivity());
		NetTools.checkUpdate(new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				// A String array means a newer version exists, with its version at index 0 and its
				// download URL at index 1.
				if (obj instanceof String[]) {
					String[] ss = (String[]) obj;
					// For example, a version of 2.1 puts v2.1 in the dialog title.
					String version = "v" + ss[0];
					final String url = ss[1];
					UITools.showNoticeDialog(new Runnable() {
						@Override
						public void run() {
							// Confirming opens the download URL through Tools.goWeb.
							Tools.goWeb(url, getActivity());
						}
					}, "新版本 " + version, "发现新版本,是否前往下载?", getActivity());
				} else {
					String what = obj.toString();
					// The value empty means the app is already current. Any string other than
					// empty or net_err shows no toast.
					if (what.equals("empty")) {
						Tools.showToast("当前已是最新版本");
					} else if (what.equals("net_err")) {
						Tools.showToast("网络异常");
					}
				}
			}
		});
	}
}
