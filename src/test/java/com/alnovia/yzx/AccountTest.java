/*
 * Drives the account screens through Robolectric. Helpers type into fields, click views and idle
 * the main looper so posted work finishes, pick popup items and send a chat text to learn whether
 * the chat login holds. Each test checks what the user would see (toasts, visible fragments, shown
 * texts) together with the stored user, chat options and what the test server received. Comparing
 * the dialog count before and after bad input shows that no request went out.
 */
package com.alnovia.yzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.frgms.LoginF;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.Tools;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Register a tourist, log in, log out, settings. */
public class AccountTest extends AppTestBase {
	/**
	 * Set by tab1 and guideSettings; the tests read its fragments afterwards.
	 */
	private MainActivity main;

	/** MainActivity on tab 1 (LoginF when logged out). */
	private LoginF tab1() {
		main = mainOnTab1().get();
		return main.getLoginF();
	}

	/**
	 * The view with that id must be an EditText, or the cast fails.
	 */
	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		// Runs posted work so the click's result is in place before the next assertion.
		ShadowLooper.idleMainLooper();
	}

	/** Fills password and name on the register page and taps register. */
	private static void register(View r, String pwd, String name) {
		type(r, R.id.et_pwd, pwd);
		type(r, R.id.et_nick_name, name);
		click(r, R.id.bt_regist);
	}

	/** Fills phone and password on the login tab and taps login. */
	private static void signIn(View r, String mobile, String pwd) {
		type(r, R.id.et_mobile, mobile);
		type(r, R.id.et_pwd, pwd);
		click(r, R.id.bt_login);
	}

	private static int dialogs() {
		return ShadowDialog.getShownDialogs().size();
	}

	/** The phone through the SMS-check stand-in's dialog. */
	private static void verifyPhone(SecondActivity s, String phone) {
		click(s.getWindow().getDecorView(), R.id.et_mobile);
		// Tapping the phone field opens an alert dialog whose whole view is an EditText; its
		// positive button confirms the entered phone.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(phone);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the popup under anchor and taps item (t1 or t2). */
	private static void pick(SecondActivity s, int anchor, int item) {
		click(s.getWindow().getDecorView(), anchor);
		// No looper idle follows this tap, unlike click.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
	}

	/** The state a text sent through the chat stand-in ends in (FAIL when not logged into chat). */
	static EMMessage.Status chatSend() throws Exception {
		EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
		m.addBody(new TextMessageBody("hi"));
		m.setReceipt("13800000003");
		// Sent with no callback; the status field is polled until it reaches one of the two end
		// states.
		EMChatManager.getInstance().sendMessage(m, null);
		waitUntil(() -> m.status == EMMessage.Status.SUCCESS || m.status == EMMessage.Status.FAIL);
		return m.status;
	}

	@Test
	public void registerATouristWhoThenLogsIn() throws Exception {
		LoginF lf = tab1();
		click(lf.getView(), R.id.bt_regist);
		// The register button starts SecondActivity tagged regist, which openSecond then brings
		// up.
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals("regist", in.getStringExtra("tag"));
		SecondActivity s = openSecond(in);
		verifyPhone(s, "13900000099");
		// t2 on the gender popup is the gender later checked in TouristF's texts; t1 on the type
		// popup is the tourist type.
		pick(s, R.id.gender, R.id.t2);
		pick(s, R.id.type, R.id.t1);
		View r = s.getWindow().getDecorView();
		register(r, "pw_1.2", "新游客");
		waitUntil(s::isFinishing);
		// After the register page finishes, the login tab's phone field already holds the new
		// number, so only the password is typed.
		assertEquals("13900000099", ((TextView) lf.getView().findViewById(R.id.et_mobile)).getText().toString());
		// The new tourist logs in, chat included.
		type(lf.getView(), R.id.et_pwd, "pw_1.2");
		click(lf.getView(), R.id.bt_login);
		waitUntil(() -> main.getTouristF() != null && main.getTouristF().isVisible());
		String t = shownTexts(main.getTouristF().getView()).toString();
		assertTrue(t, t.contains("新游客") && t.contains("   女   "));
		assertEquals(EMMessage.Status.SUCCESS, chatSend());
	}

	@Test
	public void registerRulesSendNothingAndATakenPhoneToasts() throws Exception {
		SecondActivity s = openSecond("regist");
		View r = s.getWindow().getDecorView();
		// Choosing the guide type is refused with a toast, and the type label keeps its earlier
		// text.
		pick(s, R.id.type, R.id.t2);
		assertEquals("导游身份暂不提供开放注册", ShadowToast.getTextOfLatestToast());
		assertFalse(((TextView) r.findViewById(R.id.type)).getText().toString().contains("导游"));
		verifyPhone(s, "13900000099");
		pick(s, R.id.gender, R.id.t1);
		pick(s, R.id.type, R.id.t1);
		int dialogs = dialogs();
		// Rows are password, name and expected toast: a 5-character password, a 16-character one,
		// one with #, then a valid password with a 1-character and a 9-character name; "a_b.12"
		// passing shows _ and . are allowed.
		String[][] bad = { { "abc12", "新游客", "密码长度不能小于6" }, { "abcdefghij123456", "新游客", "密码长度不能大于15" },
				{ "abc#123", "新游客", "密码中含有非法字符" }, { "a_b.12", "新", "姓名长度不能小于2" },
				{ "a_b.12", "一二三四五六七八九", "姓名的长度不能大于8" } };
		for (String[] b : bad) {
			register(r, b[0], b[1]);
			assertEquals(b[2], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(dialogs, dialogs()); // no wait dialog: nothing sent
		View bt = r.findViewById(R.id.bt_regist);
		// Unticking the agreement box disables registering; ticking it enables it again.
		click(r, R.id.cb);
		assertFalse(bt.isEnabled());
		click(r, R.id.cb);
		assertTrue(bt.isEnabled());
		click(r, R.id.xieyi);
		SecondActivity x = openSecond(shadowOf(s).getNextStartedActivity());
		assertTrue(shownTexts(x.getWindow().getDecorView()).toString().contains("注册协议"));
		// Only the phone changes here; the password field still holds the last row's valid value,
		// so the taken number alone decides the outcome and the page stays open.
		verifyPhone(s, "13900000001");
		type(r, R.id.et_nick_name, "新游客");
		click(r, R.id.bt_regist);
		waitForToast("该手机号码已被注册");
		assertFalse(s.isFinishing());
	}

	@Test
	public void logInShowsTheGuidesPage() throws Exception {
		LoginF lf = tab1();
		signIn(lf.getView(), "13800000001", "g12345");
		waitUntil(() -> main.getGuideF() != null && main.getGuideF().isVisible());
		String t = shownTexts(main.getGuideF().getView()).toString();
		// Computed from the clock at run time, so the expected age moves on as time passes.
		String age = " " + (System.currentTimeMillis() - 504892800000L) / 31536000000L + "岁 ";
		for (String s : new String[] { "王导游", "带你看遍北京", age, "   男   " })
			assertTrue(t, t.contains(s));
		// The logged-in user is also kept through FileTools.
		assertEquals("王导游", FileTools.getUser().getNickName());
		assertEquals(EMMessage.Status.SUCCESS, chatSend());
	}

	@Test
	public void logInInputRulesAndFailureToasts() throws Exception {
		LoginF lf = tab1();
		View r = lf.getView();
		int dialogs = dialogs();
		// An empty phone, a 10-digit phone, an empty password and a 2-character one, each stopped
		// before any request.
		String[][] bad = { { "", "g12345", "手机号码不能为空" }, { "1380000000", "g12345", "请输入正确的手机号码" },
				{ "13800000001", "", "密码不能为空" }, { "13800000001", "g1", "密码长度不能小于6" } };
		for (String[] b : bad) {
			signIn(r, b[0], b[1]);
			assertEquals(b[2], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(dialogs, dialogs()); // no wait dialog: nothing sent
		click(r, R.id.tv_forget_pwd);
		assertEquals("暂不支持该功能", ShadowToast.getTextOfLatestToast());
		// A user the server has but the chat service has not: the chat login fails.
		post("/user/regist.a", "mobile", "13700000001", "pwd", "abc123", "gender", "m", "type", "t", "nick_name", "无聊天");
		// An unknown number, a wrong password, then the user without chat; each toast is awaited
		// because the answers arrive asynchronously.
		String[][] fail = { { "13700000000", "abc123", "该手机号码未注册" }, { "13800000001", "g99999", "用户名或密码错误" },
				{ "13700000001", "abc123", "网络异常" } };
		for (String[] f : fail) {
			signIn(r, f[0], f[1]);
			waitForToast(f[2]);
		}
		assertTrue(lf.isVisible());
		// No failed attempt leaves a stored user.
		assertNull(FileTools.getUser());
	}

	/** Logged in as the guide, tab 1 (GuideF), then its setting entry. */
	private SecondActivity guideSettings() throws Exception {
		login("13800000001", "g12345");
		main = mainOnTab1().get();
		click(main.getGuideF().getView(), R.id.setting);
		return openSecond(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void logOutKeepsOnlyThePhone() throws Exception {
		SecondActivity s = guideSettings();
		click(s.getWindow().getDecorView(), R.id.exit_login);
		// Logout goes through a confirmation dialog before the settings page finishes and the
		// login tab shows.
		confirmDialog();
		assertTrue(s.isFinishing());
		assertTrue(main.getLoginF().isVisible());
		UserInfo u = FileTools.getUser();
		assertEquals("13800000001 null null null", u.getMobile() + " " + u.getPwd() + " " + u.getType() + " " + u.getNickName());
		// Sends repeat until one fails, so the check waits for the chat logout to take effect.
		waitUntil(() -> chatSend() == EMMessage.Status.FAIL);
	}

	private static int icon(ImageView iv) {
		// The resource id the shown drawable was created from, which tells the on and off icons
		// apart.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void soundAndVibrateSwitchesAreKeptPerUser() throws Exception {
		EMChatOptions op = EMChatManager.getInstance().getChatOptions();
		SecondActivity s = guideSettings();
		waitUntil(() -> op.getNoticedBySound() && op.getNoticedByVibrate()); // GuideF: nothing stored
		View r = s.getWindow().getDecorView();
		ImageView snd = (ImageView) r.findViewById(R.id.lingsheng), vib = (ImageView) r.findViewById(R.id.zhendong);
		assertEquals(R.drawable.kai, icon(snd));
		click(r, R.id.lingsheng);
		click(r, R.id.zhendong);
		assertFalse(op.getNoticedBySound());
		assertFalse(op.getNoticedByVibrate());
		assertEquals(R.drawable.guan, icon(snd));
		assertEquals(R.drawable.guan, icon(vib));
		// A stored "1" marks a switched-off notice and "" a switched-on one, as the sound check
		// below confirms.
		assertEquals("1", Tools.getPrivateValue("vibrate"));
		click(r, R.id.lingsheng);
		assertTrue(op.getNoticedBySound());
		assertEquals(R.drawable.kai, icon(snd));
		assertEquals("", Tools.getPrivateValue("sound"));
		// GuideF applies the stored values when shown again.
		op.setNoticeBySound(false);
		op.setNoticedByVibrate(true);
		// Switching to tab 2 and back shows GuideF again.
		main.bottom_click_2(null);
		main.bottom_click_1(null);
		waitUntil(() -> op.getNoticedBySound() && !op.getNoticedByVibrate());
		// The tourist has stored nothing: TouristF turns both on.
		login("13900000001", "t12345");
		// A fresh MainActivity on tab 1 for the tourist.
		Robolectric.buildActivity(MainActivity.class).setup().get().bottom_click_1(null);
		waitUntil(() -> op.getNoticedBySound() && op.getNoticedByVibrate());
	}

	@Test
	public void settingsUpdateSuggestVersionAndWe() throws Exception {
		login("13900000001", "t12345");
		SecondActivity s = openSecond("setting");
		View r = s.getWindow().getDecorView();
		assertEquals("v1.0", ((TextView) r.findViewById(R.id.version)).getText().toString());
		int dialogs = dialogs();
		click(r, R.id.we);
		// The we entry leaves no trace: no started activity, no new dialog, and the page stays
		// open.
		assertNull(shadowOf(s).getNextStartedActivity());
		assertEquals(dialogs, dialogs());
		assertFalse(s.isFinishing());
		click(r, R.id.update);
		waitForToast("当前已是最新版本");
		// Once the server offers a newer version, update opens a dialog; confirming it starts a
		// view intent for the download address on the server.
		server.addVersion("2.0", "/download/yzx-2.0.apk");
		click(r, R.id.update);
		waitUntil(() -> "新版本 v2.0".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		confirmDialog();
		Intent web = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(server.getHome() + "/download/yzx-2.0.apk", web.getDataString());
		click(r, R.id.suggest);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et1)).setText("微信 yzx");
		dialogs = dialogs();
		d.findViewById(R.id.bt).performClick();
		// Only the contact field is filled, so the form is refused and nothing is sent.
		assertEquals("您还什么还没有填写", ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, dialogs()); // no wait dialog: nothing sent
		((EditText) d.findViewById(R.id.et2)).setText("希望多些导游");
		d.findViewById(R.id.bt).performClick();
		waitForToast("意见反馈已提交");
		com.alibaba.fastjson.JSONObject g = server.getSuggestions().get(0);
		// The server received the logged-in tourist's phone, the contact as conn and the text.
		assertEquals("13900000001 微信 yzx 希望多些导游", g.get("mobile") + " " + g.get("conn") + " " + g.get("text"));
	}
}
