/*
 * Static agreement screen. It inflates the xieyi_resist layout to fill its parent, and its only
 * behaviour is that the back view finishes the hosting activity.
 */
package com.alnovia.yzx.frgms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnovia.yzx.R;

public class RegistXieYiFragment extends Fragment implements OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View vv = inflater.inflate(R.layout.xieyi_resist, null);
		vv.findViewById(R.id.back).setOnClickListener(this);

		vv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return vv;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back)
			getActivity().finish();
	}
}
