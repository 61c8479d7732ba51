/*
 * Full-screen image viewer. It reads an image reference from the hosting activity's "data" intent
 * extra, which the other fragment sets to a head URL. An empty or missing value shows the default
 * head drawable, and otherwise FileTools.setImage loads it into a ScaleImageView with double-tap
 * and rotation enabled.
 */
package com.alnovia.yzx.frgms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.alnovia.yzx.R;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.StrTools;

import org.kymjs.kjframe.widget.ScaleImageView;

public class ScaleImageFragment extends Fragment {
	private ScaleImageView iv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View vv = inflater.inflate(R.layout.usersmall_scale_image, null);
		iv = (ScaleImageView) vv.findViewById(R.id.iv);
		// Enables double-tap and rotate gestures on the library view.
		iv.setCanDoubleClick(true);
		iv.setCanRotate(true);

		vv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return vv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Full screen hides the status bar while the image is viewed.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		String ss = getActivity().getIntent().getStringExtra("data");
		// An empty or missing extra falls back to the bundled default head image rather than
		// calling FileTools.
		if (StrTools.isEmptyStr(ss)) {
			iv.setImageResource(R.drawable.default_head);
		} else {
			FileTools.setImage(iv, ss);
		}
	}
}
