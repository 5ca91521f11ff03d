/*
 * Single no-argument callback a listener implements to learn an HD load ended.
 */
package com.melvarex.mozzo;

public interface MozzoHDLoadedListener {
	public void hdLoaded();
}
