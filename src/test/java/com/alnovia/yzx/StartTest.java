package com.alnovia.yzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: MainActivity opens on tab 2 with the guides from the server. Also the README's start
 * command, which prints what the first screen shows.
 */
public class StartTest extends AppTestBase {

	@Test
	public void opensOnTab2WithTheServersGuides() throws Exception {
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv);
		waitUntil(() -> lv.isShown() && lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
		List<String> texts = new ArrayList<String>();
		shownTexts(a.getWindow().getDecorView(), texts);
		System.out.println("First screen:");
		for (String t : texts)
			System.out.println("  " + t);
		assertTrue(texts.contains("王导游"));
		assertTrue(texts.contains("李导游"));
		assertTrue(texts.contains("张导游"));
		assertEquals(View.GONE, a.findViewById(R.id.notice).getVisibility());
	}

	@Test
	public void loggedOutTab1IsLoginAndTab3AsksToLogIn() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.bottom_click_1(null);
		ShadowLooper.idleMainLooper();
		assertTrue(a.getLoginF().isVisible());
		a.bottom_click_3(null);
		ShadowLooper.idleMainLooper();
		assertTrue(a.findViewById(R.id.no_login).isShown());
		assertFalse(a.getLoginF().isVisible());
	}
}
