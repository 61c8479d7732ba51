/*
 * Fills an avatar ImageView and a name TextView for a mobile number from a NameUrl row cached in
 * the local database. The row is refreshed from the network when it is missing or older than
 * HALF_DAY. A fetched record is stamped with the current time, saved or updated, then drawn, and
 * show makes the views visible. The four-argument overload also reveals bgView.
 */
package com.alnovia.yzx.tools;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;

public class NameUrlToos {

	/**
	 * Twelve hours in milliseconds: 1000*60*60*12 = 43,200,000, which fits in an int.
	 */
	public static final int HALF_DAY = 1000*60*60*12;
	/**
	 * Shows the mobile number and default head at once, then any cached name and photo. Fetches
	 * from the network when there is no entry or it is older than HALF_DAY. A stale entry stays
	 * visible while the fetch runs.
	 */
	public static void setNameUrlByMobile(String mobile, final ImageView iv,final TextView tv){
		if(iv != null) iv.setImageResource(R.drawable.default_head);
		if(tv != null) tv.setText(mobile);
		NameUrl nn = (NameUrl) DBmanager.getInstance().getOne(mobile, NameUrl.class);
		long now = System.currentTimeMillis();
		// A null save time becomes 0, so the entry counts as stale and a fetch follows.
		if(nn != null && nn.getSaveTime() == null){
			nn.setSaveTime(0l);
		}
		// For example, an entry saved 13 hours ago gives 46,800,000 ms, above HALF_DAY, so the
		// else branch runs.
		if(nn != null && (now - nn.getSaveTime()) < HALF_DAY){
			if(iv != null) FileTools.setImagePhoto(iv, nn.getUrl());
			if(tv != null) tv.setText(nn.getName());
			show(iv, tv);
		}else{
			if(nn != null){
				if(iv != null) FileTools.setImagePhoto(iv, nn.getUrl());
				if(tv != null) tv.setText(nn.getName());
				show(iv, tv);
			}
			// The callback ignores any result that is not a NameUrl, leaving whatever is already
			// shown.
			NetTools.getNameUrlByMobile(new ObjectRunnable() {
				
				@Override
				public void run(Object obj) {
					if(obj instanceof NameUrl){
						NameUrl nn = (NameUrl) obj;
						nn.setSaveTime(System.currentTimeMillis());
						DBmanager.getInstance().saveOrUpdate(nn);
						if(iv != null) FileTools.setImagePhoto(iv, nn.getUrl());
						if(tv != null) tv.setText(nn.getName());
						show(iv, tv);
					}
				}
			}, mobile);
		}
	}
	
	/**
	 * Same flow as the three-argument overload, but bgView is also made visible whenever data is
	 * shown.
	 */
	public static void setNameUrlByMobile(String mobile, final ImageView iv,final TextView tv,final View bgView){
		if(iv != null) iv.setImageResource(R.drawable.default_head);
		if(tv != null) tv.setText(mobile);
		NameUrl nn = (NameUrl) DBmanager.getInstance().getOne(mobile, NameUrl.class);
		long now = System.currentTimeMillis();
		if(nn != null && nn.getSaveTime() == null){
			nn.setSaveTime(0l);
		}
		if(nn != null && (now - nn.getSaveTime()) < HALF_DAY){
			if(iv != null) FileTools.setImagePhoto(iv, nn.getUrl());
			if(tv != null) tv.setText(nn.getName());
			show(iv, tv,bgView);
		}else{
			if(nn != null){
				if(iv != null) FileTools.setImagePhoto(iv, nn.getUrl());
				if(tv != null) tv.setText(nn.getName());
				show(iv, tv,bgView);
			}
			NetTools.getNameUrlByMobile(new ObjectRunnable() {
				
				@Override
				public void run(Object obj) {
					if(obj instanceof NameUrl){
						NameUrl nn = (NameUrl) obj;
						nn.setSaveTime(System.currentTimeMillis());
						DBmanager.getInstance().saveOrUpdate(nn);
						if(iv != null) FileTools.setImagePhoto(iv, nn.getUrl());
						if(tv != null) tv.setText(nn.getName());
						show(iv, tv,bgView);
					}
				}
			}, mobile);
		}
	}
	
	/**
	 * Null views are skipped, so callers may pass null for any of them.
	 */
	private static void show(View...v){
		for(View view : v){
			if(view != null) view.setVisibility(View.VISIBLE);
		}
	}
	
	
}
