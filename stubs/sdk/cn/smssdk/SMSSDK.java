/* Stand-in for the SMS check SDK's SMSSDK (a sign-in service that is not available and is not
 * rebuilt): holds the result codes that gui.RegisterPage hands to its callback; initSDK does
 * nothing (no key is checked or needed). */
package cn.smssdk;

import android.content.Context;

public class SMSSDK {
	/** The phone number was given. */
	public static final int RESULT_COMPLETE = -1;
	/** The dialog was cancelled or no number was given. */
	public static final int RESULT_ERROR = 0;

	public static void initSDK(Context context, String appKey, String appSecret) {
	}
}
