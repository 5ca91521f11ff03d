package com.melvarex.mozzo;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.melvarex.mozzo.zones.MozzoZone;

/**
 * One moving part of a slide-mode flip: a picto, a component's zone or a copy of an open view,
 * drawn on its parallax layer (0 to 3) over the current or the next page. rect is in page pixels.
 */
public class MozzoFlipAnimElement 
{
	public boolean current;
	public boolean erase;
	public Rect rect;
	public int layer;
	public int backColor;
	public String image;
	public MozzoZone mask;
	public Bitmap viewImage;
}
