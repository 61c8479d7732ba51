/* Stand-in for the chat SDK's EMCallBack (the SDK and its service can't be had): the callback that
 * EMChatManager.login and sendMessage report to. It is called on a background thread. */
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String error);

	void onProgress(int progress, String status);
}
