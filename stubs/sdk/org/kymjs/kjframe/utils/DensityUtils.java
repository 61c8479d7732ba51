/* Stand-in for the KJFrame library's DensityUtils (not available from any registry): converts
 * density-independent pixels to pixels with the display's density. */
package org.kymjs.kjframe.utils;

import android.content.Context;

public class DensityUtils {
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
