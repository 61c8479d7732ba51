/*
 * Builds MainActivity under Robolectric against the server and checks what its first screens do:
 * the guide list on the default tab, the login or tourist page by login state, the update dialog,
 * the unread-chat badge and the double back press that exits. Server and chat answers arrive
 * later, so each test waits with waitUntil or by idling the main looper before it asserts.
 */
package com.alnovia.yzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.alnovia.yzx.tools.Tools;
import com.easemob.chat.EMChatManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: MainActivity opens on tab 2 with the guides from the server. Also the README's start
 * command, which prints what the first screen shows.
 */
public class StartTest extends AppTestBase {

	@Test
	public void opensOnTab2WithTheServersGuides() throws Exception {
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv);
		// Reads the texts only after the adapter holds more than three rows and the list is shown.
		waitUntil(() -> lv.isShown() && lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
		List<String> texts = shownTexts(a.getWindow().getDecorView());
		System.out.println("First screen:");
		for (String t : texts)
			System.out.println("  " + t);
		assertTrue(texts.contains("王导游"));
		assertTrue(texts.contains("李导游"));
		assertTrue(texts.contains("张导游"));
		// Nobody is logged in, so there are no unread chats and the badge stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.notice).getVisibility());
	}

	@Test
	public void loggedOutTab1IsLoginAndTab3AsksToLogIn() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.bottom_click_1(null);
		// Idling the main looper runs the pending tab change before visibility is read.
		ShadowLooper.idleMainLooper();
		assertTrue(a.getLoginF().isVisible());
		a.bottom_click_3(null);
		ShadowLooper.idleMainLooper();
		// Logged out, tab 3 shows its no_login view, and the tab 1 login page is hidden again.
		assertTrue(a.findViewById(R.id.no_login).isShown());
		assertFalse(a.getLoginF().isVisible());
	}

	@Test
	public void updateDialogOnlyWhenTheServerNamesAnotherVersion() throws Exception {
		// The server names 1.0, as assets/data.db: no dialog by the time the guides are shown.
		ListView lv = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lv);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
		// 25 turns of 20 ms give the update answer about half a second after the guides appear to
		// raise a dialog, if one were coming.
		for (int i = 0; i < 25; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertNull(ShadowDialog.getLatestDialog());
		server.addVersion("2.0", "/download/yzx-2.0.apk");
		// A fresh start after 2.0 is added must show exactly one dialog, titled with that version.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("新版本 v2.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void badgeFollowsUnreadChats() throws Exception {
		login("13900000001", "t12345");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		View notice = c.get().findViewById(R.id.notice);
		assertEquals(View.GONE, notice.getVisibility());
		String from = "13800000002";
		// Posted straight to the chat relay as 13800000002. Its relay password is the first 8
		// characters of Tools.MD5 of that mobile.
		post("/chat/send", "user", from, "pwd", Tools.MD5(from).substring(0, 8), "to", "13900000001", "msg",
				"{\"id\":\"m1\",\"from\":\"" + from + "\",\"to\":\"13900000001\",\"type\":\"TXT\",\"text\":\"你好\"}");
		// The chat manager's polling picks the message up, and the badge appears without any user
		// action.
		waitUntil(() -> notice.getVisibility() == View.VISIBLE);
		EMChatManager.getInstance().getConversation(from).resetUnreadMsgCount();
		// The badge is only recounted when the activity comes back, so after the count is reset a
		// pause and resume must hide it.
		c.pause().resume();
		assertEquals(View.GONE, notice.getVisibility());
	}

	@Test
	public void backTwiceWithin2sLeaves() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.onBackPressed();
		assertEquals("再按一次将退出程序", ShadowToast.getTextOfLatestToast());
		// The first press only shows a toast. After 2001 ms the second press counts as a new first
		// press, so only the third press, inside 2 s of the second, finishes the activity.
		ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void storedUserIsStillLoggedInAtTheNextStart() throws Exception {
		login("13900000001", "t12345");
		MyApplication.myapp.setUser(null); // a new process has only what was stored
		// With only the stored user to go on, tab 1 must show the tourist page with T's nickname
		// and signature and never make the login fragment.
		MainActivity a = mainOnTab1().get();
		assertTrue(a.getTouristF().isVisible());
		assertNull(a.getLoginF());
		List<String> texts = shownTexts(a.getTouristF().getView());
		assertTrue(texts.toString(), texts.contains("小游客") && texts.contains("爱旅游"));
	}
}
