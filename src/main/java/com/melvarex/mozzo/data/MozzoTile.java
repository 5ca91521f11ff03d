/*
 * Offset and size of one HD tile, relative to its page's hd_offset, plus a bitmap reference that
 * starts out null.
 */
package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoBitmap;

public class MozzoTile
{
	public int offset;
	public int size;
	public MozzoBitmap bmp;
	
	public MozzoTile(int ofs, int sz)
	{
		offset = ofs;
		size = sz;
		bmp = null;
	}
}
