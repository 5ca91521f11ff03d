/*
 * Holds a page-navigation zone: activate runs the base activation and then moves magView to
 * destPage, a zero-based index, with or without the flip animation. It can be built from component
 * JSON, where "Page" is one-based, or directly from a rectangle and a mask image name.
 * initializeForView adds a mask view when an effect or a foreground image is set.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.graphics.Color;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.zones.MozzoZoneRectangle;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_GoToPage extends MozzoIAComponent{

	public int destPage;			// start at 0
	public boolean noFlipAnim;
	
	
	//destPage start at 0
	public MozzoIAC_GoToPage( Context context, JSONObject componentJSON, MozzoMzFile _mzFile, int _pageNum ) throws JSONException {
		super( context, componentJSON, _mzFile, _pageNum );
	}
	
	/**
	 * Builds the component without JSON by setting every base field here; noFlipAnim keeps its
	 * default false.
	 */
	public MozzoIAC_GoToPage(Context context, int destPage, String maskName, int x, int y, int w, int h, MozzoMzFile _mzFile){
		super(context, _mzFile);
		this.name = "";
		// The touch zone is the rectangle at x, y with size w by h.
		this.zone = new MozzoZoneRectangle( x, y, w, h );
		this.picto = null;
		this.activateWithPicto = false;
		this.effect = null;
		this.opacity = 100;
		this.backColor = Color.BLACK;
		this.autostart = false;
		this.permanent = false;
		// This is the image that initializeForView hands to the mask view, so a non-null maskName
		// always yields a mask.
		this.foregroundImage = maskName;
		this.eventsDisabled = false;
		this.flipAnimType = 0;
		this.flipAnimDirection = 0;
		this.flipAnimSpeed = 0;
		this.destPage = destPage;
	}

	@Override
	public void initializeForView(MozzoPage page, MozzoMagView magView, int layer){
		super.initializeForView(page, magView, layer);
		
		// An effect other than "None" or any foreground image is enough to add the mask.
		if ( (this.effect != null && !this.effect.equals("None") ) || this.foregroundImage != null) {
			MozzoMaskView mask = new MozzoMaskView(context, page, this, magView, this.foregroundImage, null);
			magView.addMaskView(mask, page);
		}
	}
	
	@Override
	protected void initSpecific(JSONObject componentJSON) throws JSONException {
		JSONObject properties = componentJSON.getJSONObject("Properties");
		try{
			// Converts the one-based "Page" text to a zero-based index, e.g. "5" becomes 4; any
			// read or parse failure sets 1.
			this.destPage = Integer.parseInt(properties.getString("Page"))-1;
		}catch(Exception e){
			destPage = 1;
		}
		try{
			noFlipAnim = properties.getBoolean("NoFlipAnim");
		}catch(JSONException e){
			noFlipAnim = false;
		}
		// JSON-built instances are always permanent, whereas the direct constructor sets false.
		this.permanent = true;
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated){
		super.activate(magView, page, closeOtherActivated);
		
		magView.goToPage(destPage, noFlipAnim);
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController readerController, MozzoIAC_Button senderHack) {
		// nothing to do here
		
	}
	
}
