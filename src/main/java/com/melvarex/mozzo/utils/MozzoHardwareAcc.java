package com.melvarex.mozzo.utils;

import android.view.View;

public class MozzoHardwareAcc {
	/** Whether the view is drawn by the GPU, where some canvas operations (clipPath...) differ. */
	public static boolean isHardwareAccelerated(View view) {
		return view.isHardwareAccelerated();
	}
}
