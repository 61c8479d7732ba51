/*
 * Drives the tour screens of SecondActivity under Robolectric: a guide's tour list and booking
 * from it, the tour search with paging, keyword, city choice and booking, and the tour detail
 * page. A booking goes through a long-press menu or a row button, then a confirm dialog, then a
 * toast with the server's answer. Each test then checks that toast, the row count and what the
 * server or the chat relay now holds. Some tests first change the server with raw posts, so that a
 * booking meets another tourist's booking, a guide's cancel or a past tour.
 */
package com.alnovia.yzx;

import static com.alnovia.yzx.GuideTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;


/** Book a tour, search tours (searchorder), tour detail (orderdetail). */
public class TourTest extends AppTestBase {

	/**
	 * The user extra that opens the tour list of the guide 王导游: only the mobile.
	 */
	static final String G1 = "{\"mobile\":\"13800000001\"}";

	static ListView list(SecondActivity s, int rows) throws Exception {
		ListView lv = (ListView) s.findViewById(R.id.lv);
		// Waits for an exact count, which includes the rows the adapter shows besides tours: two
		// on a guide's list and three on the search list, as the counts below show.
		waitUntil(() -> lv.isShown() && !lv.isLayoutRequested() && lv.getAdapter().getCount() == rows);
		return lv;
	}

	/** Confirms the open notice dialog and waits for the toast of the server's answer. */
	static void confirm() throws Exception {
		// Cleared first, so the wait below sees only the toast for this answer and not one left
		// from an earlier step.
		ShadowToast.reset();
		confirmDialog();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	static void book(ListView lv) throws Exception {
		// Row 1 holds the first tour (getItemAtPosition(1) is an Order), so the long press targets
		// that tour.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 1), 1, 1);
		assertEquals("马上预约", ((TextView) latest().findViewById(R.id.tv_1)).getText());
		latest().findViewById(R.id.tv_1).performClick();
		confirm();
	}

	@Test
	public void bookFromAGuidesToursTellsTheGuide() throws Exception {
		login("13900000001", "t12345");
		ListView lv = list(openSecond("singleguideorder", "user", G1), 6);
		assertEquals("胡同骑行", ((Order) lv.getItemAtPosition(1)).getSiteName());
		book(lv);
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		// Four tours and two other rows were shown; the booked tour leaves the list, giving 3 + 2.
		assertEquals(3 + 2, lv.getAdapter().getCount());
		String[] q = { "" }; // the guide's chat relay queue
		// Polls the relay as the guide, with the first 8 characters of Tools.MD5 of the mobile as
		// password, until a message with the order_message attribute arrives.
		waitUntil(() -> (q[0] = post("/chat/fetch", "user", "13800000001", "pwd", Tools.MD5("13800000001").substring(0, 8)))
				.contains("order_message"));
		// The attribute is Base64 of JSON text that must name an order message for tour 4, the
		// tour booked from row 1.
		String msg = JSON.parseObject(JSON.parseArray(q[0]).getString(0)).getJSONObject("attrs").getString("order_message");
		String om = new String(Base64.getMimeDecoder().decode(msg), "UTF-8");
		assertTrue(om, om.contains("\"type\":\"order\"") && om.contains("\"oid\":\"4\""));
		// Asked directly, the server lists the tour among the tourist's waiting orders.
		assertTrue(post("/order/get_tourist_self_order.a", "data", "{\"mobile\":\"13900000001\",\"state\":\"wait\",\"page\":\"1\"}")
				.contains("胡同骑行"));
	}

	@Test
	public void bookingAnswersHasEmptyFailedAndErrors() throws Exception {
		login("13900000001", "t12345");
		ListView lv = list(openSecond("singleguideorder", "user", G1), 6);
		// another tourist books tour 4 first; the guide cancels tour 3; tour 5 is past
		assertEquals("ok", post("/order/tourist_sure_order.a", "data", "{\"gmobile\":\"13800000001\",\"tmobile\":\"13800000003\",\"oid\":\"4\"}"));
		assertEquals("ok", post("/order/guide_cancle_task.a", "data", "{\"mobile\":\"13800000001\",\"oid\":\"3\",\"has\":\"no\"}"));
		String[] toasts = { "操作失败,任务已被他人预约", "操作失败,任务已被对方取消", "操作失败,该任务已过期" };
		// Each pass books row 1 again. Tour 4 was taken by another tourist and tour 3 was
		// cancelled by the guide; on the third pass the row's id is set to 5, so the request names
		// a past tour. Each failure removes the row, so the count falls 5, 4, 3.
		for (int i = 0; i < 3; i++) {
			if (i == 2)
				((Order) lv.getItemAtPosition(1)).setId("5");
			book(lv);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(3 - i + 2, lv.getAdapter().getCount());
		}
		// the server refuses (its own tour): a network error toast, the tour stays
		((Order) lv.getItemAtPosition(1)).setGuideMobile("13900000001");
		book(lv);
		assertEquals("网络异常,请稍后重试", ShadowToast.getTextOfLatestToast());
		// Here the row stays, unlike after the three answers above, so the count is still 1 + 2.
		assertEquals(1 + 2, lv.getAdapter().getCount());
	}

	@Test
	public void searchToursFromTouristPagesKeywordRowsBook() throws Exception {
		login("13900000001", "t12345");
		MainActivity a = mainOnTab1().get();
		a.getTouristF().getView().findViewById(R.id.search).performClick();
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals("searchorder", in.getStringExtra("tag"));
		// With the 5 北京 tours already there (5 + 3 rows in the city test below), 26 more make 31:
		// a full first page of 30 and one tour on page 2.
		for (int i = 0; i < 26; i++)
			assertEquals("ok", post("/order/save_order.a", "image", "AAAA", "data", "{\"guideMobile\":\"13800000002\",\"province\":\"北京\","
					+ "\"city\":\"北京\",\"siteName\":\"景点" + i + "\",\"money\":\"50\"}"));
		SecondActivity s = openSecond(in);
		ListView lv = list(s, 30 + 3);
		// Clicking the last row, the footer, loads page 2, so the list grows to 31 + 3, and
		// position 32 holds the one tour from that page.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick(); // the footer
		waitUntil(() -> lv.getAdapter().getCount() == 31 + 3);
		assertEquals("故宫一日游", ((Order) lv.getItemAtPosition(32)).getSiteName());
		((EditText) s.findViewById(R.id.site_name)).setText("北海");
		// The keyword 北海 leaves a single tour, 1 + 3 rows.
		s.findViewById(R.id.search).performClick();
		list(s, 1 + 3);
		// A row click opens the detail screen with the tour passed as JSON in the order extra.
		lv.performItemClick(row(lv, 2), 2, 2);
		assertTrue(shadowOf(s).getNextStartedActivity().getStringExtra("order").contains("北海公园"));
		// The person view shows the tour's guide, 李导游, once it is filled in.
		waitUntil(() -> row(lv, 2).findViewById(R.id.person).isShown());
		assertTrue(shownTexts(row(lv, 2)).contains("李导游"));
		row(lv, 2).findViewById(R.id.person).performClick();
		in = shadowOf(s).getNextStartedActivity();
		// Clicking it opens that guide's page (tag ogi) with the guide's mobile in the user JSON.
		assertEquals("ogi", in.getStringExtra("tag"));
		assertEquals("13800000002", JSON.parseObject(in.getStringExtra("user")).getString("mobile"));
		// The row's order button books without a long press. The only match goes away, leaving 0 +
		// 3 rows.
		row(lv, 2).findViewById(R.id.order).performClick();
		confirm();
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0 + 3, lv.getAdapter().getCount());
	}

	@Test
	public void searchCityIsPickedAndKeptPerUser() throws Exception {
		login("13900000001", "t12345");
		// A city saved from an earlier visit. Tianjin has no tours, so the page opens on its
		// no_data view.
		Tools.savePrivateValue("search_order_province", "天津");
		Tools.savePrivateValue("search_order_city", "天津");
		ActivityController<SecondActivity> c = Robolectric.buildActivity(SecondActivity.class,
				new Intent().putExtra("tag", "searchorder")).setup();
		SecondActivity s = c.get();
		waitUntil(() -> s.findViewById(R.id.no_data).isShown());
		assertEquals("天津  天津", ((TextView) s.findViewById(R.id.where)).getText().toString());
		s.findViewById(R.id.where).performClick();
		// The first click picks the first province and the second picks the first city in it: 北京
		// both times.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("北京  北京", ((TextView) s.findViewById(R.id.where)).getText().toString());
		// retry reloads for the new city and lists its 5 tours.
		s.findViewById(R.id.retry).performClick();
		list(s, 5 + 3);
		// After the screen is destroyed, the saved city is 北京, the last pick.
		c.pause().stop().destroy();
		assertEquals("北京", Tools.getPrivateValue("search_order_city"));
	}

	@Test
	public void tourDetailShowsEachField() throws Exception {
		login("13900000001", "t12345");
		// The first of the guide's three newest tours, as the server's JSON, is what the detail
		// screen opens with.
		String json = JSON.parseArray(post("/order/get_front_three_order.a", "mobile", "13800000001")).getString(0);
		SecondActivity s = openSecond("orderdetail", "order", json);
		waitUntil(() -> shownTexts(s.getWindow().getDecorView()).contains("王导游"));
		List<String> t = shownTexts(s.getWindow().getDecorView());
		// The two dates are formatted here in the default time zone, as the screen would show
		// them, rather than compared with fixed text.
		SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日");
		for (String x : new String[] { "胡同骑行", "老北京胡同", "￥ 100", "自行车和讲解", "注意安全",
				f.format(1700000300000L), f.format(9999999999999L) })
			assertTrue(x, t.contains(x));
		// With an empty order extra, the screen finishes itself at once.
		assertTrue(openSecond("orderdetail", "order", "").isFinishing());
	}
}
