// Stand-in for SmartAdServer's loading animation: a plain spinning progress view.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.ProgressBar;

public class SASRotatingImageLoader extends ProgressBar {

	public SASRotatingImageLoader(Context context) {
		super(context);
	}
}
