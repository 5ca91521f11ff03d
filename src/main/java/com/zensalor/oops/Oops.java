package com.zensalor.oops;

import com.melvarex.mozzo.generic.MagLibrary;

/**
 * The app's main activity, which the splash screen and the interstitial start: the generic
 * magazine library.
 */
public class Oops extends MagLibrary {
}
