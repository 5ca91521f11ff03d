package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invisible component with no view and no properties of its own.
 */
public class MozzoIAC_PageFlip extends MozzoIAComponent{
	
	// constructor
	public MozzoIAC_PageFlip( Context context, JSONObject componentJSON, MozzoMzFile _mzFile, int _pageNum ) throws JSONException {
		super( context, componentJSON, _mzFile, _pageNum );
	}
	
	// IAC implementation
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
		// theorically, nothing to do here

	}
	@Override
	protected void initSpecific(JSONObject componentJSON) throws JSONException {
		// theorically, nothing to do here

	}
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController readerController, MozzoIAC_Button senderHack) {
		// theorically, nothing to do here

	}
	
	@Override
	public boolean onTouch(int x, int y, boolean bypassPictoTest){
		// Reports every touch as not handled, so the zone never takes input.
		return false; // this one is invisible, thus not interacting
	}
}
