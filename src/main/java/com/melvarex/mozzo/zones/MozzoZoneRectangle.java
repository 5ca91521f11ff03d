/*
 * Overrides only the shape: its getPath gives the box as a rectangle instead of the inscribed
 * ellipse.
 */
package com.melvarex.mozzo.zones;

import android.graphics.Path;

/**
 * A rectangular zone.
 */
public class MozzoZoneRectangle extends MozzoZone
{
	public MozzoZoneRectangle( int x, int y, int w, int h )
	{
		// The super constructor calls the overridden getPath after it sets maskWidth and
		// maskHeight, so the touch region is already the rectangle.
		super( "rectangle", x, y, w, h );
	}

	@Override
	protected Path getPath( float xRatio, float yRatio, int offX, int offY )
	{
		Path path = new Path();
		path.addRect( offX, offY, offX + maskWidth * xRatio, offY + maskHeight * yRatio, Path.Direction.CW );
		return path;
	}
}
