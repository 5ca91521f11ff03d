package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_HTML5 extends MozzoIAComponent{

	public String zipfile;
	public boolean hasEmbedRules;
	public ArrayList<String> keys;
	/**
	 * Set only after super returns, so it is still null during anything the base constructor runs.
	 */
	private Context context;
	
	public MozzoIAC_HTML5( Context context, JSONObject componentJSON, MozzoMzFile _mzFile, int _pageNum ) throws JSONException {
		super( context, componentJSON, _mzFile, _pageNum );
		this.context = context;
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
		final MozzoWebView web = new MozzoWebView(context, page,this,magView);
		// Strips the last four characters, e.g. "intro.zip" becomes folder "intro"; a name shorter
		// than four characters, such as the "" fallback, throws StringIndexOutOfBoundsException.
		File file = MozzoFileProxy.getDir(mzFile.contentId+"/"+zipfile.substring(0,zipfile.length()-4));
		String sUrl = "file://"+file.getAbsolutePath()+"/index.html";
		if(keys!=null && keys.size()>0){
			//start building parameters
			String sParameters= "";
			boolean first=true;
			// "?" opens the query unless the URL already has one, in which case every pair is
			// joined with "&".
			if(!sUrl.contains("?")){
				sParameters += "?";
			}
			else{
				first=false;
			}
			
			// Keys score and name with stored values 12 and null give "?score=12&name=null", since
			// string concatenation writes null as the text null.
			for(String key : keys)
			{
				if(first){
					sParameters += key+"="+MozzoTextKeyManager.instance.getValueForKey(key);
					first=false;
				}else{
					sParameters += "&" + key+"="+MozzoTextKeyManager.instance.getValueForKey(key);
				}
			}
			//add parameters to url
			sUrl +=sParameters;
		}
		web.setInitialScale(1);
		web.setWebChromeClient(new WebChromeClient() {
		      private static final String TAG = "DebugWebChromeClient";

		      @Override
		      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		        // Returning true marks the console message as handled after it is logged.
		        Log.d(TAG, consoleMessage.lineNumber() + ": " + consoleMessage.message() + " - " + consoleMessage.sourceId());
		        return true;
		      }
		    });
		web.setWebViewClient(new WebViewClient()
			{
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) 
			    {
			        try 
			        {
			            if(hasEmbedRules && url.startsWith("mozzorules://")){
				            String urlTrim=url.substring(13);
				 			JSONArray jsonRules= new JSONArray(urlTrim);
				 			ArrayList<MozzoIAC_Rule> rules = MozzoIAC_Rule.getRuleFromJSON(jsonRules, pageNum);
				 			if ((rules != null )&&(rules.size()>0)){
								for (MozzoIAC_Rule rule : rules) {
									rule.apply(web.magView);
								}
							}
			            }
			            else{
			            	return false;
			            }
			        } 
			        catch (Exception e) {}
			 
			        return true;
			    }
			    @Override
			    public void onReceivedError (WebView  view, int  errorCode, String  description, String  failingUrl){
			    	// The page can't be shown: the component closes and the reader goes on.
			    	web.magView.closeActivated(web, false);
			    }
			}); 
		// Clears the cache including disk files, so each activation reads the package from disk.
		web.clearCache(true);
		web.loadUrl(sUrl);
		magView.addComponentView(web, closeOtherActivated);
	}
	
	@Override
	protected void initSpecific(JSONObject componentJSON) throws JSONException {
		JSONObject properties = componentJSON.getJSONObject("Properties");
		try{
			this.zipfile = properties.getString("Zip");
		}catch(JSONException e){
			this.zipfile = "";
		}
		try{
			this.hasEmbedRules = properties.getBoolean("EmbedRules");
		}catch(JSONException e){
			this.hasEmbedRules = false;
		}
		
		try{
			JSONArray jkeys = properties.getJSONArray("Keys");
			// An empty Keys array leaves keys unassigned, so activate adds no query string.
			if((jkeys!=null)&&(jkeys.length()>0)){
				keys = new ArrayList<String>();
				for(int i=0;i<jkeys.length();i++){
					keys.add(jkeys.getString(i));
				}
			}
			
		}catch(JSONException e){
			this.keys = null;
		}
		
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController readerController, MozzoIAC_Button senderHack) {
		// nothing to do here
	}
}
