package com.melvarex.uikit;

import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;

/**
 * The ad library's name for the full-screen web page activity.
 */
public class FCFullscreenWebAct extends MozzoFullscreenWeb {}
