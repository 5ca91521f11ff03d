/*
 * Shows a text component as HTML: initSpecific keeps the Properties.Body string, and activate
 * loads it into a new MozzoWebView at 100% initial scale and adds that view to the magazine view.
 * Fullscreen requests do nothing for this type.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Text extends MozzoIAComponent
{
	public String body;
	
	public MozzoIAC_Text(Context context, JSONObject jsComponent, MozzoMzFile f, int page) throws JSONException {
		super(context, jsComponent, f, page);
	}
	
	@Override
	protected void initSpecific(JSONObject jsContent) throws JSONException
	{
		JSONObject jsProperties = jsContent.getJSONObject("Properties");
		body = jsProperties.getString("Body");
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean cacherAutre)
	{
		super.activate(magView, page, cacherAutre);
		MozzoWebView web = new MozzoWebView(context, page, this,magView);
		web.setInitialScale(100);
		// With a null base URL, relative links and image paths in the body have no file folder to
		// resolve against.
		web.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
		magView.addComponentView(web, cacherAutre);
	}
	
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
	}

}
