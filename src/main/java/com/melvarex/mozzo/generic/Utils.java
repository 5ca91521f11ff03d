/*
 * Static helpers for connectivity and screen-density conversion.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public static boolean isNetworkOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Null info (no active network) and a network that is still connecting both count as
		// offline.
		return info != null && info.isConnected();
	}

	/** dip density-independent pixels in this screen's pixels. */
	public static int convertDIPToDeviceMeasurement(Context context, int dip) {
		// Rounded: 10 dip at density 1.5 gives 15 px.
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}
}
