/*
 * Base activity that the other screens extend; it only forwards onResume.
 */
package com.alnovia.yzx;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
	@Override
	protected void onResume() {
		super.onResume();
	}
}
