// Stand-in for AT Internet's (XiTi) tag parameters: sending a tag only writes a log line.
package com.at;

import android.util.Log;

public class ATParams {

	private String page = "";

	public void setPage(String page) {
		this.page = page;
	}

	public void xt_sendTag() {
		Log.i(ATTag.TAG, "page " + page + " (site " + ATTag.site + ")");
	}
}
