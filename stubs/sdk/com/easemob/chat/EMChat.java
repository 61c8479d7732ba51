/* Stand-in for the chat SDK's EMChat (the SDK and its service can't be had): keeps the application
 * context that the stand-in chat manager sends its broadcasts and notices with. */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	private volatile Context appContext;
	private volatile boolean debugMode;
	private volatile boolean appInited;

	private EMChat() {
	}

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/** The app says that its screens are up; the stand-in only records it. */
	public void setAppInited() {
		appInited = true;
	}

	Context getAppContext() {
		return appContext;
	}
}
