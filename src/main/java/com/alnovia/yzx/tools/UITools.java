/*
 * Dialog helpers built on one window-sizing routine, showDialog, which the custom-view dialogs
 * call with a layout and a size. A single progress dialog lives in two static fields: one call
 * shows it and dismissWaitDialog tears it down. The one-, two- and three-option dialogs share one
 * layout. They dismiss themselves before running the chosen Runnable. The edit and province-city
 * dialogs pass their results to an ObjectRunnable as an array.
 */
package com.alnovia.yzx.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.itf.ObjectRunnable;

import java.util.List;

public class UITools {

	/**
	 * Shows an AlertDialog holding a custom view at offset (x, y) with the given window size. When
	 * cancleAble is false, both back and outside touches are ignored.
	 */
	public static android.app.AlertDialog showDialog(Context context, View view, int x,
			int y, int width, int height, boolean cancleAble) {
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setCancelable(cancleAble);
		ad.setCanceledOnTouchOutside(cancleAble);
		WindowManager.LayoutParams lp = ad.getWindow().getAttributes();
		lp.x = x;
		lp.y = y;
		// The view is set after show() because an AlertDialog installs its own layout when first
		// shown, which would replace a view set earlier.
		ad.show();
		ad.setContentView(view);
		ad.getWindow().setLayout(width, height);
		// Clearing this flag lets an EditText inside the custom view bring up the soft keyboard.
		ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		return ad;
	}

	/**
	 * The waitIv and waitDialog pair is shared by all callers, so only one wait dialog exists at a
	 * time.
	 */
	private static ImageView waitIv;
	private static AlertDialog waitDialog;

	public static void showWaitDialog(Activity activity) {
		// A second call while a wait dialog is up does nothing. It is not counted, so a single
		// dismissWaitDialog closes it.
		if (waitDialog == null) {
			waitIv = new ImageView(activity);
			waitIv.setImageResource(R.drawable.progress_animation_dialog);
			AnimationDrawable drawable = (AnimationDrawable) waitIv
					.getDrawable();
			drawable.start();
			waitDialog = showDialog(activity, waitIv, 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
	}

	/**
	 * Stops the animation and dismisses the dialog, ignoring errors such as a window whose
	 * activity has gone. Both fields are then cleared so the next showWaitDialog builds a fresh
	 * dialog.
	 */
	public static void dismissWaitDialog() {
		if (waitIv != null)
			try {
				AnimationDrawable drawable = (AnimationDrawable) waitIv
						.getDrawable();
				drawable.stop();
				waitIv = null;
			} catch (Exception e) {
			}
		if (waitDialog != null) {
			try {
				waitDialog.dismiss();
			} catch (Exception e) {
			}
			waitDialog = null;
		}
	}

	/**
	 * The OK callback gets {trimmed text, dialog} and must dismiss the dialog itself. Empty input
	 * shows a toast instead, and the "no" button just closes the dialog.
	 */
	public static void showEditDialog(final ObjectRunnable run, Context c,
			final String old, String hint, String title) {
		View vv = View.inflate(c, R.layout.edit, null);
		final EditText et = (EditText) vv.findViewById(R.id.et);
		if (!StrTools.isEmptyStr(title)) {
			TextView titleTv = (TextView) vv.findViewById(R.id.title);
			titleTv.setText(title);
		}
		if (hint != null)
			et.setHint(hint);
		if (old != null)
			et.setText(old);
		View sure = vv.findViewById(R.id.ok);
		View not = vv.findViewById(R.id.no);
		final AlertDialog ad = showDialog(c, vv, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		View.OnClickListener oo = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = et.getText().toString().trim();
				// The cancel id is checked first so closing still works when the field is empty.
				if (v.getId() == R.id.no)
					ad.dismiss();
				else if (StrTools.isEmptyStr(text))
					Tools.showToast("请输入编辑内容");
				else if (v.getId() == R.id.ok) {
					Object[] oo = { text, ad };
					run.run(oo);
				}
			}
		};
		sure.setOnClickListener(oo);
		not.setOnClickListener(oo);
	}

	/**
	 * 显示三个选项的dialog
	 * 
	 * @param context
	 * @param title
	 * @param t1
	 * @param t2
	 * @param t3
	 * @param run1
	 * @param run2
	 * @param run3
	 */
	public static void showThreeSelectDialog(Context context, String title,
			String t1, String t2, String t3, final Runnable run1,
			final Runnable run2, final Runnable run3) {
		View vv = View.inflate(context, R.layout.triple_select_dialog, null);
		TextView titleTv = (TextView) vv.findViewById(R.id.title);
		TextView tv1 = (TextView) vv.findViewById(R.id.tv_1);
		TextView tv2 = (TextView) vv.findViewById(R.id.tv_2);
		TextView tv3 = (TextView) vv.findViewById(R.id.tv_3);
		titleTv.setText(title);
		tv1.setText(t1);
		tv2.setText(t2);
		tv3.setText(t3);

		// Width is four fifths of the screen, e.g. 1080 px gives 864.
		final AlertDialog ad = showDialog(context, vv, 0, 0, Tools.getScreenWidth() / 5
				* 4, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		View.OnClickListener oo = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing first means a callback that opens another dialog is not stacked over
				// this one.
				ad.dismiss();
				if (v.getId() == R.id.tv_1)
					run1.run();
				else if (v.getId() == R.id.tv_2)
					run2.run();
				else if (v.getId() == R.id.tv_3)
					run3.run();
			}
		};

		tv1.setOnClickListener(oo);
		tv2.setOnClickListener(oo);
		tv3.setOnClickListener(oo);

	}

	public static void showTwoSelectDialog(Context context, String title,
			String t1, String t2, final Runnable run1, final Runnable run2) {
		View vv = View.inflate(context, R.layout.triple_select_dialog, null);
		TextView titleTv = (TextView) vv.findViewById(R.id.title);
		TextView tv1 = (TextView) vv.findViewById(R.id.tv_1);
		TextView tv2 = (TextView) vv.findViewById(R.id.tv_2);
		TextView tv3 = (TextView) vv.findViewById(R.id.tv_3);
		// Reuses the three-option layout, hiding the third option and its divider.
		vv.findViewById(R.id.line).setVisibility(View.GONE);
		tv3.setVisibility(View.GONE);

		titleTv.setText(title);
		tv1.setText(t1);
		tv2.setText(t2);

		final AlertDialog ad = showDialog(context, vv, 0, 0, Tools.getScreenWidth() / 5
				* 4, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		View.OnClickListener oo = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ad.dismiss();
				if (v.getId() == R.id.tv_1)
					run1.run();
				else if (v.getId() == R.id.tv_2)
					run2.run();
			}
		};

		tv1.setOnClickListener(oo);
		tv2.setOnClickListener(oo);

	}

	/**
	 * 只有一个选项的dialog，第二个选项为“返回”且不做任何事
	 * 
	 * @param context
	 * @param title
	 * @param t1
	 * @param run1
	 */
	public static void showOneSelectDialog(Context context, String title,
			String t1, final Runnable run1) {
		showTwoSelectDialog(context, title, t1, "返回", run1, new Runnable() {

			public void run() {

			}
		});
	}

	public static void showNoticeDialog(final Runnable run, String title,
			String message, final Activity a) {
		new AlertDialog.Builder(a)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					// Only the confirm button runs the callback, and it does so after dismissing.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						run.run();
					}
				}).create().show();
	}

	/**
	 * 弹出省份城市对框 返回为  number1 省 number2 城市
	 * 
	 * @param run
	 * @param a
	 */
	public static void showSelectProvinceCityDialogLess(final ObjectRunnable run,
			final Activity a) {
		new AlertDialog.Builder(a)
				.setTitle("选择省份")
				.setItems(CityData.getProvinces().toArray(new String[CityData.getProvinces().size()]), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						final String province = CityData.getProvinces().get(which);
						final List<String> citylist = CityData.getRegionByProvince(province);
						new AlertDialog.Builder(a)
						.setTitle("选择城市")
						.setItems(citylist.toArray(new String[citylist.size()]), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// The result passed to run is {province, city} as a String array.
								String city = citylist.get(which);
								String[] oo = { province,city };
								run.run(oo);

							}
						}).show();

					}
				}).show();
	}
	
	/**
	 * 弹出省份城市对框 返回为  number1 省 number2 城市
	 * 
	 * @param run
	 * @param a
	 */
	public static void showSelectProvinceCityDialogFull(final ObjectRunnable run,
			final Activity a){
		new AlertDialog.Builder(a)
		.setTitle("选择省份")
		.setItems(CityDataFull.getProvinces().toArray(new String[CityDataFull.getProvinces().size()]), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				final String province = CityDataFull.getProvinces().get(which);
				final List<String> citylist = CityDataFull.getRegionByProvince(province);
				new AlertDialog.Builder(a)
				.setTitle("选择城市")
				.setItems(citylist.toArray(new String[citylist.size()]), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String city = citylist.get(which);
						String[] oo = { province,city };
						run.run(oo);

					}
				}).show();

			}
		}).show();
	}

}
