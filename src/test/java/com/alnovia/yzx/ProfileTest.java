/*
 * Covers profile screens in SecondActivity: the guide's and the tourist's own profiles reached
 * from tab 1, a tourist's profile as seen by a guide, and the enlarged-picture screen. Every edit
 * goes through a dialog. A valid value must reach the shown TextView, the user FileTools stores
 * and the user the server returns from getOneUser; an invalid value must toast and keep the dialog
 * open. Toasts are reset after each wait, because many edits end with the same success toast and
 * the next wait must not match an old one.
 */
package com.alnovia.yzx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.*;

import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.CityData;
import com.alnovia.yzx.tools.CityDataFull;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Own profiles (guide, tourist), a tourist seen by a guide, the enlarged picture. */
public class ProfileTest extends AppTestBase {
	static final String G = "13800000001", T = "13900000001";

	/** Logs in, opens tab 1 and taps the view with id there; runs the SecondActivity it starts. */
	static ActivityController<SecondActivity> fromTab1(String mobile, String pwd, int id) throws Exception {
		// A guide taps inside the guide fragment and a tourist inside the tourist fragment. The
		// intent that tap starts is then run as a SecondActivity.
		login(mobile, pwd);
		MainActivity m = mainOnTab1().get();
		(mobile.equals(G) ? m.getGuideF() : m.getTouristF()).getView().findViewById(id).performClick();
		return Robolectric.buildActivity(SecondActivity.class, shadowOf(m).getNextStartedActivity()).setup();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<String> texts(Activity a, int... ids) {
		List<String> l = new ArrayList<String>();
		for (int id : ids)
			l.add(text(a, id));
		return l;
	}

	/** Renames through the name dialog; the screen, the stored user and the server change. */
	static void rename(Activity a, String mobile, String name) throws Exception {
		edit(a, R.id.name, name);
		// The new name must show on screen, in the stored user and on the server.
		toast("更新成功");
		assertEquals(Arrays.asList(name, name, name),
				Arrays.asList(text(a, R.id.name), FileTools.getUser().getNickName(), serverUser(mobile).getNickName()));
	}

	/** Taps a field and picks item i of the list dialog it opens. */
	static AlertDialog pick(Activity a, int id, int i) {
		a.findViewById(id).performClick();
		// Idling lets the tapped field show its dialog before the latest one is read.
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(i);
		return d;
	}

	/** Waits for a toast with this text, then forgets the toasts. */
	static void toast(String t) throws Exception {
		waitForToast(t);
		// Without the reset, an earlier toast with the same text would end the next wait at once.
		ShadowToast.reset();
	}

	static UserInfo serverUser(String mobile) throws Exception {
		// The server's current copy of the user is fetched, so edits are checked past the local
		// copy.
		return (UserInfo) await(r -> NetTools.getOneUser(mobile, r));
	}

	static void birthday(Activity a, int y, int m, int d) {
		a.findViewById(R.id.age).performClick();
		Dialog dd = ShadowDialog.getLatestDialog();
		((DatePicker) dd.findViewById(R.id.dp)).updateDate(y, m - 1, d);
		dd.findViewById(R.id.ok).performClick();
	}

	/** Fields both own profiles show: name rules, signature, introduction, gender, birthday, home city. */
	static void editSharedFields(Activity a, String mobile) throws Exception {
		// A 1-character name is too short, 9 characters are too long, and a double quote is
		// refused. The dialog stays open through all three, so it is dismissed by hand.
		Dialog d = edit(a, R.id.name, "王");
		toast("姓名长度不能小于2");
		edit("一二三四五六七八九");
		toast("姓名的长度不能大于8");
		edit("王\"导");
		toast("姓名中不能包含 \" 符号");
		assertTrue(d.isShowing());
		d.dismiss();
		// s50 is exactly 50 characters: the 5 in 他说"好" plus 45. Adding "!" makes 51, which is
		// refused.
		String s50 = "他说\"好\"" + "游".repeat(45);
		d = edit(a, R.id.sig, s50 + "!");
		toast("输入的内容不能超过50个字");
		edit(s50);
		toast("更新成功");
		assertFalse(d.isShowing());
		// 301 characters are refused. The accepted text is 3 characters plus 297, exactly 300.
		d = edit(a, R.id.self_info, "介".repeat(301));
		toast("输入的内容长度不能超过300");
		edit("我说\"" + "介".repeat(297));
		toast("更新成功");
		pick(a, R.id.gender, 1);
		toast("更新成功");
		// January 1 of next year lies in the future and is refused.
		birthday(a, Calendar.getInstance().get(Calendar.YEAR) + 1, 1, 1);
		toast("请选择正确的日期");
		birthday(a, 1990, 5, 1);
		toast("更新成功");
		// The province dialog lists every province of CityDataFull. Choosing 浙江 and then item 1 of
		// the city dialog gives "浙江 宁波".
		int p = CityDataFull.getProvinces().indexOf("浙江");
		assertEquals(CityDataFull.getProvinces().size(), pick(a, R.id.jiguan, p).getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		toast("更新成功");
		// The birthday is stored as a timestamp string and shown as an age.
		String birth = String.valueOf(Tools.ymd_2_timestamp(1990, 5, 1));
		List<String> shown = texts(a, R.id.name, R.id.sig, R.id.self_info, R.id.gender, R.id.age, R.id.jiguan);
		// Every ASCII double quote comes back as “, opening and closing alike, on screen, locally
		// and on the server.
		String sig = "他说“好“" + "游".repeat(45), self = "我说“" + "介".repeat(297);
		// Gender item 1 shows as 女 and is stored as "w".
		assertEquals(Arrays.asList(mobile.equals(G) ? "王导游" : "小游客", sig, self, "女",
				Tools.timestamp_2_age(birth) + "岁", "浙江 宁波"), shown);
		for (UserInfo u : new UserInfo[] { FileTools.getUser(), serverUser(mobile) })
			assertEquals(Arrays.asList(shown.get(0), sig, self, "w", birth, "浙江 宁波"), Arrays.asList(u.getNickName(),
					u.getSignature(), u.getSelfIntroduction(), u.getGender(), u.getBirth(), u.getHomeCity()));
	}

	/** Avatar: ll_head opens the picker, the chosen picture goes to the crop app, the crop is sent. */
	static void changeAvatar(ActivityController<SecondActivity> c, String mobile) throws Exception {
		SecondActivity a = c.get();
		ShadowActivity sa = shadowOf(a);
		a.findViewById(R.id.ll_head).performClick();
		// The avatar row must start PicLibActivity for a result.
		Intent pick = sa.getNextStartedActivityForResult().intent;
		assertEquals(PicLibActivity.class.getName(), pick.getComponent().getClassName());
		File chosen = new File(a.getCacheDir(), "chosen.jpg");
		jpeg(chosen);
		PicLibActivity.resultList = Arrays.asList(chosen.getPath()); // the picker's part
		sa.receiveResult(pick, Activity.RESULT_OK, null);
		// The chosen file goes to the crop action, with Tools.photoTemp as its output.
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(chosen), crop.getData());
		assertEquals(Uri.fromFile(Tools.photoTemp), crop.getParcelableExtra("output"));
		jpeg(Tools.photoTemp); // the crop app's part
		sa.receiveResult(crop, Activity.RESULT_OK, null);
		// Once the crop is sent, the server's head URL under /photo/ is kept both locally and on
		// the server.
		toast("上传头像成功");
		String url = FileTools.getUser().getHeadUrl();
		assertTrue(url, url.startsWith("/photo/"));
		assertEquals(url, serverUser(mobile).getHeadUrl());
		waitUntil(() -> resId(a, R.id.head) == -1); // the new avatar shows
		c.pause().stop().destroy(); // leaving stores name and avatar for the chat lists
		NameUrl nu = (NameUrl) DBmanager.getInstance().getOne(mobile, NameUrl.class);
		assertEquals(Arrays.asList(FileTools.getUser().getNickName(), url), Arrays.asList(nu.getName(), nu.getUrl()));
	}

	/** The resource a shown image came from, -1 for a loaded picture. */
	static int resId(Activity a, int id) {
		// -1 means the drawable was not made from a resource, that is, a loaded picture.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String upload() throws Exception {
		// A 40x40 bitmap is sent through upHead, and the server's URL for it comes back.
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.RGB_565);
		return (String) await(r -> NetTools.upHead(Tools.bitmapToBase64Str_compress(b), r));
	}

	static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		// The try block closes the stream even if compress fails.
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
	}

	@Test
	public void guideRenamesHimselfFromGuideFAvatar() throws Exception {
		// The guide's own profile opens from the avatar in the guide fragment.
		SecondActivity a = fromTab1(G, "g12345", R.id.iv_head).get();
		assertEquals(Arrays.asList("王导游", "带你看遍北京", G, "英语  汉语", "10 年"),
				texts(a, R.id.name, R.id.sig, R.id.mobile, R.id.language, R.id.guide_age));
		rename(a, G, "王大导游");
	}

	@Test
	public void guideFieldsAndTheirRules() throws Exception {
		SecondActivity a = fromTab1(G, "g12345", R.id.iv_head).get();
		editSharedFields(a, G);
		// Confirming with no language chosen toasts. Choosing item 1 then confirming stores 汉语
		// alone.
		a.findViewById(R.id.language).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("选择语言");
		a.findViewById(R.id.language).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("更新成功");
		// Supported provinces come from CityData, not CityDataFull; item 0 is 北京.
		assertEquals(CityData.getProvinces().size(), pick(a, R.id.support_province, 0).getListView().getCount());
		toast("更新成功");
		// Guide years of 51 and non-numbers are refused, and 0 is accepted and shown as "0 年".
		Dialog e = edit(a, R.id.guide_age, "51");
		toast("请输入正确的年限");
		edit("abc");
		toast("请输入正确的数字");
		edit("0");
		toast("更新成功");
		assertEquals(Arrays.asList("汉语", "北京", "0 年"), texts(a, R.id.language, R.id.support_province, R.id.guide_age));
		// The stored language is compared after trimming surrounding spaces.
		for (UserInfo u : new UserInfo[] { FileTools.getUser(), serverUser(G) })
			assertEquals(Arrays.asList("汉语", "北京", "0"),
					Arrays.asList(u.getSupportLanguage().trim(), u.getSupportProvince(), u.getGuideAge()));
	}

	@Test
	public void guideAvatarIsPickedCroppedSentAndKeptForChats() throws Exception {
		changeAvatar(fromTab1(G, "g12345", R.id.iv_head), G);
	}

	@Test
	public void touristRenamesHerselfFromSelfInfo() throws Exception {
		SecondActivity a = fromTab1(T, "t12345", R.id.self_info).get();
		assertEquals(Arrays.asList("小游客", "爱旅游", T, "女"), texts(a, R.id.name, R.id.sig, R.id.mobile, R.id.gender));
		rename(a, T, "大游客");
	}

	@Test
	public void touristFieldsAndAvatarFromTouristFAvatar() throws Exception {
		ActivityController<SecondActivity> c = fromTab1(T, "t12345", R.id.iv_head);
		// The avatar in the tourist fragment opens the "touristinfo" screen.
		assertEquals("touristinfo", c.get().getIntent().getStringExtra("tag"));
		editSharedFields(c.get(), T);
		changeAvatar(c, T);
	}

	@Test
	public void guideOpensTheTouristOfAPendingTour() throws Exception {
		login(G, "g12345");
		// The user with id 4 gets a freshly uploaded avatar, so tapping the head later has a URL
		// to enlarge.
		UserInfo t = new UserInfo();
		t.setId("4");
		t.setHeadUrl(upload());
		await(r -> NetTools.update(r, t));
		SecondActivity list = openSecond("guideorderstate", "which", "0");
		final ListView lv = (ListView) list.findViewById(R.id.lv);
		// The list is ready once its adapter has at least one item.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// The list has a header, so its adapter is a HeaderViewListAdapter. Row views come from
		// the wrapped adapter, where item 0 is the first tour.
		Adapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		ad.getView(0, null, lv).findViewById(R.id.person).performClick();
		Intent in = shadowOf(list).getNextStartedActivity();
		assertEquals("othertouristinfo", in.getStringExtra("tag"));
		SecondActivity a = openSecond(in);
		// sv appears once the profile has been fetched.
		waitUntil(() -> a.findViewById(R.id.sv).isShown());
		assertEquals(Arrays.asList("小游客", "爱旅游", T, "女", "北京"),
				texts(a, R.id.name, R.id.sig, R.id.mobile, R.id.gender, R.id.jiguan));
		// Calling needs confirmation, then starts ACTION_CALL to the tourist's number.
		a.findViewById(R.id.ll_mobile).performClick();
		confirmDialog();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Arrays.asList(Intent.ACTION_CALL, "tel:" + T), Arrays.asList(call.getAction(), call.getDataString()));
		a.findViewById(R.id.send).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(T, chat.getStringExtra("mobile"));
		// Tapping the head opens "scaleimage" with the head URL as data.
		a.findViewById(R.id.head).performClick();
		Intent big = shadowOf(a).getNextStartedActivity();
		assertEquals(Arrays.asList("scaleimage", t.getHeadUrl()), Arrays.asList(big.getStringExtra("tag"), big.getStringExtra("data")));
	}

	@Test
	public void touristProfileFailsForUnknownPhoneRetriesAndIsNotCallableByTourists() throws Exception {
		login(G, "g12345");
		// For an unregistered mobile the fetch fails, the no view shows, and send stays disabled.
		SecondActivity a = openSecond("othertouristinfo", "user", "{\"mobile\":\"13900000009\"}");
		waitUntil(() -> a.findViewById(R.id.no).isShown());
		assertFalse(a.findViewById(R.id.send).isEnabled());
		// After that mobile is registered, retry fetches again, and the profile shows with send
		// enabled.
		assertEquals("ok", await(r -> NetTools.regist(r, "13900000009", "t99999", "m", "t", "新游客")));
		a.findViewById(R.id.retry).performClick();
		waitUntil(() -> a.findViewById(R.id.sv).isShown());
		assertEquals("新游客", text(a, R.id.name));
		assertTrue(a.findViewById(R.id.send).isEnabled());
		// Nothing is started here.
		a.findViewById(R.id.head).performClick(); // no avatar: nothing to enlarge
		assertNull(shadowOf(a).getNextStartedActivity());
		login(T, "t12345"); // a tourist sees a full profile without fetching: no call, no message
		SecondActivity b = openSecond("othertouristinfo", "full", "true", "user", JsonTool.objectToJson(serverUser("13900000009")));
		assertEquals("新游客", text(b, R.id.name));
		assertFalse(b.findViewById(R.id.ll_mobile).performClick());
		assertFalse(b.findViewById(R.id.send).isShown());
	}

	@Test
	public void enlargedPictureShowsDataZoomsOnDoubleTapOrShowsDefaultHead() throws Exception {
		login(G, "g12345");
		// The screen shows the uploaded picture given as data, and the wait ends once it has
		// loaded.
		SecondActivity a = openSecond("scaleimage", "data", upload());
		waitUntil(() -> resId(a, R.id.iv) == -1);
		ImageView iv = (ImageView) a.findViewById(R.id.iv);
		float[] v0 = new float[9], v1 = new float[9];
		iv.getImageMatrix().getValues(v0);
		long t0 = SystemClock.uptimeMillis();
		// Two down-up pairs, 100 ms apart at the same point, make a double tap. It must double the
		// image matrix's x scale.
		int[] acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			iv.dispatchTouchEvent(MotionEvent.obtain(t0 + i * 100, t0 + i * 100, acts[i], 50, 50, 0));
		iv.getImageMatrix().getValues(v1);
		assertTrue(v0[Matrix.MSCALE_X] > 0);
		assertEquals(2 * v0[Matrix.MSCALE_X], v1[Matrix.MSCALE_X], 0.001);
		// Without a data extra the screen shows default_head.
		assertEquals(R.drawable.default_head, resId(openSecond("scaleimage"), R.id.iv));
	}
}
