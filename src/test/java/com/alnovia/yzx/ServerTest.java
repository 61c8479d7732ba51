/*
 * Calls each NetTools request against the server and checks two things: the answer code a screen
 * branches on ("ok", "has", "empty", "failed", "change", "no_user", "no_data") and what the server
 * holds afterwards, read back through other list calls. Lists are compared by id through ids(), so
 * one assertEquals covers a whole page or a plain code. Within a test the steps build on each
 * other: a booking, cancel, refusal or confirm moves a tour between the guide's bookable list and
 * the tourist's wait, success or old lists. Every test expects the same starting data, such as
 * bookable tours 4, 3, 2, 1.
 */
package com.alnovia.yzx;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.alnovia.yzx.entity.*;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.FileTools;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** NetTools against the stand-in server: each answer a screen handles, and the state it leaves. */
public class ServerTest extends AppTestBase {
	/**
	 * As the tests show, G1 logs in with g12345 as 王导游 and T logs in with t12345 as 小游客.
	 */
	static final String G1 = "13800000001", T = "13900000001";

	/** The ids of a list answer, or the answer itself when it is no list. */
	static Object ids(Object list) {
		// A code such as "no_data" passes through unchanged, so the same assert can expect either
		// a list or a code.
		if (!(list instanceof List))
			return list;
		List<String> ids = new ArrayList<String>();
		for (Object o : (List<?>) list)
			ids.add(o instanceof Order ? ((Order) o).getId() : ((UserInfo) o).getNickName());
		return ids;
	}

	/**
	 * Page 1 of G1's tours that can still be booked, newest first (a just-published tour 10 comes
	 * ahead of 4, 3, 2, 1), or "no_data" when there are none.
	 */
	static Object bookable() throws Exception {
		return ids(await(r -> NetTools.getSingleGuideOrders(G1, 1, r)));
	}

	/**
	 * The tourist's own orders in the given state ("wait" or "success"), page 1, as ids.
	 */
	static Object touristList(String state) throws Exception {
		return ids(await(r -> NetTools.getTouristSelfOrders(1, state, r)));
	}

	@Test
	public void loginAnswers() throws Exception {
		// An unknown mobile and a wrong password give two different codes, so the login screen can
		// tell them apart.
		assertEquals("no_user", await(r -> NetTools.login(r, "13800000009", "g12345")));
		assertEquals("pwd_err", await(r -> NetTools.login(r, G1, "g1234")));
		// A good login gives back the UserInfo with its password and also stores it in FileTools
		// and MyApplication, where the following asserts read it.
		UserInfo u = login(G1, "g12345");
		assertEquals("g12345", u.getPwd());
		assertEquals("王导游", FileTools.getUser().getNickName());
		assertEquals(G1, MyApplication.myapp.getUserInfo().getMobile());
	}

	@Test
	public void registThenHasThenLogsIn() throws Exception {
		// Taken before registering, so the registration date stamped by the server can be checked
		// to be no earlier.
		long now = System.currentTimeMillis();
		assertEquals("ok", await(r -> NetTools.regist(r, "13900000002", "p12345", "m", "t", "新游客")));
		// Registering the same mobile again answers "has" whatever else differs, and the login
		// below shows that the first record's nickname, gender and type were kept.
		assertEquals("has", await(r -> NetTools.regist(r, "13900000002", "p99999", "w", "t", "别人")));
		UserInfo u = login("13900000002", "p12345");
		assertEquals(Arrays.asList("新游客", "m", "t"), Arrays.asList(u.getNickName(), u.getGender(), u.getType()));
		// The registration date comes back as a string of epoch milliseconds.
		assertTrue(Long.parseLong(u.getRegistDate()) >= now);
	}

	@Test
	public void updateHeadAndUserLookups() throws Exception {
		// update names no mobile, so it changes the logged-in T; only signature and home city are
		// set on c.
		login(T, "t12345");
		UserInfo c = new UserInfo();
		c.setSignature("新签名");
		c.setHomeCity("上海");
		assertEquals("ok", await(r -> NetTools.update(r, c)));
		// Five bytes that start with the JPEG marker 0xFF 0xD8; reading them back below must give
		// the same bytes.
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		// Flag 0 is Base64.DEFAULT. The answer is the stored image's path, relative to
		// NetTools.HOME.
		String path = (String) await(r -> NetTools.upHead(android.util.Base64.encodeToString(jpeg, 0), r));
		assertTrue(path.startsWith("/photo/"));
		try (InputStream in = new URL(NetTools.HOME + path).openStream()) {
			assertArrayEquals(jpeg, in.readAllBytes());
		}
		// The record carries the updated fields and the new head path, keeps the nickname, and
		// leaves the password null.
		UserInfo u = (UserInfo) await(r -> NetTools.getOneUser(T, r));
		assertEquals(Arrays.asList("新签名", "上海", "小游客", path, null),
				Arrays.asList(u.getSignature(), u.getHomeCity(), u.getNickName(), u.getHeadUrl(), u.getPwd()));
		assertEquals("no_user", await(r -> NetTools.getOneUser("13900000009", r)));
		// The short name-and-picture record for a mobile gives the same nickname and head path.
		NameUrl nu = (NameUrl) await(r -> NetTools.getNameUrlByMobile(r, T));
		assertEquals(Arrays.asList(T, "小游客", path), Arrays.asList(nu.getMobile(), nu.getName(), nu.getUrl()));
	}

	@Test
	public void guidesByPhoneNamePartProvinceOrAll() throws Exception {
		// Page 1 with no filter holds all three guides in this order.
		List<String> all = Arrays.asList("王导游", "李导游", "张导游");
		assertEquals(all, ids(await(r -> NetTools.getGuides(1, null, null, r))));
		// All three guides are in 北京 and none is in 上海 (see the asserts below), so finding 李导游
		// here shows that a full mobile is matched without regard to the province.
		assertEquals(Arrays.asList("李导游"), ids(await(r -> NetTools.getGuides(1, "上海", "13800000002", r))));
		assertEquals(Arrays.asList("张导游"), ids(await(r -> NetTools.getGuides(1, null, "张", r))));
		// An empty search text acts like null, so no name filter is applied.
		assertEquals(all, ids(await(r -> NetTools.getGuides(1, "北京", "", r))));
		assertEquals("no_data", await(r -> NetTools.getGuides(1, "上海", "", r)));
		// Page 2 lies past the three guides and gives the "no_data" code, not an empty list.
		assertEquals("no_data", await(r -> NetTools.getGuides(2, null, null, r)));
	}

	@Test
	public void publishedTourIsNewestBookable() throws Exception {
		login(G1, "g12345");
		Order o = new Order();
		o.setGuideMobile(G1);
		o.setProvince("北京");
		o.setCity("北京");
		o.setSiteName("景山日落");
		o.setMoney("60");
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The order has no id yet. The 8×8 blank bitmap is sent as its picture.
		assertEquals("ok", await(r -> NetTools.upOrder(o, bmp, r)));
		List<?> three = (List<?>) await(r -> NetTools.getFrontThreeOrder(G1, r));
		// The new tour is given id 10 and heads the three newest tours.
		assertEquals(Arrays.asList("10", "4", "3"), ids(three));
		// The bitmap was stored on the server; the order keeps only its path.
		assertTrue(((Order) three.get(0)).getImage().startsWith("/order_images/"));
		// The new tour can be booked at once, ahead of the four tours that were already open.
		assertEquals(Arrays.asList("10", "4", "3", "2", "1"), bookable());
	}

	@Test
	public void searchToursByCityAndKeyword() throws Exception {
		login(T, "t12345");
		// With only the city set (fourth argument), page 1 lists the open 北京 tours; 9 is among
		// them although it is not on G1's bookable list.
		assertEquals(Arrays.asList("9", "4", "3", "2", "1"), ids(await(r -> NetTools.getOrders(null, null, null, "北京", 1, r))));
		// The third argument is a keyword, and it narrows the 北京 tours to tour 2.
		assertEquals(Arrays.asList("2"), ids(await(r -> NetTools.getOrders(null, null, "长城", "北京", 1, r))));
		assertEquals("no_data", await(r -> NetTools.getOrders(null, null, null, "上海", 1, r)));
	}

	@Test
	public void touristBooksAndCancels() throws Exception {
		login(T, "t12345");
		// Booking tour 1 takes it off the bookable list and adds it to T's wait list, after 6,
		// which was already waiting.
		assertEquals("ok", await(r -> NetTools.touristSureOrder(G1, "1", r)));
		assertEquals(Arrays.asList("4", "3", "2"), bookable());
		assertEquals(Arrays.asList("6", "1"), touristList("wait"));
		// Booking it again answers "has". Tours 8 and 5 are in other states and answer "empty" and
		// "failed", the codes that TourTest's toasts show as a cancelled tour and a past one.
		assertEquals("has", await(r -> NetTools.touristSureOrder(G1, "1", r)));
		assertEquals("empty", await(r -> NetTools.touristSureOrder(G1, "8", r)));
		assertEquals("failed", await(r -> NetTools.touristSureOrder(G1, "5", r)));
		// Cancelling puts tour 1 back in its old place on the bookable list and leaves only 6
		// waiting.
		assertEquals("ok", await(r -> NetTools.touristCancleTask("1", G1, r)));
		assertEquals(Arrays.asList("4", "3", "2", "1"), bookable());
		assertEquals(Arrays.asList("6"), touristList("wait"));
	}

	@Test
	public void guideCancelsOrRefuses() throws Exception {
		login(G1, "g12345");
		// Tour 6 is waiting on T's booking, so cancelling it as if nobody had booked answers
		// "has".
		assertEquals("has", await(r -> NetTools.guideCancleTask("6", null, false, r)));
		// Refusing with a mobile that is not the booker answers "change". With T the refusal
		// works, and a second refusal finds nothing left to refuse: "empty".
		assertEquals("change", await(r -> NetTools.guideResuseTourist("13900000009", "6", r)));
		assertEquals("ok", await(r -> NetTools.guideResuseTourist(T, "6", r)));
		assertEquals("empty", await(r -> NetTools.guideResuseTourist(T, "6", r)));
		// Tour 4 has no booking, so the plain cancel works. Refused tour 6 becomes bookable again
		// and heads the list.
		assertEquals("ok", await(r -> NetTools.guideCancleTask("4", null, false, r)));
		assertEquals(Arrays.asList("6", "3", "2", "1"), bookable());
		login(T, "t12345");
		assertEquals("has", await(r -> NetTools.touristCancleTask("6", G1, r))); // refused
		assertEquals("ok", await(r -> NetTools.touristSureOrder(G1, "1", r)));
		login(G1, "g12345");
		// Cancelling a booked tour follows the same rule as refusing: a wrong tourist gives
		// "change", T gives "ok", and a repeat gives "empty".
		assertEquals("change", await(r -> NetTools.guideCancleTask("1", "13900000009", true, r)));
		assertEquals("ok", await(r -> NetTools.guideCancleTask("1", T, true, r)));
		assertEquals("empty", await(r -> NetTools.guideCancleTask("1", T, true, r)));
		// The guide's "old" list now holds the cancelled tours 4 and 1 and tour 8, which was
		// already there.
		assertEquals(Arrays.asList("4", "1", "8"), ids(await(r -> NetTools.getGuideSelfOrders(1, "old", r))));
		login(T, "t12345");
		assertEquals("empty", await(r -> NetTools.touristCancleTask("1", G1, r))); // the guide cancelled it
		// Nothing is left waiting: 6 was refused and 1 was cancelled by the guide.
		assertEquals("no_data", touristList("wait"));
	}

	@Test
	public void touristConfirmsDone() throws Exception {
		login(T, "t12345");
		// Confirming tour 6 done moves it from wait to success, ahead of 7.
		assertEquals("ok", await(r -> NetTools.touristSureComplete(G1, "6", r)));
		assertEquals(Arrays.asList("6", "7"), touristList("success"));
		assertEquals("no_data", touristList("wait"));
		// A second confirm of 6 answers "empty". Tour 1, booked just before, cannot be confirmed
		// done and answers "failed".
		assertEquals("empty", await(r -> NetTools.touristSureComplete(G1, "6", r)));
		await(r -> NetTools.touristSureOrder(G1, "1", r));
		assertEquals("failed", await(r -> NetTools.touristSureComplete(G1, "1", r)));
		login(G1, "g12345");
		// The service count arrives as an Integer, not a string, and is 2 after tour 6 was
		// confirmed.
		assertEquals(2, await(r -> NetTools.getGuideServiceCount(r)));
	}

	@Test
	public void updateCheckAndSuggestion() throws Exception {
		login(T, "t12345");
		// With no version on the server other than the app's own, the answer is "empty".
		assertEquals("empty", await(r -> NetTools.checkUpdate(r)));
		server.addVersion("1.1", "/download/yzx-1.1.apk");
		// Once a version is added, the answer is a String[] of its name and the full download
		// address, which is HOME joined with the stored path.
		String[] v = (String[]) await(r -> NetTools.checkUpdate(r));
		assertEquals(Arrays.asList("1.1", NetTools.HOME + "/download/yzx-1.1.apk"), Arrays.asList(v));
		assertEquals("ok", await(r -> NetTools.upSuggest(r, "qq 1", "好用")));
	}
}
