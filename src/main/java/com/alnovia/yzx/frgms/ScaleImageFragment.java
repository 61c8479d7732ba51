package com.alnovia.yzx.frgms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
		iv.setCanDoubleClick(true);
		iv.setCanRotate(true);

		vv.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		return vv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 1024 is FLAG_FULLSCREEN, which hides the status bar while the image is viewed.
		getActivity().getWindow().setFlags(1024, 1024);
		String ss = getActivity().getIntent().getStringExtra("data");
		// "data" carries the image path or URL. When it is missing or empty, the default head
		// picture is shown.
		if (StrTools.isEmptyStr(ss)) {
			iv.setImageResource(R.drawable.default_head);
		} else {
			FileTools.setImage(iv, ss);
		}
	}
}
