/*
 * Robolectric tests for the guide list on MainActivity's start screen, for asking a guide by call
 * or chat, and for the guide profile that SecondActivity shows under the ogi tag. Between steps,
 * seed data is changed by posting JSON to the server's /user/update.a. The list is then reloaded
 * by a pull-down, a province filter, a search or a retry, and shownTexts checks what reached the
 * screen. Profile tests open SecondActivity from the intent the app started, or with a user JSON
 * holding only a mobile, and check the intent each button starts.
 */
package com.alnovia.yzx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;


/** Browse guides (tab 2), ask a guide, a guide's profile (ogi). */
public class GuideTest extends AppTestBase {

	static void update(String id, String key, String value) throws Exception {
		// The JSON carries one key per call and is built by concatenation; any server answer other
		// than the body ok fails the test.
		assertEquals("ok", post("/user/update.a", "data", "{\"id\":\"" + id + "\",\"" + key + "\":\"" + value + "\"}"));
	}

	static View row(ListView lv, int pos) {
		// A ListView's children hold only the visible rows, so an adapter position is shifted by
		// the first visible one; a position off screen gives null.
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	static MainActivity main() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv);
		// Waits until the list is shown with more than three rows, so the first page of guides has
		// loaded before a test reads rows.
		waitUntil(() -> lv.isShown() && lv.getChildCount() > 3);
		return a;
	}

	static void ask(MainActivity a, int pos) {
		row((ListView) a.findViewById(R.id.lv), pos).findViewById(R.id.ask).performClick();
	}

	static void search(MainActivity a, String s) {
		// Both lookups use the newest dialog, which is the search dialog opened by the click; the
		// text and the ok go to the same one.
		a.findViewById(R.id.search).performClick();
		((EditText) latest().findViewById(R.id.et)).setText(s);
		latest().findViewById(R.id.ok).performClick();
	}

	@Test
	public void browseGuidesPullRefreshFilterSearchRetry() throws Exception {
		MainActivity a = main();
		ListView lv = (ListView) a.findViewById(R.id.lv);
		View root = a.getWindow().getDecorView();
		update("2", "nickName", "李新名");
		for (int i = 0; i < 5; i++) // a pull down from the top
			lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i == 4 ? 1 : 2, 5, 1 + 100 * i, 0));
		waitUntil(() -> shownTexts(root).contains("李新名"));
		// The seeded list fits one page, so no load-more text is shown.
		assertFalse(shownTexts(root).contains("查看更多")); // a short page: no load-more
		update("3", "supportProvince", "天津");
		a.findViewById(R.id.city).performClick(); // 全国, then CityData's provinces
		// Item 1 is the first province after the nationwide entry; guide 3 was just moved to 天津,
		// so the filter must leave 张导游 out.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A layout still requested means the filtered rows are not yet placed, so shownTexts would
		// miss them.
		waitUntil(() -> lv.isShown() && !lv.isLayoutRequested());
		assertTrue(shownTexts(root).contains("王导游") && !shownTexts(root).contains("张导游"));
		a.findViewById(R.id.city).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> shownTexts(root).contains("王导游") && shownTexts(root).contains("张导游"));
		assertEquals("全国", ((TextView) a.findViewById(R.id.city)).getText().toString());
		// Search matches part of a nickname, or a full mobile number.
		search(a, "李新");
		waitUntil(() -> lv.isShown() && !shownTexts(root).contains("王导游"));
		assertTrue(shownTexts(root).contains("李新名"));
		search(a, "13800000001");
		waitUntil(() -> lv.isShown() && shownTexts(root).contains("王导游") && !shownTexts(root).contains("李新名"));
		search(a, "没有这人");
		// No match shows no_data, and its retry reloads the unfiltered list.
		waitUntil(() -> a.findViewById(R.id.no_data).isShown());
		a.findViewById(R.id.retry).performClick();
		waitUntil(() -> lv.isShown() && shownTexts(root).contains("王导游") && shownTexts(root).contains("张导游"));
	}

	@Test
	public void searchTakes2To11Characters() throws Exception {
		// One character is under the 2 minimum and twelve are over the 11 maximum; in both cases a
		// toast explains and the dialog stays open.
		search(main(), "李");
		assertEquals("输入的内容不能少于2个字", ShadowToast.getTextOfLatestToast());
		((EditText) latest().findViewById(R.id.et)).setText("138000000011");
		latest().findViewById(R.id.ok).performClick();
		assertEquals("输入的内容不能超过11个字", ShadowToast.getTextOfLatestToast());
		assertTrue(latest().isShowing());
	}

	@Test
	public void touristAsksByCallOrChat() throws Exception {
		login("13900000001", "t12345");
		MainActivity a = main();
		// Row 2 is the guide with mobile 13800000002; in the ask dialog tv_1 calls and tv_2 opens
		// the chat.
		ask(a, 2);
		latest().findViewById(R.id.tv_1).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());
		ask(a, 2);
		latest().findViewById(R.id.tv_2).performClick();
		call = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("13800000002", call.getStringExtra("mobile"));
	}

	@Test
	public void guidesAndLoggedOutUsersCannotAsk() throws Exception {
		MainActivity a = main();
		// The logged-out check comes before the role check; a guide is refused as a non-tourist,
		// and neither case starts an activity.
		ask(a, 1);
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
		login("13800000002", "g23456");
		ask(a, 1);
		assertEquals("只有游客身份才能进行咨询", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void guideProfileFromTheList() throws Exception {
		login("13900000001", "t12345");
		// Guide 1's headUrl is set first, so a tap on the head later passes it as data to
		// scaleimage.
		update("1", "headUrl", "/photo/h.jpg");
		MainActivity a = main();
		ListView lv = (ListView) a.findViewById(R.id.lv);
		lv.performItemClick(row(lv, 1), 1, 1);
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals("ogi", in.getStringExtra("tag"));
		SecondActivity s = openSecond(in);
		waitUntil(() -> s.findViewById(R.id.order_view).isShown());
		List<String> t = shownTexts(s.getWindow().getDecorView());
		for (String x : new String[] { "王导游", "带你看遍北京", "   男   ", "13800000001", "北京", "  中英  ", "10 年",
				"在北京带团十年。", new SimpleDateFormat("yy年MM月dd日").format(1420070400000L), "胡同骑行",
				"颐和园半日游", "长城徒步", "讲解费 : 100元", "查看更多" })
			assertTrue(x, t.contains(x));
		s.findViewById(R.id.more).performClick();
		in = shadowOf(s).getNextStartedActivity();
		assertEquals("singleguideorder", in.getStringExtra("tag"));
		assertTrue(in.getStringExtra("user").contains("13800000001"));
		s.findViewById(R.id.iv2).performClick();
		in = shadowOf(s).getNextStartedActivity();
		assertEquals("orderdetail", in.getStringExtra("tag"));
		assertTrue(in.getStringExtra("order").contains("颐和园半日游"));
		s.findViewById(R.id.send).performClick();
		assertEquals("13800000001", shadowOf(s).getNextStartedActivity().getStringExtra("mobile"));
		s.findViewById(R.id.phone).performClick();
		// A call from the profile asks first; confirmDialog taps the positive button, which starts
		// ACTION_CALL.
		confirmDialog();
		assertEquals("tel:13800000001", shadowOf(s).getNextStartedActivity().getDataString());
		s.findViewById(R.id.head).performClick();
		in = shadowOf(s).getNextStartedActivity();
		assertEquals("scaleimage", in.getStringExtra("tag"));
		assertEquals("/photo/h.jpg", in.getStringExtra("data"));
	}

	@Test
	public void guideProfileFetchedByPhoneSeenByAGuide() throws Exception {
		login("13800000001", "g12345");
		// The user extra holds only a mobile, so the profile is fetched from the server by phone
		// number.
		SecondActivity s = openSecond("ogi", "user", "{\"mobile\":\"13800000002\"}");
		waitUntil(() -> s.findViewById(R.id.order_view).isShown());
		List<String> t = shownTexts(s.getWindow().getDecorView());
		assertTrue(t.contains("李导游") && t.contains("   女   ") && t.contains("北海公园"));
		assertFalse(s.findViewById(R.id.order_view_2).isShown() || s.findViewById(R.id.more).isShown());
		assertFalse(s.findViewById(R.id.send).isShown()); // no message, no call for a guide
		// Seen by a guide, the phone tap opens no confirm dialog.
		s.findViewById(R.id.phone).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		SecondActivity s2 = openSecond("ogi", "user", "{\"mobile\":\"13000000000\"}");
		// A mobile with no account ends on the no view instead of a profile.
		waitUntil(() -> s2.findViewById(R.id.no).isShown());
	}
}
