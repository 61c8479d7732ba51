/*
 * Sends form POSTs through one shared loopj client and turns each reply into a single
 * ObjectRunnable call: the trimmed body text on success, null on failure. The static block
 * configures the client once, and each handler stays in the pending set from sending until
 * onFinish.
 */
package com.alnovia.yzx.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

import org.apache.http.Header;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Client {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	static {
		// The library must be loaded before getHeader is called below, or that native call fails.
		System.loadLibrary("wt");
		client.setMaxRetriesAndTimeout(3, 6000);
		client.setMaxConnections(8);
		client.addHeader("xx", Client.getHeader());
	}

	public static native String getHeader();

	/** loopj holds a handler only weakly while its reply waits for the main thread: kept here till it finishes. */
	private static final Set<Object> pending = Collections.synchronizedSet(new HashSet<Object>());

	private static AsyncHttpResponseHandler keep(AsyncHttpResponseHandler h) {
		pending.add(h);
		return h;
	}

	public static void post(final ObjectRunnable run, RequestParams params, String url) {
		client.post(url, params, keep(new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				pending.remove(this);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The wait dialog is dismissed on both outcomes, before the callback runs.
				UITools.dismissWaitDialog();
				String result = new String(responseBody).trim();
				Tools.log("返回结果 : " + result);
				run.run(result);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				UITools.dismissWaitDialog();
				// On failure the body may be null, and new String then throws. The catch only
				// protects this logging, because the callback has already run.
				run.run(null);
				try {
					Tools.log("" + statusCode);
					Tools.log(new String(responseBody));
				} catch (Exception e) {
				}
			}
		}));
	}

}
