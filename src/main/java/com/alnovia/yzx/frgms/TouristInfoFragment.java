/*
 * Shows the signed-in user's profile from the shared `MyApplication.myapp` user info and lets each
 * field be edited in a dialog. Every edit builds a fresh `UserInfo` that carries only the changed
 * field and sends it through `netChangeAllDo`. Only on a successful reply is the value copied into
 * the shared user, shown in its view, and saved with `FileTools.saveUser`. A new head photo is
 * picked in `PicLibActivity`, cropped, and uploaded as Base64. When the view is torn down, mobile,
 * nickname and head URL are written to the local database.
 */
package com.alnovia.yzx.frgms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.PicLibActivity;
import com.alnovia.yzx.R;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;
import com.alnovia.yzx.widget.MyDatePickerDialog;

import java.io.File;
import java.text.SimpleDateFormat;

import com.alnovia.yzx.widget.RoundedImageView;

/**
 * Suppresses the lint warning for the `SimpleDateFormat` built without an explicit locale in
 * `onViewCreated`.
 */
@SuppressLint("SimpleDateFormat")
public class TouristInfoFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * These view fields are filled in `onCreateView` and used by `onViewCreated` and the edit
	 * callbacks, so they are only valid while the view exists.
	 */
	private View rootView;
	private RoundedImageView headIv;
	private TextView nameTv;
	private TextView sigTv;
	private TextView genderTv;
	private TextView ageTv;
	private TextView jiguanTv;
	private TextView mobileTv;
	private TextView registDateTv;
	private TextView selfTv;
	/**
	 * This is the row that wraps the head image; its id is what `onClick` handles for both the row
	 * and the image.
	 */
	private View headView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so its root layout params are dropped; this
		// is why `MATCH_PARENT` params are set explicitly before returning.
		rootView = inflater.inflate(R.layout.tourist_info, null);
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
		headView = rootView.findViewById(R.id.ll_head);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		headIv.setOnClickListener(this);
		ageTv.setOnClickListener(this);
		nameTv.setOnClickListener(this);
		sigTv.setOnClickListener(this);
		genderTv.setOnClickListener(this);
		jiguanTv.setOnClickListener(this);
		selfTv.setOnClickListener(this);
		headView.setOnClickListener(this);
		UserInfo ui = MyApplication.myapp.getUserInfo();
		mobileTv.setText(ui.getMobile());
		FileTools.setImagePhoto(headIv, ui.getHeadUrl());
		headIv.setBorderColor(Color.GRAY);
		headIv.setBorderWidth(2);
		nameTv.setText(ui.getNickName());
		if (StrTools.isEmptyStr(ui.getSignature())) {
			sigTv.setText("未填写");
		} else {
			sigTv.setText(ui.getSignature());
		}
		// Only `"w"` shows female; any other value, including null, shows male, matching the
		// `"m"`/`"w"` codes written by `setGender`.
		genderTv.setText("w".equals(ui.getGender()) ? "女" : "男");
		String birth = ui.getBirth();
		if (!StrTools.isEmptyStr(birth)) {
			// Birth is kept as a timestamp string and turned into an age; when it is empty, the
			// age view keeps whatever the layout gives it.
			ageTv.setText(Tools.timestamp_2_age(birth) + "岁");
		}
		if (!StrTools.isEmptyStr(ui.getHomeCity())) {
			jiguanTv.setText(ui.getHomeCity());
		}
		// The registration date must be a decimal millisecond timestamp string; a null or
		// non-numeric value makes `parseLong` throw here.
		SimpleDateFormat ff = new SimpleDateFormat("yy年MM月dd日");
		String registDate = ff.format(Long.parseLong(ui.getRegistDate()));
		registDateTv.setText("注册于 : " + registDate);
		if (!StrTools.isEmptyStr(ui.getSelfIntroduction())) {
			selfTv.setText(ui.getSelfIntroduction());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		case R.id.name:
			setName();
			break;
		case R.id.head:
			// The image click is forwarded as a click on the head row, so both open the same
			// picture picker.
			onClick(headView);
			break;
		case R.id.gender:
			setGender();
			break;
		case R.id.age:
			setAge();
			break;
		case R.id.ll_head: {
			Intent intent = new Intent(getActivity(), PicLibActivity.class);
			// Request code 33 is the one `onActivityResult` tests to start cropping.
			startActivityForResult(intent, 33);
		}
			break;
		case R.id.jiguan:
			setHome();
			break;
		case R.id.sig:
			setSig();
			break;
		case R.id.self_info:
			setSelf();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked; cropping starts only if the static
		// `PicLibActivity.resultList` is non-empty, and only its first path is used. The crop
		// returns with `Tools.CAMERA_CUT` and leaves its output in `Tools.photoTemp`.
		if (requestCode == 33 && !Tools.isEmptyList(PicLibActivity.resultList)) {
			Tools.goCut(new File(PicLibActivity.resultList.get(0)), this);
		} else if (requestCode == Tools.CAMERA_CUT && Tools.photoTemp.exists()) {
			// Decodes the cropped file synchronously on the calling thread, using `RGB_565`
			// options from `getDio`.
			Bitmap b = ImageLoader.getInstance().loadImageSync(
					"file://" + Tools.photoTemp.getAbsolutePath(),
					FileTools.getDio(0, 0, Bitmap.Config.RGB_565, false, false));
			if (b != null) {
				String b64 = Tools.bitmapToBase64Str_compress(b);
				UITools.showWaitDialog(getActivity());
				NetTools.upHead(b64, new ObjectRunnable() {
					@Override
					public void run(Object obj) {
						// The upload reply is either the literal `"net_err"` or the new head URL,
						// which is then shown, stored on the shared user and persisted.
						String result = obj.toString();
						if (result.equals("net_err")) {
							Tools.showToast("网络异常,请稍后重试");
						} else {
							FileTools.setImagePhoto(headIv, result);
							MyApplication.myapp.getUserInfo().setHeadUrl(result);
							FileTools.saveUser(MyApplication.myapp.getUserInfo());
							Tools.showToast("上传头像成功");
						}
					}
				});

			} else {
				Tools.showToast("图片没有找到,请重试");
			}
		}
	}

	/**
	 * Shows a wait dialog and sends the partial user `u` to the server. On any reply other than
	 * `"net_err"`, `success` runs first, so the shared user already holds the new value when
	 * `saveUser` writes it. On failure, neither the shared user nor the views change.
	 */
	private void netChangeAllDo(final UserInfo u, final Runnable success) {
		UITools.showWaitDialog(getActivity());
		NetTools.update(new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				if (obj.toString().equals("net_err")) {
					Tools.showToast("网络异常,请稍后重试");
				} else {
					success.run();
					FileTools.saveUser(MyApplication.myapp.getUserInfo());
					Tools.showToast("更新成功");
				}
			}
		}, u);
	}

	private void setAge() {
		// `Time.month` is zero-based, so one is added before it is passed to the date dialog.
		Time t = new Time();
		t.setToNow();
		MyDatePickerDialog dialog = new MyDatePickerDialog(getActivity(),
				t.year, t.month + 1, t.monthDay,
				new MyDatePickerDialog.onDataSelectedListener() {
					@Override
					public void onSelected(int year, int month, int day) {
						try {
							final long time = Tools.ymd_2_timestamp(year,
									month, day);
							final String str_timestamp = String.valueOf(time);
							long now = System.currentTimeMillis();
							// Only dates strictly before now are accepted; a return of -1 from
							// `ymd_2_timestamp` is treated as a failed conversion.
							if (time >= now || time == -1) {
								Tools.showToast("请选择正确的日期");
								return;
							}
							UserInfo u = new UserInfo();
							u.setBirth(str_timestamp);
							netChangeAllDo(u, new Runnable() {
								@Override
								public void run() {
									MyApplication.myapp.getUserInfo().setBirth(
											str_timestamp);
									ageTv.setText(Tools
											.timestamp_2_age(str_timestamp)
											+ "岁");
								}
							});
						} catch (Exception e) {
							// Any exception from the date conversion or from building the request
							// ends in this generic toast.
							Tools.showToast("未知错误,请重试");
						}
					}
				});
		dialog.show();

	}

	private void setName() {
		UITools.showEditDialog(new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				// The edit dialog reports an array holding the entered text and the dialog itself.
				// The dialog is dismissed only inside the success callback, so rejected or failed
				// input leaves it open for another try.
				Object[] oo = (Object[]) obj;
				final String name = oo[0].toString();
				final AlertDialog ad = (AlertDialog) oo[1];
				// Only names that pass `StrTools.checkNickName` are sent; otherwise no request is
				// made and the dialog stays open.
				if (StrTools.checkNickName(name)) {
					UserInfo u = new UserInfo();
					u.setNickName(name);
					netChangeAllDo(u, new Runnable() {
						@Override
						public void run() {
							MyApplication.myapp.getUserInfo().setNickName(name);
							nameTv.setText(name);
							ad.dismiss();
						}
					});
				}

			}
		}, getActivity(), MyApplication.myapp.getUserInfo().getNickName(),
				"输入您的姓名", "修改姓名");
	}

	private void setSig() {
		UITools.showEditDialog(new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				Object[] oo = (Object[]) obj;
				String txt = oo[0].toString();
				final String txt2;
				final AlertDialog ad = (AlertDialog) oo[1];
				// The 50-character limit counts `String.length()` units, so the text may be at
				// most 50 of them.
				if (txt.length() > 50) {
					Tools.showToast("输入的内容不能超过50个字");
				} else {
					// Straight double quotes become the full-width left quote, so `say "hi"` is
					// sent as `say “hi“`.
					txt2 = txt.replaceAll("\"", "“");
					UserInfo u = new UserInfo();
					u.setSignature(txt2);
					netChangeAllDo(u, new Runnable() {
						@Override
						public void run() {
							MyApplication.myapp.getUserInfo().setSignature(txt2);
							sigTv.setText(txt2);
							ad.dismiss();
						}
					});
				}

			}
		}, getActivity(), MyApplication.myapp.getUserInfo().getSignature(),
				"输入您喜欢的个性签名", "个性签名");
	}

	private void setGender() {
		final String[] ss = { "男", "女" };
		new AlertDialog.Builder(getActivity())
				.setItems(ss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						String s;
						// Index 0 of the list maps to `"m"`; any other index maps to `"w"`.
						if (which == 0) {
							s = "m";
						} else {
							s = "w";
						}
						UserInfo u = new UserInfo();
						u.setGender(s);
						final String gender = s;
						netChangeAllDo(u, new Runnable() {
							@Override
							public void run() {
								MyApplication.myapp.getUserInfo()
										.setGender(gender);
								// The final `which` selects the same label the user tapped from
								// `ss`.
								genderTv.setText(ss[which]);
							}
						});
					}
				}).show();
	}

	private void setHome() {
		UITools.showSelectProvinceCityDialogFull(new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				final UserInfo u;
				String[] pc = (String[]) obj;
				String province = pc[0];
				String city = pc[1];
				u = new UserInfo();
				// Province and city are joined with one space; for example, `pc` of `{"A","B"}`
				// gives `"A B"`, and that same string is later copied to the shared user.
				u.setHomeCity(province + " " + city);
				netChangeAllDo(u, new Runnable() {
					@Override
					public void run() {
						MyApplication.myapp.getUserInfo().setHomeCity(
								u.getHomeCity());
						jiguanTv.setText(u.getHomeCity());
					}
				});
			}
		}, getActivity());
	}

	private void setSelf() {
		UITools.showEditDialog(new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				Object[] oo = (Object[]) obj;
				String txt = oo[0].toString();
				final String txt2;
				final AlertDialog ad = (AlertDialog) oo[1];
				// The same handling as the signature, but with a 300-unit limit.
				if (txt.length() > 300) {
					Tools.showToast("输入的内容长度不能超过300");
				} else {
					txt2 = txt.replaceAll("\"", "“");
					UserInfo u = new UserInfo();
					u.setSelfIntroduction(txt2);
					netChangeAllDo(u, new Runnable() {
						@Override
						public void run() {
							MyApplication.myapp.getUserInfo().setSelfIntroduction(
									txt2);
							selfTv.setText(txt2);
							ad.dismiss();
						}
					});
				}

			}
		}, getActivity(), MyApplication.myapp.getUserInfo()
				.getSelfIntroduction(), "自我介绍一下,300字以内", "自我介绍");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs on every view teardown, whether or not anything was edited.
		syncToDB();
	}

	private void syncToDB() {
		UserInfo user = MyApplication.myapp.getUserInfo();
		// A null user skips the database write entirely.
		if (user != null) {
			NameUrl nu = new NameUrl();
			nu.setMobile(user.getMobile());
			nu.setName(user.getNickName());
			nu.setUrl(user.getHeadUrl());
			// Stamps the record with the current time before `saveOrUpdate` stores it.
			nu.setSaveTime(System.currentTimeMillis());
			DBmanager.getInstance().saveOrUpdate(nu);
		}
	}

}
