/*
 * Holds a popup component that reads no settings of its own from JSON. initializeForView adds a
 * mask view when an effect other than "None" is set. activate adds a MozzoZoomPopupView for this
 * component and then sets magView.routeEventsToActivated. toFullscreen does nothing.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoZoomPopupView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Popup extends MozzoIAComponent {

	public MozzoIAC_Popup( Context context, JSONObject componentJSON, MozzoMzFile _mzFile, int _pageNum ) throws JSONException {
		super( context, componentJSON, _mzFile, _pageNum );
	}

	@Override
	protected void initSpecific(JSONObject componentJSON) throws JSONException {
		
	}
	
	@Override
	public void initializeForView(MozzoPage page, MozzoMagView magView, int layer){
		super.initializeForView(page, magView, layer);
		
		// Only the effect decides whether a mask is added; no foreground image is passed to the
		// mask.
		if ( this.effect != null && !this.effect.equals("None") ) {
			MozzoMaskView mask = new MozzoMaskView(context, page, this, magView, null, null);
			magView.addMaskView(mask, page);
		}
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
		super.activate(magView, page, closeOtherActivated);
		
		MozzoZoomPopupView popup = new MozzoZoomPopupView(context, page, this,magView);
		magView.addComponentView(popup, closeOtherActivated);
		// Set only after the popup view has been added to magView.
		magView.routeEventsToActivated = true;
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController readerController, MozzoIAC_Button senderHack) {
	}

}
