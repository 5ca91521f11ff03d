/*
 * Plain value holder for a pictogram's file, name, placement rectangle, mirror flags, rotation
 * angle and effect; the constructor copies each argument into its field without checks.
 */
package com.melvarex.mozzo.IAC;

import com.melvarex.mozzo.data.MozzoMzFile;

public class MozzoIAC_Pictogram {

	public MozzoMzFile mzFile;
	public String name;
	public int x,y,width,height;
	public boolean mirrorX,mirrorY;
	public float angle;
	public String effect;
	
	public MozzoIAC_Pictogram(MozzoMzFile _mzFile, String _name, int _x, int _y, int _width, int _height, boolean _mirrorX, boolean _mirrorY, float angle, String _effect)
	{
		mzFile=_mzFile;
		x=_x;
		y=_y;
		width=_width;
		height=_height;
		name=_name;
		mirrorX=_mirrorX;
		mirrorY=_mirrorY;
		this.angle=angle;
		effect=_effect;
	}
}
