/*
 * Receives a bitmap once an asynchronous MozzoBitmapManager load delivers it.
 */
package com.melvarex.mozzo;

public interface MozzoBitmapLoadListener {
	public void bitmapLoaded(MozzoBitmap bitmap);
}
