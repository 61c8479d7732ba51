/*
 * Shared base for the Robolectric tests. One StubServer is started for the whole JVM, and its home
 * URL is exported as the yzx.home system property before any test runs. Before each test,
 * freshStart resets the server and clears the app's static screen and chat state; after each test,
 * logoutChat ends the chat session and drops the per-user database handle. The static helpers
 * drive the app as a user would. await turns NetTools callbacks into return values by polling
 * through waitUntil, and the open, tap and edit helpers run posted work with
 * ShadowLooper.idleMainLooper().
 */
package com.alnovia.yzx;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.easemob.chat.EMChatManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Every test runs in one Robolectric sandbox against one stand-in server on 127.0.0.1, reset to its
 * seed data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so one server serves every subclass and every test in the JVM; tests stay apart only
	 * because freshStart resets it.
	 */
	protected static final StubServer server = StubServer.start(0);
	static {
		// A static initializer sets the property once, before any test method runs; it holds the
		// same base URL that post() puts in front of its paths.
		System.setProperty("yzx.home", server.getHome());
	}

	/** Each test starts as a new process would: seed data, no screens, no chats in memory. */
	@Before
	public void freshStart() throws Exception {
		server.reset();
		// These statics outlive a test in the shared JVM, so they are nulled here; otherwise a
		// test could reach an activity that an earlier test destroyed.
		MainActivity.instance = null;
		ChatActivity.instance = null;
		// getDeclaredField needs the exact declared spelling; any other name throws
		// NoSuchFieldException and fails every test in setup.
		setStatic(SecondActivity.class, "currect_tag", null);
		// The chat manager keeps its conversations in a private map on its singleton; emptying it
		// by reflection stops messages from an earlier test showing in the history.
		Field f = EMChatManager.class.getDeclaredField("conversationsByUser");
		f.setAccessible(true);
		((Map<?, ?>) f.get(EMChatManager.getInstance())).clear();
	}

	@After
	public void logoutChat() throws Exception {
		// Runs after every test, whether or not it logged in, so the next login starts with no
		// chat session left over.
		EMChatManager.getInstance().logout();
		// The app keeps one database handle per user for the whole process; each test has new files.
		setStatic(DBmanager.class, "instance", null);
	}

	/**
	 * Passing null as the target makes Field.set act on the static field; a non-static field name
	 * would throw instead.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Logs in through NetTools, as LoginF does, and waits for the stored user. */
	public static UserInfo login(String mobile, String pwd) throws Exception {
		// Gives whatever object login hands its callback; if the callback never gets a non-null
		// value, waitUntil fails after 30 s.
		return (UserInfo) await(r -> NetTools.login(r, mobile, pwd));
	}

	/** Runs a NetTools call and waits for the answer it hands its callback. */
	public static Object await(Consumer<ObjectRunnable> call) throws Exception {
		// A one-element array lets the lambda store the answer. null counts as "no answer yet", so
		// a callback that receives null times out rather than returning.
		final Object[] r = new Object[1];
		call.accept(o -> r[0] = o);
		waitUntil(() -> r[0] != null);
		return r[0];
	}

	/** Idles the main looper until cond holds, for at most 30 s. */
	public static void waitUntil(Callable<Boolean> cond) throws Exception {
		// 1500 rounds of a 20 ms sleep give the 30 s bound. Each round first idles the main
		// looper, so work that network threads posted runs on this thread before cond is checked.
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (cond.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Waits until the latest toast says text. */
	public static void waitForToast(String text) throws Exception {
		// Only the latest toast is compared; if the same text is already the latest toast before
		// the action, this returns at once.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Posts form fields (name, value, ...) to the stand-in server, as the other side would; gives its reply. */
	public static String post(String path, String... fields) throws Exception {
		StringBuilder b = new StringBuilder();
		// Fields alternate name and value. Values are URL-encoded as UTF-8 and names are written
		// as given. For example ("a", "x y") gives a=x+y. An odd count throws
		// ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < fields.length; i += 2)
			b.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.getHome() + path).openConnection();
		// Turning on output makes HttpURLConnection send the body as a POST.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(b.toString().getBytes("UTF-8"));
		}
		// A non-200 reply fails the test, with the path as the message, before any body is read.
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Runs SecondActivity on this intent (as one the app started) up to resumed. */
	public static SecondActivity openSecond(Intent in) {
		// setup() runs create, start, postCreate, resume and visible, so the activity comes back
		// resumed with its views attached.
		return Robolectric.buildActivity(SecondActivity.class, in).setup().get();
	}

	/** Runs SecondActivity on the screen tag, with string extras (name, value, ...). */
	public static SecondActivity openSecond(String tag, String... extras) {
		// The tag extra picks the screen SecondActivity shows; the remaining extras alternate key
		// and value, like post's fields.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class).putExtra("tag", tag);
		for (int i = 0; i < extras.length; i += 2)
			in.putExtra(extras[i], extras[i + 1]);
		return openSecond(in);
	}

	/** Starts MainActivity and shows tab 1 (LoginF, GuideF or TouristF, by who is logged in). */
	public static ActivityController<MainActivity> mainOnTab1() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The tap is simulated with a null view; idling then runs what the tab switch posted, so
		// the tab's fragment is in place on return.
		c.get().bottom_click_1(null);
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** Taps the positive button of the latest alert dialog and runs what that posts. */
	public static void confirmDialog() {
		// Always acts on the newest alert dialog, so a dialog opened after the intended one would
		// get the tap.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types text into the latest edit dialog and presses its ok; gives the dialog. */
	public static Dialog edit(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et)).setText(text);
		d.findViewById(R.id.ok).performClick();
		return d;
	}

	/** Taps the view with id, then types text into the edit dialog it opens; gives the dialog. */
	public static Dialog edit(Activity a, int id, String text) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return edit(text);
	}

	/** The texts of the shown TextViews under v, in layout order. */
	public static List<String> shownTexts(View v) {
		List<String> l = new ArrayList<String>();
		shownTexts(v, l);
		return l;
	}

	private static void shownTexts(View v, List<String> out) {
		// A hidden or zero-height view is skipped together with its whole subtree, which also
		// drops views not yet laid out. The walk is depth-first, parent before children, and empty
		// TextViews add nothing.
		if (!v.isShown() || v.getHeight() == 0)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				shownTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
