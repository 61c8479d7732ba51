/*
 * Shows a date chooser in an AlertDialog built from a custom layout. The constructor inflates the
 * layout and seeds the DatePicker, and show() opens the dialog sized to the screen. The ok button
 * reports the picked date to the listener with a 1-based month, and either button closes the
 * dialog.
 */
package com.alnovia.yzx.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;

import com.alnovia.yzx.R;

public class MyDatePickerDialog implements OnClickListener {
	private Context context;
	private DatePicker dp;
	private TextView title;
	private AlertDialog ad;
	private View ok, no, rootView,line;
	private onDataSelectedListener listener;

	public MyDatePickerDialog(Context context, int year, int monthOfYear,
			int dayOfMonth, onDataSelectedListener listener) {
		this.context = context;
		rootView = View.inflate(context, R.layout.my_datepicker_dialog, null);
		rootView.setBackgroundColor(Color.WHITE);
		dp = (DatePicker) rootView.findViewById(R.id.dp);
		title = (TextView) rootView.findViewById(R.id.title);
		line=rootView.findViewById(R.id.line);
		// The title and its divider start hidden, and only setTitle shows them.
		line.setVisibility(View.GONE);
		ok = rootView.findViewById(R.id.ok);
		no = rootView.findViewById(R.id.no);
		ok.setOnClickListener(this);
		no.setOnClickListener(this);
		// months are 1-based for callers, 0-based for DatePicker
		dp.init(year, monthOfYear - 1, dayOfMonth, new OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

			}
		});
		title.setVisibility(View.GONE);
		ad = new AlertDialog.Builder(context).create();
		this.listener = listener;
	}

	/**
	 * Returns this so a title can be chained before show().
	 */
	public MyDatePickerDialog setTitle(String str) {
		title.setVisibility(View.VISIBLE);
		line.setVisibility(View.VISIBLE);
		title.setText(str);
		return this;
	}

	public void show() {
		if (ad != null) {
			ad.show();
		}
		ad.setContentView(rootView);
		DisplayMetrics me = context.getResources().getDisplayMetrics();
		// Width is four fifths of the screen plus 40 pixels, with the division done first: a
		// 1080-pixel screen gives 1080 / 5 * 4 + 40 = 904.
		ad.getWindow().setLayout(me.widthPixels / 5 * 4 + 40,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			runListener();
			ad.dismiss();
			break;
		case R.id.no:
			ad.dismiss();
			break;
		}
	}

	private void runListener() {
		if (listener != null) {
			// DatePicker months are 0-based, so March comes back as 2 and is passed on as 3,
			// matching the 1-based month the constructor takes.
			listener.onSelected(dp.getYear(), dp.getMonth() + 1,
					dp.getDayOfMonth());
		}
	}

	public interface onDataSelectedListener {
		public void onSelected(int year, int month, int day);
	}
}
