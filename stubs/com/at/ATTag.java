// Stand-in for AT Internet's (XiTi) tagger: no analytics service here, so tags are only log lines.
package com.at;

import android.content.Context;
import android.util.Log;

public final class ATTag {

	static final String TAG = "ATTag";

	/** The site that tags are sent for, "" until init. */
	static String site = "";

	private ATTag() {}

	public static void init(Context context, String subDomain, String siteId, String subSite) {
		site = subDomain + "/" + siteId;
		Log.i(TAG, "tagging for site " + site);
	}
}
