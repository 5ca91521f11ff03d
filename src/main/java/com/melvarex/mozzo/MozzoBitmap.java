package com.melvarex.mozzo;

import android.graphics.Bitmap;

import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;

/**
 * A bitmap held by MozzoBitmapManager, with what the manager needs to find it again, count its
 * use and free it.
 */
public class MozzoBitmap {

	public Bitmap bmp;
	public int width;
	public int height;
	/** A locked bitmap is in use and is not evicted. */
	public volatile boolean lock;

	/** Where it comes from: 0 zip, 1 mz, 2 resource, 3 file, 4 URL, 5 a component's mask. */
	public int source;
	/** Offset in the mz file, or the resource id. */
	public int offset;
	public String name;
	public String URL;

	public int count;
	public int uncompressedSize;

	public MozzoTile tile;
	public MozzoPage page;
	public boolean mini;
	public MozzoIACView component;
}
