/*
 * Robolectric tests for one-to-one chat and the chat history on tab 3. They cover sending text
 * with a face, the face pages and their delete key, a failed send, offline and live incoming
 * messages, unread counts and the history row's long-press actions. The other party is played by
 * relay, which posts a message JSON to the server's /chat/send. The app side runs through
 * MainActivity, on its start tab or on tab 3, and through ChatActivity built from the intent
 * Tools.goChatActivity starts. The network and database work is asynchronous, so the tests poll
 * with waitUntil until rows reach the list.
 */
package com.alnovia.yzx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.*;

import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.tools.Tools;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Chat and chat history, tab 3. The other side writes through the chat relay. */
public class ChatTest extends AppTestBase {
	/**
	 * G and L are seeded guide accounts and T is the seeded tourist; each test logs in as the side
	 * that should receive.
	 */
	static final String G = "13800000001", L = "13800000002", T = "13900000001";

	/** The other side sends text through the chat relay (post checks the relay answers 200). */
	static void relay(String from, String to, String text) throws Exception {
		// The JSON is built by plain concatenation, so text must hold no quote or backslash.
		// Math.random() gives every message a new id, and time is the current milliseconds.
		String msg = "{\"id\":\"" + Math.random() + "\",\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"type\":\"TXT\",\"text\":\""
				+ text + "\",\"time\":" + System.currentTimeMillis() + "}";
		// The sender's relay password is derived from its mobile: the first 8 characters of
		// Tools.MD5(from).
		post("/chat/send", "user", from, "pwd", Tools.MD5(from).substring(0, 8), "to", to, "msg", msg);
	}

	/**
	 * With history true, tab 3 is selected before the looper idles, so the chat history fragment
	 * is the shown one; with false, the start tab stays.
	 */
	static ActivityController<MainActivity> main(boolean history) {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		if (history)
			mc.get().bottom_click_3(null);
		ShadowLooper.idleMainLooper();
		return mc;
	}

	static View badge(MainActivity a) {
		// The unread dot is found from the tv3 label: the container two parents up holds the
		// notice view for tab 3.
		return ((View) a.findViewById(R.id.tv3).getParent().getParent()).findViewById(R.id.notice);
	}

	static ListView history(MainActivity a) {
		// getView() is null until the fragment has a view, so callers build MainActivity first.
		return (ListView) a.getChatHistoryF().getView().findViewById(R.id.lv);
	}

	/** Opens the chat as Tools.goChatActivity asks for it. */
	static ActivityController<ChatActivity> chat(MainActivity a, String mobile, String name) {
		// Under Robolectric the started intent is only recorded; ChatActivity is built from that
		// same intent, so its extras are the ones the app filled in.
		Tools.goChatActivity(a, mobile, name, null);
		return Robolectric.buildActivity(ChatActivity.class, shadowOf(a).getNextStartedActivity()).setup();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean hasFace(View row, int id) {
		CharSequence cs = ((TextView) row.findViewById(id)).getText();
		// A face is drawn as an ImageSpan over its key text, so text() still reads a key such as
		// [:)] while this check sees the image.
		return cs instanceof Spanned && ((Spanned) cs).getSpans(0, cs.length(), ImageSpan.class).length > 0;
	}

	/** The history row of the other side named name, or null. */
	static View row(ListView lv, String name) {
		// Only rows attached as children are searched; a conversation scrolled out of view gives
		// null, just like a missing one.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (name.equals(text(lv.getChildAt(i), R.id.name)))
				return lv.getChildAt(i);
		return null;
	}

	/** Long-presses row, picks item pick of the dialog and gives its words. */
	static String longPress(ListView lv, View row, int pick) {
		int p = lv.getPositionForView(row);
		// Calls the listener directly with the row's adapter position as both position and id, the
		// values a real long press passes.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, p, p);
		// pick is the id of an item view inside the newest alert dialog; its words are read after
		// the click.
		TextView item = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(pick);
		item.performClick();
		return item.getText().toString();
	}

	@Test
	public void touristSendsTextWithAFaceAndTheGuideReceivesIt() throws Exception {
		login(T, "t12345");
		ChatActivity c = chat(main(false).get(), G, "王导游").get();
		// The name extra passed to goChatActivity becomes the chat's title.
		assertEquals("王导游", text(c.getWindow().getDecorView(), R.id.name));
		((EditText) c.findViewById(R.id.et)).setText("你好");
		c.findViewById(R.id.face).performClick();
		ShadowLooper.idleMainLooper();
		((GridView) ((ViewPager) c.findViewById(R.id.vp)).getChildAt(0)).performItemClick(null, 0, 0);
		c.findViewById(R.id.send).performClick();
		final ListView lv = (ListView) c.findViewById(R.id.lv);
		// Measuring and laying out the list at its current size runs now the pass that the adapter
		// change would get on the next frame, so the sent row exists before any waiting.
		lv.measure(MeasureSpec.makeMeasureSpec(lv.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(lv.getHeight(), MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom()); // the next frame, now
		assertEquals("你好[:)]", text(lv.getChildAt(0), R.id.tv_chatcontent));
		assertTrue(hasFace(lv.getChildAt(0), R.id.tv_chatcontent));
		// Right after the send, the row shows a progress bar. It goes GONE when the relay answers,
		// and msg_status stays GONE on success.
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.progressBar).getVisibility());
		waitUntil(() -> lv.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.msg_status).getVisibility());

		// Logging in as G in the same test delivers the message to G; the chat opened with T then
		// lists it as its only row.
		login(G, "g12345");
		final ListView glv = (ListView) chat(main(false).get(), T, "小游客").get().findViewById(R.id.lv);
		waitUntil(() -> glv.getChildCount() == 1);
		assertEquals("你好[:)]", text(glv.getChildAt(0), R.id.tv_chatcontent));
		assertTrue(hasFace(glv.getChildAt(0), R.id.tv_chatcontent));
	}

	@Test
	public void facePagesTheDeleteKeyAndAFailedSend() throws Exception {
		login(T, "t12345");
		ChatActivity c = chat(main(false).get(), "13700000000", "没有账号").get();
		EditText et = (EditText) c.findViewById(R.id.et);
		c.findViewById(R.id.face).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(c.findViewById(R.id.ll_face).isShown());
		// The indicator reads current page / total pages and follows setCurrentItem.
		assertEquals("1/2", text(c.getWindow().getDecorView(), R.id.tv_page));
		ViewPager vp = (ViewPager) c.findViewById(R.id.vp);
		vp.setCurrentItem(1);
		assertEquals("2/2", text(c.getWindow().getDecorView(), R.id.tv_page));
		GridView page2 = (GridView) vp.getChildAt(1);
		// Page 2 has 21 cells; position 20, the last, is the delete key used below.
		assertEquals(21, page2.getAdapter().getCount());
		et.setText("ab");
		// Inserting and deleting act at the selection, so the cursor is put at the end first.
		et.setSelection(2);
		page2.performItemClick(null, 0, 0); // ee_21
		assertEquals("ab[<3]", et.getText().toString());
		page2.performItemClick(null, 20, 20); // delete: the whole face key
		assertEquals("ab", et.getText().toString());
		page2.performItemClick(null, 20, 20); // then one character
		assertEquals("a", et.getText().toString());
		// A bracketed run that is not a face key is deleted one character at a time, like plain
		// text.
		et.setText("x[y]");
		et.setSelection(4);
		page2.performItemClick(null, 20, 20); // no face key: one character
		assertEquals("x[y", et.getText().toString());
		// the relay refuses a receiver without a chat account: the row shows failed
		c.findViewById(R.id.send).performClick();
		final ListView lv = (ListView) c.findViewById(R.id.lv);
		waitUntil(() -> lv.getChildCount() == 1 && lv.getChildAt(0).findViewById(R.id.msg_status).isShown());
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.progressBar).getVisibility());
		assertEquals("消息发送失败,请检查网络或稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineAndLiveMessagesRefreshTheHistoryOrTheOpenChat() throws Exception {
		ActivityController<MainActivity> mc = main(true);
		MainActivity a = mc.get();
		final ListView hlv = history(a);
		// While logged out, tab 3 shows no_login instead of the list.
		assertTrue(a.findViewById(R.id.no_login).isShown());
		// sent while the guide was logged out: the offline broadcast at login shows it, badge on
		relay(T, G, "早上好");
		login(G, "g12345");
		waitUntil(() -> hlv.isShown() && row(hlv, "小游客") != null);
		assertEquals("早上好", text(row(hlv, "小游客"), R.id.msg));
		assertTrue(badge(a).isShown());
		// a live message refreshes the shown history
		relay(L, G, "你好王导");
		waitUntil(() -> row(hlv, "李导游") != null);
		// and the open chat with its sender
		mc.pause().stop();
		ActivityController<ChatActivity> cc = chat(a, L, "李导游");
		final ListView clv = (ListView) cc.get().findViewById(R.id.lv);
		waitUntil(() -> clv.getChildCount() == 1);
		relay(L, G, "还在吗");
		waitUntil(() -> clv.getChildCount() == 2);
		assertEquals("还在吗", text(clv.getChildAt(1), R.id.tv_chatcontent));
		// read there: back on the history it is not unread
		cc.pause().stop().destroy();
		// restart and resume make the history refresh: the row picks up the last message, and its
		// count is INVISIBLE because that message was read in the chat.
		mc.restart().resume();
		waitUntil(() -> "还在吗".equals(text(row(hlv, "李导游"), R.id.msg)));
		assertEquals(View.INVISIBLE, row(hlv, "李导游").findViewById(R.id.num).getVisibility());
	}

	@Test
	public void historyRowShowsNameMessageTimeAndUnreadAndATapOpensTheChat() throws Exception {
		// Both messages are relayed before T logs in, so they arrive together as offline messages
		// and count as 2 unread.
		relay(G, T, "在吗");
		relay(G, T, "你好[:)]");
		login(T, "t12345");
		ActivityController<MainActivity> mc = main(true);
		MainActivity a = mc.get();
		final ListView lv = history(a);
		waitUntil(() -> row(lv, "王导游") != null && "2".equals(text(row(lv, "王导游"), R.id.num)));
		View r = row(lv, "王导游");
		assertTrue(r.findViewById(R.id.num).isShown());
		assertEquals("你好[:)]", text(r, R.id.msg));
		assertTrue(hasFace(r, R.id.msg));
		// A message from today shows 今天 followed by the time to the second.
		assertTrue(text(r, R.id.time), text(r, R.id.time).matches("今天 \\d\\d:\\d\\d:\\d\\d"));
		// Showing the sender's name also caches it as a NameUrl keyed by mobile.
		assertEquals("王导游", ((NameUrl) DBmanager.getInstance().getOne(G, NameUrl.class)).getName());
		assertTrue(badge(a).isShown());

		lv.performItemClick(r, lv.getPositionForView(r), 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(G, i.getStringExtra("mobile"));
		assertEquals("王导游", i.getStringExtra("name"));
		mc.pause().stop();
		ActivityController<ChatActivity> cc = Robolectric.buildActivity(ChatActivity.class, i).setup();
		// Finishing the chat marks its messages read, so after resume both the row count and the
		// tab badge go out.
		cc.get().finish();
		cc.pause().stop().destroy();
		mc.restart().resume();
		waitUntil(() -> row(lv, "王导游").findViewById(R.id.num).getVisibility() == View.INVISIBLE);
		assertFalse(badge(a).isShown());
	}

	@Test
	public void noDataCapAt99NameCacheMarkReadUnreadDeleteAndClearAll() throws Exception {
		login(T, "t12345");
		long now = System.currentTimeMillis();
		// a cached name younger than 12 h is shown as it is; an older one is fetched again
		for (String[] c : new String[][] { { G, "老王", "3600000" }, { L, "老李", "46800000" } }) {
			NameUrl nu = new NameUrl();
			nu.setMobile(c[0]);
			nu.setName(c[1]);
			nu.setSaveTime(now - Long.parseLong(c[2]));
			DBmanager.getInstance().saveOrUpdate(nu);
		}
		final View h = main(true).get().getChatHistoryF().getView();
		final ListView lv = (ListView) h.findViewById(R.id.lv);
		assertTrue(h.findViewById(R.id.no_data).isShown());
		// 100 messages from G; the unread label caps at 99, while L's single message shows 1.
		for (int k = 0; k < 100; k++)
			relay(G, T, "消息" + k);
		relay(L, T, "你好");
		waitUntil(() -> row(lv, "老王") != null && "99".equals(text(row(lv, "老王"), R.id.num)) && row(lv, "李导游") != null);
		assertTrue(((NameUrl) DBmanager.getInstance().getOne(L, NameUrl.class)).getSaveTime() >= now);
		assertEquals("1", text(row(lv, "李导游"), R.id.num));

		// tv_3 toggles: its label differs while the row is unread and after it is read, and
		// marking unread brings back the earlier count of 1.
		assertEquals("标记已读", longPress(lv, row(lv, "李导游"), R.id.tv_3));
		waitUntil(() -> row(lv, "李导游").findViewById(R.id.num).getVisibility() == View.INVISIBLE);
		assertEquals("标记未读", longPress(lv, row(lv, "李导游"), R.id.tv_3));
		waitUntil(() -> row(lv, "李导游").findViewById(R.id.num).isShown());
		assertEquals("1", text(row(lv, "李导游"), R.id.num));

		// tv_1 deletes a single conversation, leaving one row.
		longPress(lv, row(lv, "老王"), R.id.tv_1);
		waitUntil(() -> lv.getChildCount() == 1 && row(lv, "老王") == null);
		// tv_2 asks before clearing everything: the negative button keeps the list shown, while
		// the positive one empties both the list and the chat manager's conversations.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			longPress(lv, row(lv, "李导游"), R.id.tv_2);
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(button == AlertDialog.BUTTON_NEGATIVE, lv.isShown());
		}
		assertTrue(h.findViewById(R.id.no_data).isShown());
		assertTrue(EMChatManager.getInstance().getAllConversations().isEmpty());
	}
}
