/*
 * Holds a panorama component: initSpecific stores the "Image" entry in picture360. activate runs
 * the base activation and adds a MozzoPanoramaView for this component to magView, passing
 * closeOtherActivated through. toFullscreen does nothing.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoPanoramaView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Panorama extends MozzoIAComponent {
	
	public String picture360;

	public MozzoIAC_Panorama( Context context, JSONObject componentJSON, MozzoMzFile _mzFile, int _pageNum ) throws JSONException {
		super( context, componentJSON, _mzFile, _pageNum );
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
		super.activate(magView, page, closeOtherActivated);
		MozzoPanoramaView panorama = new MozzoPanoramaView(context, page,this,magView);
		magView.addComponentView(panorama, closeOtherActivated);
	}

	@Override
	protected void initSpecific(JSONObject componentJSON) throws JSONException {
		JSONObject properties = componentJSON.getJSONObject("Properties");
		// Unlike most component settings, Image has no fallback: a missing entry throws
		// JSONException out of initSpecific.
		this.picture360 = properties.getString("Image");
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController readerController, MozzoIAC_Button senderHack) {
		
	}

}
