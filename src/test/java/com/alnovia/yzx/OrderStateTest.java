/*
 * Runs order flows through the real screens against the server NetTools talks to: a guide
 * publishes, cancels and refuses tours, and a tourist cancels bookings or confirms them done.
 * Helpers log in as guide G or tourist T, open SecondActivity screens, long-press list rows to
 * reach their action dialogs, and wait for toasts or list reloads. as() makes a NetTools call as
 * another user between UI steps, so the screen then meets a booking that changed under it.
 * received() logs in as the other side and waits for the order message the chat relay stores in
 * DBmanager. The tests depend on tours that already exist on the server, such as ids 1, 2 and 6
 * and their names.
 */
package com.alnovia.yzx;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.OrderMessageTitle;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A guide publishes and handles tours; a tourist handles bookings. (The service count is
 * checked by ServerTest.touristConfirmsDone.)
 */
public class OrderStateTest extends AppTestBase {
	/**
	 * G and G2 are guide accounts and T is the tourist.
	 */
	static final String G = "13800000001", T = "13900000001", G2 = "13800000002";

	static void in(String m) throws Exception {
		// Only mobile G gets the guide password; any other mobile, G2 included, logs in with the
		// tourist password.
		login(m, m.equals(G) ? "g12345" : "t12345");
	}

	/** Logs in, opens tab 1, clicks row (and item of its list dialog); opens the screen it starts. */
	static SecondActivity fromTab1(String m, int row, int item) throws Exception {
		in(m);
		MainActivity main = mainOnTab1().get();
		click(main, row);
		// A negative item skips the list dialog, for buttons that start their screen directly.
		if (item >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return openSecond(shadowOf(main).getNextStartedActivity());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void shows(Activity a, String... t) throws Exception {
		waitUntil(() -> {
			// Each polling round idles the main looper for 50 ms, then collects every shown text
			// in the window. It ends only when all the given texts are present at once.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return shownTexts(a.getWindow().getDecorView()).containsAll(asList(t));
		});
	}

	/** The tours listed once a load has ended; none shows the no-data view, not an empty list. */
	static List<String> rows(Activity a) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.lv);
		// This waits for either view, so the helper works both for screens that load rows and for
		// screens that end on the no-data view.
		waitUntil(() -> lv.isShown() || a.findViewById(R.id.no_data).isShown());
		List<String> l = new ArrayList<String>();
		// The lv.isShown() guard makes the no-data case return an empty list without touching the
		// adapter. Only Order items are kept, so other adapter items are skipped.
		for (int i = 0; lv.isShown() && i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Order)
				l.add(((Order) lv.getAdapter().getItem(i)).getSiteName());
		assertFalse("an empty list shows", lv.isShown() && l.isEmpty());
		return l;
	}

	/** Long press on list position pos (0 is the list's header); whether the list handled it. */
	static boolean longPress(Activity a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.lv);
		// The listener is called directly, with pos as both position and id, instead of through a
		// touch. Its return value tells whether the row offered a dialog.
		return lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	/** Long press on list position pos, then a tap on the dialog's item. */
	static void longPress(Activity a, int pos, int item) {
		longPress(a, pos);
		// The long-press dialog has two actions, tv_1 and tv_2. As the tests show, tv_1 cancels,
		// while tv_2 refuses on the guide's list and confirms completion on the tourist's list.
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	static void pickBeijing(Activity a) {
		// Tapping pc opens a province list and then a city list; item 0 of each gives the "北京 北京"
		// checked by the publish test.
		click(a, R.id.pc);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** A NetTools call's answer; made as user m (the other side acting meanwhile) unless m is null. */
	static Object as(String m, Consumer<ObjectRunnable> call) throws Exception {
		// The current user is kept in me before any switch. A null m leaves the call made as the
		// logged-in user.
		UserInfo me = MyApplication.myapp.getUserInfo(), other = new UserInfo();
		other.setMobile(m);
		if (m != null)
			MyApplication.myapp.setUser(other);
		return await(r -> {
			call.accept(r);
			// The user is restored right after the call is issued and before await hands back the
			// answer, so the next UI step acts as the logged-in user again.
			MyApplication.myapp.setUser(me); // back to me before the answer comes
		});
	}

	/** Logs in as m and waits for the chat relay to bring an order message of this type. */
	static OrderMessageTitle received(String m, String type) throws Exception {
		// The chat session ends before in(m) logs in again, so the chat login that follows is m's.
		EMChatManager.getInstance().logout();
		in(m);
		// The one-slot array lets the lambda hand out the match; the last matching title stored
		// wins.
		final OrderMessageTitle[] r = new OrderMessageTitle[1];
		waitUntil(() -> {
			for (OrderMessageTitle t : DBmanager.getInstance().getAll(OrderMessageTitle.class))
				if (type.equals(t.getType()))
					r[0] = t;
			return r[0] != null;
		});
		return r[0];
	}

	@SuppressWarnings("unchecked")
	static Order newestBookable() throws Exception {
		// Page 1 of G's bookable tours is fetched as the current user, and its first entry is
		// taken as the newest.
		return ((List<Order>) as(null, r -> NetTools.getSingleGuideOrders(G, 1, r))).get(0);
	}

	// publishing a tour

	@Test
	public void guidePublishesATour() throws Exception {
		SecondActivity a = fromTab1(G, R.id.create_order, -1);
		pickBeijing(a);
		edit(a, R.id.name, "景山看日落");
		edit(a, R.id.money, "260");
		edit(a, R.id.desc, "登万春亭");
		edit(a, R.id.money_obtain, "讲解");
		edit(a, R.id.notice, "傍晚集合");
		click(a, R.id.add_pic);
		// add_pic starts the picker for a result. The real picker is then run on a one-picture
		// gallery: position 1 is that picture, because 0 is the camera tile. Confirming fills
		// PicLibActivity.resultList, and the RESULT_OK delivered to this screen makes it read that
		// list.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		PicLibTest.gallery(1);
		PicLibActivity p = PicLibTest.picker(pick);
		PicLibTest.tap(p, 1);
		click(p, R.id.bt);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
		click(a, R.id.ok);
		waitForToast("发布成功");
		assertTrue(a.isFinishing());
		// Reading the tour back from the server shows every field the form sent, plus an image
		// path the server placed under /order_images/.
		Order o = newestBookable();
		assertEquals("景山看日落 北京 北京 260 登万春亭 讲解 傍晚集合", o.getSiteName() + " " + o.getProvince() + " "
				+ o.getCity() + " " + o.getMoney() + " " + o.getSiteDesc() + " " + o.getMoneyObtain() + " " + o.getNotice());
		assertTrue(o.getImage().startsWith("/order_images/"));
	}

	@Test
	public void publishChecksEachFieldAndSendsNothingTillAllAreFilled() throws Exception {
		in(G);
		SecondActivity a = openSecond("createorder", "", "");
		click(a, R.id.ok);
		assertEquals("请输入地区信息", getTextOfLatestToast());
		pickBeijing(a);
		// Each row of checks holds a rejected input, its toast, an accepted input, and the toast
		// ok gives while that field is still empty.
		int[] ids = { R.id.name, R.id.money, R.id.desc, R.id.notice, R.id.money_obtain };
		String[][] checks = { { "字".repeat(101), "服务内容不能大于100个字", "字".repeat(100), "请输入景区名称" },
				{ "-1", "请输入正确的价格", "007", "请输入价格" },
				{ "字".repeat(501), "内容不能超过500个字", "字".repeat(500), "请输入景区描述" },
				{ "字".repeat(501), "注意事项不能超过500个字", "无", "请输入注意事项" },
				{ "字".repeat(501), "说明内容不能超过500个字", "无", "请输入价格包含内容" } };
		// In round i, ok is pressed with field i still empty and must name field i, so the fields
		// are checked in the order of ids. A rejected input keeps the edit dialog open and an
		// accepted one closes it. For example, price "-1" is refused, and "007" is accepted and
		// shown as 7.
		for (int i = 0; i < ids.length; i++) {
			click(a, R.id.ok);
			assertEquals(checks[i][3], getTextOfLatestToast());
			Dialog d = edit(a, ids[i], checks[i][0]);
			assertEquals(checks[i][1], getTextOfLatestToast());
			assertTrue(d.isShowing());
			edit(checks[i][2]);
			assertFalse(d.isShowing());
		}
		assertEquals("北京 北京 7", ((TextView) a.findViewById(R.id.pc)).getText() + " " + ((TextView) a.findViewById(R.id.money)).getText());
		// An input of only a space is refused by the edit dialog itself.
		edit(a, R.id.money, " ");
		assertEquals("请输入编辑内容", getTextOfLatestToast());
		click(a, R.id.add_pic);
		// resultList is set to a missing path before the result is delivered, so the screen cannot
		// load the picture and toasts.
		PicLibActivity.resultList = asList("/nonexistent.png");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("操作失败,没有找到该图片", getTextOfLatestToast());
		// With every text field valid but no picture, ok still refuses.
		click(a, R.id.ok);
		assertEquals("请选择一张景点图片", getTextOfLatestToast());
		// Back with confirmation throws the form away. The newest bookable tour being the same as
		// before shows that nothing was published.
		click(a, R.id.back);
		confirmDialog();
		assertTrue(a.isFinishing());
		assertEquals("胡同骑行", newestBookable().getSiteName());
	}

	// the guide's tours

	@Test
	public void guideCancelsABookedTourAndTheTouristIsTold() throws Exception {
		// Row order with item 0 opens the guide's list of booked tours.
		SecondActivity a = fromTab1(G, R.id.order, 0);
		shows(a, "待处理", "鸟巢夜游", "120元", "小游客");
		longPress(a, 1, R.id.tv_1);
		edit("临时有事了");
		waitForToast("取消成功");
		// The cancelled booking leaves the list empty. The tourist then receives a "cancle"
		// message carrying tour 6, the reason and the guide's name.
		assertEquals(0, rows(a).size());
		OrderMessageTitle t = received(T, "cancle");
		assertEquals("6 临时有事了 王导游", t.getOid() + " " + t.getReson() + " " + t.getName());
	}

	@Test
	public void guideCancelsABookableTourUnlessBookedMeanwhile() throws Exception {
		in(G);
		SecondActivity a = openSecond("guideorderstate", "which", "1");
		// Position 0 of the list is its header, so clicking position 2 opens the detail of the
		// second tour.
		assertEquals(asList("胡同骑行", "颐和园半日游", "长城徒步", "故宫一日游", "天坛晨练"), rows(a));
		((ListView) a.findViewById(R.id.lv)).performItemClick(null, 2, 2);
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("order").contains("颐和园半日游"));
		longPress(a, 1, R.id.tv_1);
		confirmDialog();
		waitForToast("取消成功");
		assertEquals(asList("颐和园半日游", "长城徒步", "故宫一日游", "天坛晨练"), rows(a));
		// T books tour 2 meanwhile, which is row 2 after the first cancel. The guide's cancel of
		// that row is refused, and the list reloads without it.
		as(T, r -> NetTools.touristSureOrder(G, "2", r));
		longPress(a, 2, R.id.tv_1);
		confirmDialog();
		waitForToast("操作失败,该任务已被预约");
		assertEquals(asList("颐和园半日游", "故宫一日游", "天坛晨练"), rows(a));
		// The tour cancelled above now appears in the which=2 list.
		assertEquals(asList("胡同骑行", "圆明园"), rows(openSecond("guideorderstate", "which", "2")));
	}

	@Test
	public void guideCancelsOrRefusesWithA5To50CharacterReason() throws Exception {
		in(G);
		SecondActivity a = openSecond("guideorderstate", "which", "0");
		rows(a);
		assertFalse(longPress(a, 0)); // the header holds no tour
		longPress(a, 1, R.id.tv_1);
		// Reasons of 4 and 51 characters are refused, so the accepted length runs from 5 to 50.
		edit("字".repeat(4));
		assertEquals("取消原因不能小于五个字", getTextOfLatestToast());
		edit("字".repeat(51));
		assertEquals("取消原因不能大于50个字", getTextOfLatestToast());
		longPress(a, 1, R.id.tv_2);
		edit("字".repeat(4));
		assertEquals("拒绝原因不能小于五个字", getTextOfLatestToast());
		Dialog d = edit("字".repeat(51));
		assertEquals("拒绝原因不能大于50个字", getTextOfLatestToast());
		// A 50-character reason is accepted. The refused tour becomes bookable again, and the
		// tourist gets the whole reason in a "refuse" message.
		edit("字".repeat(50));
		waitForToast("拒绝成功");
		assertFalse(d.isShowing());
		assertEquals(0, rows(a).size());
		assertEquals("鸟巢夜游", newestBookable().getSiteName());
		assertEquals("字".repeat(50), received(T, "refuse").getReson());
	}

	@Test
	public void guideIsToldWhenTheBookingChangedMeanwhile() throws Exception {
		in(G);
		SecondActivity a = openSecond("guideorderstate", "which", "0");
		rows(a);
		// Meanwhile T cancels tour 6 and G2 books it, so the guide's row now stands for a booking
		// that has ended. The server refuses the cancel, and the list reloads showing the new
		// booking.
		as(T, r -> NetTools.touristCancleTask("6", G, r));
		as(G2, r -> NetTools.touristSureOrder(G, "6", r));
		longPress(a, 1, R.id.tv_1);
		edit("字".repeat(5));
		waitForToast("该任务已被其他用户重新预定,请再次操作");
		assertEquals(asList("鸟巢夜游"), rows(a));
		// Then G2 cancels as well, so the refusal meets a tour nobody has booked, and the list
		// ends empty.
		as(G2, r -> NetTools.touristCancleTask("6", G, r));
		longPress(a, 1, R.id.tv_2);
		edit("字".repeat(5));
		waitForToast("该任务已被游客取消预约,请再次查看");
		assertEquals(0, rows(a).size());
	}

	// the tourist's bookings

	@Test
	public void touristCancelsABookingAndTheGuideIsTold() throws Exception {
		SecondActivity a = fromTab1(T, R.id.order, 0);
		shows(a, "待处理", "鸟巢夜游", "王导游");
		((ListView) a.findViewById(R.id.lv)).performItemClick(null, 1, 1);
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("order").contains("鸟巢夜游"));
		longPress(a, 1, R.id.tv_1);
		edit("行程有变化了");
		waitForToast("操作成功");
		assertEquals(0, rows(a).size());
		assertEquals("鸟巢夜游", newestBookable().getSiteName());
		OrderMessageTitle t = received(G, "cancle");
		assertEquals("6 行程有变化了 小游客", t.getOid() + " " + t.getReson() + " " + t.getName());
	}

	@Test
	public void touristConfirmsDoneOnlyWhenTheServerAllows() throws Exception {
		in(T);
		// Tour 1 is booked as T, so the waiting list holds tour 6 and tour 1.
		as(null, r -> NetTools.touristSureOrder(G, "1", r));
		SecondActivity a = openSecond("touristorderstate", "key", "wait");
		assertEquals(asList("鸟巢夜游", "故宫一日游"), rows(a));
		// Row 2 is tour 1, just booked, and the server refuses confirming it early. Row 1, tour 6,
		// can be confirmed and leaves the list.
		longPress(a, 2, R.id.tv_2);
		confirmDialog();
		waitForToast("操作失败 : 不能提前时间确认");
		longPress(a, 1, R.id.tv_2);
		confirmDialog();
		waitForToast("确认成功");
		assertEquals(asList("故宫一日游"), rows(a));
		// The guide cancels tour 1 meanwhile, so confirming it is refused and the list empties.
		as(G, r -> NetTools.guideCancleTask("1", T, true, r));
		longPress(a, 1, R.id.tv_2);
		confirmDialog();
		waitForToast("该任务已被对方取消或拒绝,请重新查看");
		assertEquals(0, rows(a).size());
		// The confirmed tour 6 now appears in the success list.
		assertEquals(asList("鸟巢夜游", "香山红叶"), rows(openSecond("touristorderstate", "key", "success")));
	}

	@Test
	public void touristCancelNeedsA5To50CharacterReasonAndAStillBookedTour() throws Exception {
		in(T);
		as(null, r -> NetTools.touristSureOrder(G, "2", r));
		SecondActivity a = openSecond("touristorderstate", "key", "wait");
		assertEquals(asList("鸟巢夜游", "长城徒步"), rows(a));
		assertFalse(longPress(a, 0)); // the header holds no tour
		// The guide cancels tour 6 meanwhile. The reason is checked before the server is asked, so
		// the length toasts still come first.
		as(G, r -> NetTools.guideCancleTask("6", T, true, r));
		longPress(a, 1, R.id.tv_1);
		edit("字".repeat(4));
		assertEquals("取消原因字数不能小于5", getTextOfLatestToast());
		edit("字".repeat(51));
		assertEquals("取消原因字数不能大于50", getTextOfLatestToast());
		edit("字".repeat(50));
		waitForToast("该任务已被对方取消,请重新查看");
		assertEquals(asList("长城徒步"), rows(a));
		// The guide refuses tour 2 meanwhile, so the tourist's cancel of it is refused too and the
		// list empties.
		as(G, r -> NetTools.guideResuseTourist(T, "2", r));
		longPress(a, 1, R.id.tv_1);
		edit("字".repeat(5));
		waitForToast("该任务已被对方拒绝,请重新查看");
		assertEquals(0, rows(a).size());
	}
}
