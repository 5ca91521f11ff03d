package com.melvarex.mozzo.zones;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The zone of a component in its page, in HD page pixels, read from its "MainZone":
 * {"MaskType":"rectangle","X":"100","Y":"200","Width":"300","Height":"150","MaskName":""}, values
 * as strings or numbers. A mask type other than "rectangle" is the ellipse inside that box.
 */
public class MozzoZone
{
	public int xInPage, yInPage, maskWidth, maskHeight;
	public String maskType;
	/** Image (.png) shown under a button's mask, "" when there is none. */
	public String maskName = "";
	/** The shape in page coordinates, for touch tests. */
	public Region maskRegion;

	public MozzoZone( String type, int x, int y, int w, int h )
	{
		maskType = type;
		xInPage = x;
		yInPage = y;
		maskWidth = w;
		maskHeight = h;
		maskRegion = new Region();
		maskRegion.setPath( getPath( 1, 1, x, y ), new Region( x, y, x + w, y + h ) );
	}

	static public MozzoZone instanciate( JSONObject jsonZone ) throws JSONException
	{
		String type = jsonZone.getString( "MaskType" );
		int x = (int) jsonZone.getDouble( "X" ), y = (int) jsonZone.getDouble( "Y" );
		int w = (int) jsonZone.getDouble( "Width" ), h = (int) jsonZone.getDouble( "Height" );
		MozzoZone zone = type.equals( "rectangle" ) ? new MozzoZoneRectangle( x, y, w, h ) : new MozzoZone( type, x, y, w, h );
		zone.maskName = jsonZone.optString( "MaskName" );
		return zone;
	}

	/**
	 * The shape relative to the zone, scaled by the ratios and moved by the offset.
	 */
	protected Path getPath( float xRatio, float yRatio, int offX, int offY )
	{
		Path path = new Path();
		path.addOval( offX, offY, offX + maskWidth * xRatio, offY + maskHeight * yRatio, Path.Direction.CW );
		return path;
	}

	/**
	 * Clips the canvas to the shape, or to its outside with invert. A clip has no anti-aliasing
	 * and no colour: smooth and color only serve drawPath.
	 */
	public void setClipping( Canvas canvas, float xRatio, float yRatio, boolean smooth, int color, boolean invert, int offX, int offY )
	{
		if ( invert )
			canvas.clipPath( getPath( xRatio, yRatio, offX, offY ), Region.Op.DIFFERENCE );
		else
			canvas.clipPath( getPath( xRatio, yRatio, offX, offY ) );
	}

	/**
	 * Fills the shape with the colour.
	 */
	public void drawPath( Canvas canvas, float xRatio, float yRatio, boolean smooth, int color, int offX, int offY )
	{
		Paint paint = new Paint();
		paint.setAntiAlias( smooth );
		paint.setColor( color );
		paint.setStyle( Paint.Style.FILL );
		canvas.drawPath( getPath( xRatio, yRatio, offX, offY ), paint );
	}
}
