package com.alnovia.yzx;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.net.NetTools;
import com.easemob.chat.EMChatManager;

import java.lang.reflect.Field;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.server.StubServer;

/**
 * Every test runs in one Robolectric sandbox against one stand-in server on 127.0.0.1, reset to its
 * seed data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final StubServer server = StubServer.start(0);
	static {
		System.setProperty("yzx.home", server.getHome());
	}

	/** Each test starts as a new process would: seed data, no screens, no chats in memory. */
	@Before
	public void freshStart() throws Exception {
		server.reset();
		MainActivity.instance = null;
		ChatActivity.instance = null;
		setStatic(SecondActivity.class, "currect_tag", null);
		Field f = EMChatManager.class.getDeclaredField("conversationsByUser");
		f.setAccessible(true);
		((Map<?, ?>) f.get(EMChatManager.getInstance())).clear();
	}

	@After
	public void logoutChat() throws Exception {
		EMChatManager.getInstance().logout();
		// The app keeps one database handle per user for the whole process; each test has new files.
		setStatic(DBmanager.class, "instance", null);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Logs in through NetTools, as LoginF does, and waits for the stored user. */
	public static UserInfo login(String mobile, String pwd) throws Exception {
		final Object[] r = new Object[1];
		NetTools.login(o -> r[0] = o, mobile, pwd);
		waitUntil(() -> r[0] != null);
		return (UserInfo) r[0];
	}

	/** Idles the main looper until cond holds, for at most 30 s. */
	public static void waitUntil(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (cond.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/** The texts of the shown TextViews under v, in layout order. */
	public static void shownTexts(View v, List<String> out) {
		if (!v.isShown() || v.getHeight() == 0)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				shownTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
