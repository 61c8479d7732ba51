/* Stand-in for the KJFrame library's PreferenceHelper (not available from any registry): string
 * values kept in the private SharedPreferences file of the given name. */
package org.kymjs.kjframe.utils;

import android.content.Context;

public class PreferenceHelper {
	public static void write(Context context, String fileName, String key, String value) {
		context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** The stored value, or null when none was written. */
	public static String readString(Context context, String fileName, String key) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null);
	}
}
