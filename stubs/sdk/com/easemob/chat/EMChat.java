/* Stand-in for the chat SDK's EMChat (the SDK and its service can't be had): keeps the application
 * context that the stand-in chat manager sends its broadcasts and notices with. */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	private volatile Context appContext;

	private EMChat() {
	}

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}

	/** The stand-in keeps no log: nothing to switch. */
	public void setDebugMode(boolean debugMode) {
	}

	/** The app says that its screens are up; the stand-in has nothing to wait for. */
	public void setAppInited() {
	}

	Context getAppContext() {
		return appContext;
	}
}
