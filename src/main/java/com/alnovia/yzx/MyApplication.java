/*
 * Process-wide state: holds the current UserInfo, loaded from file at startup and reached through
 * the static myapp and its getter and setter. onCreate sets up the SMS SDK, the image loader and
 * the chat SDK. logOut ends the chat session through Tools.exec, keeps only the mobile in the
 * stored user and clears the in-memory user.
 */
package com.alnovia.yzx;

import android.app.Application;

import cn.smssdk.SMSSDK;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.Tools;

public class MyApplication extends Application{
	private UserInfo user;
	public static MyApplication myapp;
	public UserInfo getUserInfo() {
		return user;
	}
	public void setUser(UserInfo user) {
		this.user = user;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		myapp=this;
		user=FileTools.getUser();
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY","YOUR_SMSSDK_APP_SECRET");
		initImageLoader();
		initEMChat();
	}
	/**
	 * Chat setup: no roster, invitations are not auto-accepted, the speaker is on, notifications
	 * are enabled but not shown in the background, and conversations load automatically.
	 */
	private void initEMChat(){
		EMChat.getInstance().init(this);
		EMChat.getInstance().setDebugMode(false);
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setUseRoster(false);
		options.setAcceptInvitationAlways(false);
		options.setUseSpeaker(true);
		options.setShowNotificationInBackgroud(false);
		options.setNotificationEnable(true);
		options.setAutoConversatonsLoaded(true);
	}
	public void logOut(){
		Tools.exec(new Runnable() {	
			@Override
			public void run() {
				try{
					// Any exception from the chat logout is ignored, so the local logout below
					// still proceeds.
					EMChatManager.getInstance().logout();
				}catch (Exception e) {
				}
			}
		});
		// A usable user is replaced on file by a fresh UserInfo holding only its mobile, so every
		// other field is dropped from storage.
		if (Tools.isUserUseful(myapp.getUserInfo())) {
			UserInfo u = new UserInfo();
			u.setMobile(myapp.getUserInfo().getMobile());
			FileTools.saveUser(u);
		}
		myapp.setUser(null);
	}
	private void initImageLoader(){
		// The memory cache gets a tenth of the maximum heap; for example, a 256 MB heap gives
		// about 25.6 MB. LIFO order serves the newest requests first, and downloads use a 10 s
		// connect timeout and a 30 s read timeout.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.memoryCacheExtraOptions(300, 300) 
		.threadPoolSize(5) 
		.threadPriority(Thread.NORM_PRIORITY - 1) 
		.memoryCache(new UsingFreqLimitedMemoryCache((int) (Runtime.getRuntime().maxMemory() / 10))) 
		.memoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 10))
		.diskCacheSize(50 * 1024 * 1024) 
		.diskCacheFileNameGenerator(new Md5FileNameGenerator()) 
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.diskCacheFileCount(100) 
		.diskCache(new UnlimitedDiscCache(getExternalCacheDir())) 
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple()) 
		.imageDownloader(new BaseImageDownloader(this, 10 * 1000, 30 * 1000))
		.build();
		ImageLoader.getInstance().init(config);
	}
}
