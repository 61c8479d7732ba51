/*
 * Robolectric tests for order messages. One side sends a booking, refusal or cancel through
 * CmdSender. The other side logs in, the message is stored through DBmanager as an
 * OrderMessageTitle, and the order_msg entry on tab 1 opens the ordermessage list in
 * SecondActivity. A notice dot on tab 1 stays lit while any title's hasSeen is not '1', and it
 * goes out once the list has been opened. Tours are fetched with the NetTools calls the app uses
 * and picked by id, so every message refers to a seeded tour.
 */
package com.alnovia.yzx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.OrderMessageTitle;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.CmdSender;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Order messages: sent by CmdSender, received by CmdMessageReceiver, listed by `ordermessage`. */
public class MessageTest extends AppTestBase {
	static final String G = "13800000001", T = "13900000001";

	/** Tour id of the list that call hands its callback. */
	@SuppressWarnings("unchecked")
	static Order tour(Consumer<ObjectRunnable> call, String id) throws Exception {
		// The callback's object is cast to a list of Order; if no tour has the id, the test fails.
		for (Order o : (List<Order>) await(call))
			if (id.equals(o.getId()))
				return o;
		throw new AssertionError("no tour " + id);
	}

	static boolean unseen() {
		// The where clause is passed as written; any title whose hasSeen is not '1' counts as
		// unseen.
		return DBmanager.getInstance().getOneByWhere(OrderMessageTitle.class, "hasSeen != '1'") != null;
	}

	/** Long-presses the first row and picks the given items of the dialogs that follow. */
	static void press(ListView lv, int... picks) {
		// Only the top row is pressed, at position and id 0. Each pick clicks a view in the newest
		// alert dialog, so a later pick acts on the dialog an earlier pick opened.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		for (int id : picks)
			ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
	}

	@Test
	public void bookingMessageLightsTheGuidesDotIsListedAndSeen() throws Exception {
		login(T, "t12345");
		// T books tour 1 of G's own list while logged in as T; G receives it on the login that
		// follows.
		CmdSender.sendOrderMessage(tour(r -> NetTools.getSingleGuideOrders(G, 1, r), "1"), G, "order", null);
		login(G, "g12345");
		ActivityController<MainActivity> mc = mainOnTab1();
		MainActivity a = mc.get();
		// The dot sits in GuideF because G is a guide; a tourist's dot is in TouristF.
		final View dot = a.getGuideF().getView().findViewById(R.id.notice);
		waitUntil(() -> dot.isShown());

		a.getGuideF().getView().findViewById(R.id.order_msg).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// MainActivity is paused while the list runs, so resuming it later re-checks the dot.
		mc.pause();
		ActivityController<SecondActivity> sc = Robolectric.buildActivity(SecondActivity.class, i).setup();
		final ListView lv = (ListView) sc.get().findViewById(R.id.lv);
		waitUntil(() -> lv.isShown() && lv.getChildCount() == 1);
		List<String> t = shownTexts(lv.getChildAt(0));
		assertEquals("小游客", t.get(0));
		assertEquals("预约了您发布的任务", t.get(1));
		// Row texts in order are the sender's name, what happened, the tour summary in parentheses
		// and the time; the summary begins with ( 2 and ends with the place and the tour name.
		assertTrue(t.get(2), t.get(2).startsWith("( 2") && t.get(2).endsWith(" 北京 北京 故宫一日游 )"));
		assertTrue(t.get(3), t.get(3).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// Booking rows colour their how text rgb(51, 170, 34); a refusal row below uses rgb(238,
		// 51, 51).
		assertEquals(Color.rgb(51, 170, 34), ((TextView) lv.getChildAt(0).findViewById(R.id.how)).getCurrentTextColor());
		// tv_3 opens the contact choice, and its tv_1 calls the tourist's mobile.
		press(lv, R.id.tv_3, R.id.tv_1); // the guide calls the tourist who booked
		assertEquals("tel:" + T, shadowOf(sc.get()).getNextStartedActivity().getDataString());

		// Opening the list marks the titles seen, but the database write can lag, so the test
		// waits before checking the dot.
		waitUntil(() -> !unseen());
		sc.pause().stop().destroy();
		mc.resume();
		assertFalse(dot.isShown());
	}

	@Test
	public void refusalAndCancelRowsContactDeleteClearRefreshAndDot() throws Exception {
		login(G, "g12345");
		// Guide G refuses waiting tour 6 and cancels successful tour 7, each with a reason, both
		// sent to T.
		CmdSender.sendOrderMessage(tour(r -> NetTools.getGuideSelfOrders(1, "wait", r), "6"), T, "refuse", "临时有事无法带团");
		CmdSender.sendOrderMessage(tour(r -> NetTools.getGuideSelfOrders(1, "success", r), "7"), T, "cancle", "天气不好取消行程");
		login(T, "t12345");
		waitUntil(() -> DBmanager.getInstance().getAll(OrderMessageTitle.class).size() == 2);
		Intent cmd = null;
		// Keeps the last CMD_MESSAGE broadcast delivered at T's login, so it can be replayed later
		// as a newly received message.
		for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.easemob.chat.CMD_MESSAGE".equals(b.getAction()))
				cmd = b;

		ActivityController<MainActivity> mc = mainOnTab1();
		MainActivity a = mc.get();
		final View dot = a.getTouristF().getView().findViewById(R.id.notice);
		waitUntil(() -> dot.isShown());
		a.getTouristF().getView().findViewById(R.id.order_msg).performClick();
		mc.pause();
		Intent open = shadowOf(a).getNextStartedActivity();
		// The screen is then chosen by content equality, not by identity with a literal.
		open.putExtra("tag", new String("ordermessage")); // a phone hands the tag back as a new String
		ActivityController<SecondActivity> sc = Robolectric.buildActivity(SecondActivity.class, open).setup();
		SecondActivity s = sc.get();
		final ListView lv = (ListView) s.findViewById(R.id.lv);
		waitUntil(() -> lv.getChildCount() == 2);
		// words, colour and reason of each type; the tourist sees the guide's name
		List<String> t = shownTexts(lv);
		assertTrue(t.toString(), t.contains("拒绝了您的预约") && t.contains("临时有事无法带团"));
		assertTrue(t.toString(), t.contains("取消了您的任务") && t.contains("天气不好取消行程"));
		assertEquals("王导游", t.get(0));
		assertEquals(Color.rgb(238, 51, 51), ((TextView) lv.getChildAt(0).findViewById(R.id.how)).getCurrentTextColor());

		// see_order opens the tour of its row
		lv.getChildAt(1).findViewById(R.id.see_order).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals("orderdetail", i.getStringExtra("tag"));
		assertTrue(i.getStringExtra("order").contains("香山红叶"));

		// contact the guide: call, or chat with his name
		press(lv, R.id.tv_3, R.id.tv_1);
		i = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:" + G, i.getDataString());
		press(lv, R.id.tv_3, R.id.tv_2);
		i = shadowOf(s).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(G, i.getStringExtra("mobile"));
		assertEquals("王导游", i.getStringExtra("name"));

		// delete one; clear all only after confirming
		press(lv, R.id.tv_1);
		waitUntil(() -> lv.getChildCount() == 1);
		assertEquals(1, DBmanager.getInstance().getAll(Order.class).size());
		// The negative button of the clear-all dialog keeps the list shown; the positive one
		// empties it along with the title table.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			press(lv, R.id.tv_2);
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(button == AlertDialog.BUTTON_NEGATIVE, lv.isShown());
		}
		assertTrue(s.findViewById(R.id.no_data).isShown());
		assertTrue(DBmanager.getInstance().getAll(OrderMessageTitle.class).isEmpty());

		// a message received while the page is open (and opened empty) refreshes the list
		sc.pause().stop().destroy();
		// Reopened on the same intent with nothing stored, so the replayed broadcast alone must
		// fill the list without another reopen.
		sc = Robolectric.buildActivity(SecondActivity.class, open).setup();
		final ListView empty = (ListView) sc.get().findViewById(R.id.lv);
		RuntimeEnvironment.getApplication().sendBroadcast(cmd);
		waitUntil(() -> empty.isShown() && empty.getChildCount() == 1);
		assertFalse(sc.get().findViewById(R.id.no_data).isShown());

		// back on the tourist's page the dot is out until the next message lights it
		waitUntil(() -> !unseen());
		sc.pause().stop().destroy();
		mc.resume();
		assertFalse(dot.isShown());
		// Replaying the broadcast while MainActivity is resumed counts as a new unseen message and
		// lights the dot again.
		RuntimeEnvironment.getApplication().sendBroadcast(cmd);
		waitUntil(() -> dot.isShown());
	}
}
