/*
 * Hosts one full-screen page fragment, chosen by the "tag" string extra, in R.id.container. Each
 * known tag maps to one fragment class. Only the other-guide page gets extra data, a user parsed
 * from JSON plus a "full" flag. A missing or unknown tag finishes the activity at once. A static
 * field records the tag while an instance is resumed, and it is cleared on pause and on finish.
 */
package com.alnovia.yzx;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.frgms.CreateOrderFragment;
import com.alnovia.yzx.frgms.GuideInfoFragment;
import com.alnovia.yzx.frgms.GuideOrderStateFragment;
import com.alnovia.yzx.frgms.OrderDetailFragment;
import com.alnovia.yzx.frgms.OrderMessageFragment;
import com.alnovia.yzx.frgms.OtherGuideInfoFragment;
import com.alnovia.yzx.frgms.OtherTouristInfoFragment;
import com.alnovia.yzx.frgms.RegistFragment;
import com.alnovia.yzx.frgms.RegistXieYiFragment;
import com.alnovia.yzx.frgms.ScaleImageFragment;
import com.alnovia.yzx.frgms.SearchOrderFragment;
import com.alnovia.yzx.frgms.SettingFragment;
import com.alnovia.yzx.frgms.SingleGuideOrderFragment;
import com.alnovia.yzx.frgms.TouristInfoFragment;
import com.alnovia.yzx.frgms.TouristOrderStateFragment;
import com.alnovia.yzx.tools.JsonTool;

/**
 * 按 tag 显示对应页面 fragment
 */
public class SecondActivity extends BaseActivity {

	/**
	 * Returns the tag of the page now in the foreground, or null when no SecondActivity is between
	 * onResume and onPause.
	 */
	public static String getCurrect_tag() {
		return currect_tag;
	}

	public final static String TAG_REGIST = "regist";// 游客注册
	public final static String TAG_TOURIST_INFO = "touristinfo"; // 游客个人信息
	public final static String TAG_GUIDE_INFO = "guideinfo";// 导游个人信息
	public final static String TAG_SETTING = "setting";// 设置页
	public final static String TAG_OTHER_GUIDE_INFO = "ogi";// 其它导游个人信息
	public final static String TAG_CREATE_ORDER = "createorder";// 游客端创建订单
	public final static String TAG_GUIDE_ORDER_STATE = "guideorderstate";// 导游端订单状态
	public final static String TAG_ORDER_DETAIL = "orderdetail";// 导游端订单详情页
	public final static String TAG_OTHER_TOURIST_INFO = "othertouristinfo";// 导游端查看其它游客信息
	public final static String TAG_ORDER_MESSAGE = "ordermessage";// 游客、导游端留言列表页
	public final static String TAG_TOURIST_ORDER_STATE = "touristorderstate";// 游客端未支付或确认订单状态页
	public final static String TAG_SEARCH_ORDER = "searchorder";// 搜索订单
	public final static String TAG_RESIST_XIEYI = "registxieyi";// 服务协议
	public final static String TAG_SCALE_IMAGE = "scaleimage";// 大图预览
	public final static String TAG_SINGLE_GUIDE_ORDER = "singleguideorder";// 景区批量生成订单
	private static String currect_tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second);
		// The tag is read only here to pick the page and again in onResume to record it.
		String tag = getIntent().getStringExtra("tag");
		if (tag != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// Each matched branch commits its own replace, so exactly one fragment is shown per
			// launch.
			if (tag.equals(TAG_REGIST)) {
				ft.replace(R.id.container, new RegistFragment()).commit();
			} else if (tag.equals(TAG_TOURIST_INFO)) {
				ft.replace(R.id.container, new TouristInfoFragment()).commit();
			} else if (tag.equals(TAG_SETTING)) {
				ft.replace(R.id.container, new SettingFragment()).commit();
			} else if (tag.equals(TAG_GUIDE_INFO)) {
				ft.replace(R.id.container, new GuideInfoFragment()).commit();
			} else if (tag.equals(TAG_OTHER_GUIDE_INFO)) {
				String f = getIntent().getStringExtra("full");
				// Only the exact string "true" turns on full mode. An absent extra or any other
				// value gives false.
				boolean full = f != null && f.equals("true");
				String u = getIntent().getStringExtra("user");
				// The "user" extra is a JSON string turned into a UserInfo and handed to the
				// fragment before it is committed.
				UserInfo user = JsonTool.jsonToObj(u, UserInfo.class);
				OtherGuideInfoFragment ogi = new OtherGuideInfoFragment();
				ogi.setUser(user, full);
				ft.replace(R.id.container, ogi).commit();
			} else if (tag.equals(TAG_CREATE_ORDER)) {
				ft.replace(R.id.container, new CreateOrderFragment()).commit();
			} else if (tag.equals(TAG_GUIDE_ORDER_STATE)) {
				ft.replace(R.id.container, new GuideOrderStateFragment())
						.commit();
			} else if (tag.equals(TAG_ORDER_DETAIL)) {
				ft.replace(R.id.container, new OrderDetailFragment()).commit();
			} else if (tag.equals(TAG_OTHER_TOURIST_INFO)) {
				ft.replace(R.id.container, new OtherTouristInfoFragment())
						.commit();
			} else if (tag.equals(TAG_ORDER_MESSAGE)) {
				ft.replace(R.id.container, new OrderMessageFragment()).commit();
			} else if (tag.equals(TAG_TOURIST_ORDER_STATE)) {
				ft.replace(R.id.container, new TouristOrderStateFragment())
						.commit();
			} else if (tag.equals(TAG_SEARCH_ORDER)) {
				ft.replace(R.id.container, new SearchOrderFragment()).commit();
			} else if (tag.equals(TAG_RESIST_XIEYI)) {
				ft.replace(R.id.container, new RegistXieYiFragment()).commit();
			} else if (tag.equals(TAG_SCALE_IMAGE)) {
				ft.replace(R.id.container, new ScaleImageFragment()).commit();
			} else if (tag.equals(TAG_SINGLE_GUIDE_ORDER)) {
				ft.replace(R.id.container, new SingleGuideOrderFragment())
						.commit();
			} else {
				// Unknown tags close the activity without showing any page.
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recorded on every resume, so returning to this screen restores the tag that onPause
		// cleared.
		currect_tag = getIntent().getStringExtra("tag");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared as soon as the page leaves the foreground, so a stale tag is not reported while
		// another screen is shown.
		currect_tag = null;
	}

	@Override
	public void finish() {
		super.finish();
		// Cleared after finishing as well, which also covers the finish calls made from onCreate
		// before any resume.
		currect_tag = null;
	}
}
