/*
 * Turns each face name in a page's list into its picture: getView reuses or inflates a face_item
 * row and looks the name up as a drawable of the app's package.
 */
package com.alnovia.yzx.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alnovia.yzx.R;

import java.util.List;

/**
 * One page of the face grid. Each item is a drawable name (ee_1 to ee_40, or ee_del for the
 * delete key) and shows that drawable. getItem gives back the list's own String.
 */
public class FaceAdapter extends ArrayAdapter<String> {

	public FaceAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row comes back here, so inflation happens only when no row is offered.
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.face_item, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_expression);
		// The lookup is by resource name at run time; a name with no drawable gives id 0.
		int id = getContext().getResources().getIdentifier(getItem(position), "drawable",
				getContext().getPackageName());
		iv.setImageResource(id);
		return convertView;
	}
}
