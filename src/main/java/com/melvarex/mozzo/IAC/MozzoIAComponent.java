/*
 * Base for every interactive page component. The JSON constructor fills the shared fields in
 * initFromJSON, then hands the same object to the subclass's initSpecific. It parses the zone, an
 * optional pictogram, the colours, the autostart flags and the flip settings, and most missing
 * keys fall back to defaults. At runtime, activate decides whether the pictogram is hidden, and
 * onTouch hit-tests the zone and the pictogram using page coordinates.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.zones.MozzoZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MozzoIAComponent 
{    
	protected abstract void initSpecific( JSONObject jsonComponent ) throws JSONException;
	
	/**
	 * Every optional key sits in its own try block, so one missing key resets only its own fields
	 * and never aborts the rest of the parse.
	 */
	private void initFromJSON( JSONObject jsonComponent ) throws JSONException
	{
		JSONObject 			inZone 		= jsonComponent.getJSONObject("MainZone");
				
			
		name = jsonComponent.getString("Name");
		
		try{
			// If the zone fails to parse, the error is only logged and zone stays null, which
			// makes onTouch report no hit.
			zone = MozzoZone.instanciate( inZone );
		}catch( JSONException e ){
			Log.e("MOZZOJSON", "JSONException caught while initializing mainZone component of an interactivity", e);
		}
		
		//Get le picto si il y en a un.
		try 
		{
			// All picto keys are required together. If any one is missing, there is no picto and
			// activateWithPicto is false.
			String pictoName =			jsonComponent.getString( "PictoName" );
			int pictoX = Integer.parseInt( jsonComponent.getString( "PictoX" ) );
			int pictoY = Integer.parseInt( jsonComponent.getString( "PictoY" ) );
			int pictoW = Integer.parseInt( jsonComponent.getString( "PictoW" ) );
			int pictoH =  Integer.parseInt( jsonComponent.getString( "PictoH" ) );
			
			float pictoAngle = Float.parseFloat( jsonComponent.getString( "PictoAngle" ) );
			
			boolean mirrorX	  =				jsonComponent.getBoolean( "PictoMirrorX" );
			boolean mirrorY	  =				jsonComponent.getBoolean( "PictoMirrorY" );
			
			String  pictoEffect  =			jsonComponent.getString( "PictoEffect" );
			
			this.picto = new MozzoIAC_Pictogram( mzFile, pictoName, pictoX, pictoY, pictoW, pictoH, mirrorX, mirrorY, pictoAngle, pictoEffect );
			
			activateWithPicto = true;
		} 
		catch (JSONException e)
		{
			//Pas de picto dans le composant.
			picto = null;
			activateWithPicto = false;
		}
		
		try
		{
			this.effect = jsonComponent.getString( "Effect" );
			
		} catch (JSONException e) 
		{
			this.effect = null;
		}
		
		try {
			// A missing Opaque key means fully opaque (100 percent).
			this.opacity = Integer.parseInt( jsonComponent.getString("Opaque") );
		} catch (JSONException e) {
			e.printStackTrace();
			this.opacity = 100;
		}
		
		try {
			JSONObject colorJSON = jsonComponent.getJSONObject("BackgroundColor");
			
			int R = Integer.parseInt( colorJSON.getString("R") ), 
				G = Integer.parseInt( colorJSON.getString("G") ), 
				B = Integer.parseInt( colorJSON.getString("B") );
			
			// Opacity is a percentage scaled to an alpha byte. For example, 100 gives 255 (0xFF),
			// and 50 gives 12750/100 = 127 (0x7F), which is placed above the RGB bytes. A missing
			// colour falls back to opaque black.
			backColor = ( (((opacity*255)/100)<<24) & 0xFF000000 ) | ( (R<<16) & 0x00FF0000 ) | ( (G<<8) & 0x0000FF00 ) | (B & 0x000000FF);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			backColor = 0xFF000000;
		}
		
		try {
			this.autostart		=	jsonComponent.getString("AutoStart").equals("true");
		} catch (JSONException e) {
			this.autostart = false;
		}
		
		try {
			// Catches Exception, so both a missing key and a non-numeric delay give 0.
			this.autostartDelay	=	Integer.parseInt(jsonComponent.getString("AutoStartDelay"));
		} catch (Exception e) {
			this.autostartDelay = 0;
		}
		
		try {
			this.permanent		=	jsonComponent.getString("Permanent").equals("true");
		} catch (JSONException e) {
			this.permanent = false;
		}
		
		try
		{
			this.foregroundImage = jsonComponent.getString( "ForegroundImage" );
		} catch( JSONException e ) 
		{
			this.foregroundImage = null;
		}
		
		try{
			eventsDisabled = jsonComponent.getString("DisableEvents").equals("true");
		} catch (JSONException e) {
			eventsDisabled = false;
		}
		
		//Flip Cube...
		try
		{
			// The three values are read as a group. If any one is missing, all three are reset to
			// 0, including those already read.
			flipAnimType = jsonComponent.getInt( "FlipAnimType" );
			flipAnimDirection = jsonComponent.getInt( "FlipAnimDirection" );
			flipAnimSpeed = jsonComponent.getInt( "FlipAnimSpeed" );
		} catch ( JSONException e ) {
			flipAnimType = 0;
			flipAnimDirection = 0;
			flipAnimSpeed = 0;
		}

		try
		{
			this.hideInReader = jsonComponent.getBoolean( "HideInReader" );
		} catch ( JSONException e ) {
			this.hideInReader = false;
		}

		try
		{
			this.reverseEffect = jsonComponent.getBoolean("ReverseEffect") ;
		}catch (JSONException e) { this.reverseEffect = false; }

	}
	
	public void initializeForView( MozzoPage inPage, MozzoMagView inView, int inLayer )
	{
		this.layer = inLayer;
	}
	
	/**
	 * A fullscreen button returns before the picto check. Picto x and y are its centre, which is
	 * why the half-widths are subtracted and added. For example, a picto at x=100 with width 40
	 * spans 80..120 and overlaps a zone spanning 110..160, so hidePicto is set. It is never reset
	 * here.
	 */
	public void activate( MozzoMagView view, MozzoPage inPage, boolean closeOtherComponent )
	{
		if(MozzoIAC_Button.class.isInstance(this) &&
		   ((MozzoIAC_Button)this).fullscreen) return ;
		   
		//On regarde s'il faut cacher le picto.
		if(picto != null && zone != null && zone.maskType.equals("rectangle") && 
			( picto.x - (picto.width>>1) ) < ( zone.xInPage + zone.maskWidth ) && 
			( picto.y - (picto.height>>1) ) < ( zone.yInPage + zone.maskHeight ) &&
			( picto.x + (picto.width>>1) ) > zone.xInPage &&
			( picto.y + (picto.height>>1) ) > zone.yInPage )
		{
			//Le picto chevauche la zone rectangulaire du composant : on le cache.
			hidePicto = true;
		}
	}
	

	/**
	 * The bounds use strict comparisons, so a touch exactly on an edge is a miss. When the
	 * component activates via its picto, a zone hit counts only if clickedOnForeground is true.
	 * Non-rectangular masks also need maskRegion to contain the point. touchPicto tells the caller
	 * which part was hit.
	 */
	public boolean onTouch( int x , int y, boolean clickedOnForeground )
	{
		boolean bResult = false;
		touchPicto = false; //Reinit value.
		
		if ( zone != null )
		{		
			if ( ( activateWithPicto == false || clickedOnForeground ) &&
					x > zone.xInPage && x < (zone.xInPage + zone.maskWidth) &&
					y > zone.yInPage && y < (zone.yInPage + zone.maskHeight) )
			{
				//On a clique sur le composant.
				if( zone.maskType.equals("rectangle") || zone.maskRegion.contains(x, y) )
					bResult = true;
			}

			//Si un picto est redefinit pour le composant
			if ( picto != null && 
					x > picto.x-(picto.width>>1) && x < picto.x+(picto.width>>1) &&
					y > picto.y-(picto.height>>1) && y < picto.y+(picto.height>>1) )
			{
				//On a clique sur le picto.
				touchPicto = true;
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	public abstract void toFullscreen( MozzoPage inPage, Context context, MozzoReaderController controllers, MozzoIAC_Button inMozzoIAC_Button );

	public MozzoIAC_Pictogram picto = null;
	public boolean				eventsDisabled = false;
	public int	 				opacity;

	public MozzoZone	zone;
	public boolean		autostart;
	public int			backColor;
	public boolean		permanent;
	public String		effect;
	public boolean reverseEffect;
	public String 		foregroundImage;
	public String		name;
	public boolean		activateWithPicto;
	public boolean		touchPicto;
	public boolean		hidePicto = false;

	public boolean		hideInReader;
	
	/**
	 * Stays -1 until initializeForView assigns a layer.
	 */
	public int 			layer = -1;
	public int			pageNum;
	
	public int 			autostartDelay;
	
	public int			flipAnimType = 0;
	public int			flipAnimDirection = 0;
	public int			flipAnimSpeed = 0;
	
	protected MozzoMzFile			mzFile;
	public Context 				context;


	public MozzoIAComponent(Context ctx, MozzoMzFile inMzFile)
	{
		picto = null;
		activateWithPicto = false;
		touchPicto = false;
		this.mzFile = inMzFile;
		this.context = ctx;
	}
	
	public MozzoIAComponent( Context ctx, JSONObject jsonComponent, MozzoMzFile inMzFile, int inNumPage  ) throws JSONException
	{
		picto = null;
		activateWithPicto = false;
		touchPicto = false;
		this.pageNum = inNumPage;
		this.mzFile = inMzFile;
		this.context = ctx;
		
		// mzFile and pageNum are assigned before this call because picto creation and subclass
		// parsing use them.
		initFromJSON( jsonComponent );
		initSpecific( jsonComponent );
	}

}
