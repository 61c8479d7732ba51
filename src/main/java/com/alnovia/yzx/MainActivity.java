/*
 * Hosts the main screen: three bottom tabs share one container in which fragments are swapped.
 * currectFragment holds the chosen tab, and checkStateToReplaceF maps that tab plus the login
 * state to a fragment, creating it lazily and hiding all others. Tab 1 shows login, guide or
 * tourist, tab 2 search, and tab 3 chat history. onResume relinks restored fragments, reapplies
 * the choice and toggles the unread badge from the chat SDK's conversations. At creation, the
 * stored user decides which first-tab fragment object exists, and an update check runs.
 */
package com.alnovia.yzx;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.frgms.ChatHistoryF;
import com.alnovia.yzx.frgms.GuideF;
import com.alnovia.yzx.frgms.LoginF;
import com.alnovia.yzx.frgms.SearchGuideF;
import com.alnovia.yzx.frgms.TouristF;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.kymjs.kjframe.utils.DensityUtils;

@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity {
	private TouristF touristF;// 游客视图
	private GuideF guideF;// 导游视图
	private LoginF loginF;// 登录视图
	private SearchGuideF searchF;// 搜索导游视图
	private ChatHistoryF chatF;// 聊天记录视图
	/* 当前显示的视图 */
	private int currectFragment = 2;// 1.导游或游客视图 2.搜索视图 3.聊天记录视图
	/**
	 * Assigned in onCreate so other code can reach the current main screen.
	 */
	public static MainActivity instance;

	public LoginF getLoginF() {
		return loginF;
	}

	public GuideF getGuideF() {
		return guideF;
	}

	public TouristF getTouristF() {
		return touristF;
	}

	public ChatHistoryF getChatHistoryF() {
		return chatF;
	}

	/**
	 * LoginF signals through this handler: EVENT_GO_REGIST opens registration, and
	 * EVENT_LOGIN_SUCCESS re-picks the fragment for the new login state.
	 */
	private Handler handleLoginF = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LoginF.EVENT_GO_REGIST)
				Tools.goSecondActivity("regist", MainActivity.this, null, null);
			else if (msg.what == LoginF.EVENT_LOGIN_SUCCESS) {
				checkStateToReplaceF();
			}
		};
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Views are bound before dealData, and no fragment is attached here; the first attach
		// happens in onResume through checkStateToReplaceF.
		instance=this;
		setContentView(R.layout.activity_main);
		initView();
		dealData();
		onMyCreate();
		EMChat.getInstance().setAppInited();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After the system recreates the activity, the manager restores fragments while these
		// fields start null, so they are relinked by type; otherwise new copies would be added
		// next to the restored ones.
		List<Fragment> flist = getSupportFragmentManager().getFragments();
		if (flist != null) {
			for (Fragment ff : flist) {
				if (ff instanceof LoginF)
					loginF = (LoginF) ff;
				else if (ff instanceof GuideF)
					guideF = (GuideF) ff;
				else if (ff instanceof TouristF)
					touristF = (TouristF) ff;
				else if (ff instanceof SearchGuideF)
					searchF = (SearchGuideF) ff;
				else if (ff instanceof ChatHistoryF)
					chatF = (ChatHistoryF) ff;
			}
		}
		checkStateToReplaceF();
		// The badge shows if any conversation has unread messages; with no conversations it stays
		// hidden.
		boolean isAllRead=true;
		Set<Map.Entry<String, EMConversation>> set=EMChatManager.getInstance().getAllConversations().entrySet();
		for (Map.Entry<String, EMConversation> en:set){
			if (en.getValue().getUnreadMsgCount()>0) {
				isAllRead=false;
				break;
			}
		}
		if (isAllRead) {
			hiddenMessageNotice();
		}else {
			showMessageNotice();
		}
	}

	/**
	 * 处理本地的用户数据
	 */
	private void dealData() {
		// A stored user with type "t" gets a TouristF, any other type gets a GuideF, and no stored
		// user gets a LoginF wired to handleLoginF.
		UserInfo user = FileTools.getUser();
			if (user != null) {
				Tools.getApplication(this).setUser(user);
				if ("t".equals(user.getType())) {
					touristF = new TouristF();
				} else {
					guideF = new GuideF();
				}
			} else {
			loginF = new LoginF();
			loginF.setHandler(handleLoginF);
		}

	}

	// ///////////////////////////////////底部布局设置/////////////
	private TextView[] tvs = new TextView[3];
	private ImageView[] ivs = new ImageView[3];
	private int[] image_ress_press = { R.drawable.my, R.drawable.ask,
			R.drawable.talk };
	private int[] image_ress_normal = { R.drawable.my_dark,
			R.drawable.ask_dark, R.drawable.talk_dark };
	private View notice;
	/**
	 * 布局初始化
	 */
	private void initView() {
		tvs[0] = (TextView) findViewById(R.id.tv1);
		tvs[1] = (TextView) findViewById(R.id.tv2);
		tvs[2] = (TextView) findViewById(R.id.tv3);
		ivs[0] = (ImageView) findViewById(R.id.iv1);
		ivs[1] = (ImageView) findViewById(R.id.iv2);
		ivs[2] = (ImageView) findViewById(R.id.iv3);
		// Highlights tab 2 to match the starting value of currectFragment.
		changeBottom(2);
		notice=findViewById(R.id.notice);
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) notice.getLayoutParams();
		// The left margin is a sixth of the screen width minus 18dp. For example, 1080 gives 180 px minus
		// 18dp in px.
		lp.leftMargin=Tools.getScreenWidth()/6-DensityUtils.dip2px(this, 18);
		notice.setLayoutParams(lp);
	}

	/**
	 * 修改底部颜色和图标
	 */
	private void changeBottom(int who) {
		int color_press = getResources().getColor(R.color.theme);
		int color_normal = Color.rgb(0xbb, 0xbb, 0xbb);
		who--;
		for (int i = 0; i < tvs.length; i++) {
			if (i == who) {
				tvs[i].setTextColor(color_press);
				ivs[i].setImageResource(image_ress_press[i]);
			} else {
				tvs[i].setTextColor(color_normal);
				ivs[i].setImageResource(image_ress_normal[i]);
			}
		}
	}

	/**
	 * 检查状态以取得需要的视图
	 */
	public void checkStateToReplaceF() {
		// Logged-out users see LoginF on tab 1; its handler calls back here on success so the same
		// tab then shows the guide or tourist view.
		if (!Tools.isUserUseful(Tools.getApplication(this).getUserInfo())) {
			// 未登录成功，要替换成3个视图中的一个
			if (currectFragment == 1) {
				if (loginF == null) {
					loginF = new LoginF();
					loginF.setHandler(handleLoginF);
				}

				replaceFragment(loginF);
			} else if (currectFragment == 2) {
				if (searchF == null) {
					searchF = new SearchGuideF();
				}
				replaceFragment(searchF);

			} else if (currectFragment == 3) {
				if (chatF == null) {
					chatF = new ChatHistoryF();
				}
				replaceFragment(chatF);

			}
		} else {
			// 已登录，要取得对应视图
			if (currectFragment == 1) {
				// Once logged in, type "g" gets GuideF and every other type gets TouristF.
				if (Tools.getApplication(this).getUserInfo().getType().equals("g")) {
					if (guideF == null) {
						guideF = new GuideF();
					}
					replaceFragment(guideF);
				} else {
					if (touristF == null) {
						touristF = new TouristF();
					}
					replaceFragment(touristF);
				}
			} else if (currectFragment == 2) {
				if (searchF == null) {
					searchF = new SearchGuideF();
				}
				replaceFragment(searchF);
			} else if (currectFragment == 3) {
				if (chatF == null) {
					chatF = new ChatHistoryF();
				}
				replaceFragment(chatF);
			}
		}
	}

	/**
	 * Every fragment the manager holds is hidden, including f, and f is then shown, being added to
	 * the container the first time. commitAllowingStateLoss lets this run after state has been
	 * saved, but such a change can be lost on restore.
	 */
	private void replaceFragment(Fragment f) {
		FragmentTransaction tt = getSupportFragmentManager().beginTransaction();
		List<Fragment> fs = getSupportFragmentManager().getFragments();
		if (fs != null) {
			for (Fragment fm : fs) {
				tt.hide(fm);
			}
		}
		if (f.isAdded()) {
			tt.show(f);
		} else {
			tt.add(R.id.container, f).show(f);
		}
		tt.commitAllowingStateLoss();
	}

	/**
	 * 点击底部按钮事件
	 */
	public void bottom_click_1(View v) {
		// currectFragment must be set before checkStateToReplaceF, which reads it; the View
		// argument is not used.
		currectFragment = 1;
		changeBottom(1);
		checkStateToReplaceF();
	}

	public void bottom_click_2(View v) {
		currectFragment = 2;
		changeBottom(2);
		checkStateToReplaceF();
	}

	public void bottom_click_3(View v) {
		currectFragment = 3;
		changeBottom(3);
		checkStateToReplaceF();
	}

	private void onMyCreate() {
		checkUpdate();
	}

	/**
	 * The callback expects a String[] of version at 0 and download URL at 1, and ignores any other
	 * object. For example, {"1.2", url} gives the title "新版本 v1.2", and confirming opens url.
	 */
	private void checkUpdate() {
		NetTools.checkUpdate(new ObjectRunnable() {
			public void run(Object obj) {
				if (obj instanceof String[]) {
					String[] ss = (String[]) obj;
					final String version = "v" + ss[0];
					final String url = ss[1];
					UITools.showNoticeDialog(new Runnable() {
						public void run() {
							Tools.goWeb(url, MainActivity.this);
						}
					}, "新版本 " + version, "发现新版本,是否前往下载?", MainActivity.this);
				}
			}

		});
	}

	/**
	 * The first back press sets this flag and posts a reset 2000 ms later, so only a second press
	 * within that window leaves the screen.
	 */
	private boolean isReadyExit = false;
	@Override
	public void onBackPressed() {
		if (isReadyExit) {
			super.onBackPressed();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isReadyExit = false;
				}
			}, 2000);
			isReadyExit = true;
			Tools.showToast("再按一次将退出程序");
		}
	}
	public void showMessageNotice(){
		notice.setVisibility(View.VISIBLE);
	}
	public void hiddenMessageNotice(){
		notice.setVisibility(View.GONE);
	}
}
