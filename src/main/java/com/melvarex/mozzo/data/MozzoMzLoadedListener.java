/*
 * Callback pair: one method receives a loaded MozzoMzFile, the other an error flag.
 */
package com.melvarex.mozzo.data;

public interface MozzoMzLoadedListener
{
	void onMzLoaded(MozzoMzFile mzFile);
	void onMzLoadError(boolean error);
}
