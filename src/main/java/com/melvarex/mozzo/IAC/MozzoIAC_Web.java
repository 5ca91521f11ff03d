/*
 * Wraps a web page, or a local HTML file or folder from the magazine's content, as an interactive
 * component. The shared base constructor reads the common fields and then calls initSpecific,
 * which reads the URL, the embedded-rules flag and the query keys. activate builds a MozzoWebView
 * inline on the page and loads the URL from constructUrlToInvoque. toFullscreen either opens an
 * email chooser or starts MozzoFullscreenWeb with the same URL.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Web extends         MozzoIAComponent
{
	/**
	 * Runs from inside the base constructor, so these fields must keep no initializers of their
	 * own, or the initializers would overwrite the parsed values once the base constructor
	 * returns.
	 */
	@Override
	protected void initSpecific(JSONObject jsonContent ) throws JSONException 
	{
		JSONObject properties = jsonContent.getJSONObject("Properties");
		
		try {
			// A missing URL becomes an empty string, so the later startsWith and contains checks
			// never meet null.
			url = properties.getString("URL");
		} catch (JSONException e){ url = ""; }
		
		
		try
		{
			hasEmbedRules = properties.getBoolean("EmbedRules") ;
		}catch (JSONException e) { hasEmbedRules = false; }

		// A missing Keys entry leaves keys null, and an empty array leaves it at its default, so
		// no query string is appended in either case.
		try {
			JSONArray jsonKeys = properties.getJSONArray("Keys");
			if (jsonKeys != null && jsonKeys.length() > 0){
				keys = new ArrayList<String>();
				for (int i=0; i < jsonKeys.length() ; i++){
					keys.add(jsonKeys.getString(i));
				}
			}
		} catch (JSONException e){
			keys = null;
		}
	}
	
	@Override
	public void activate( MozzoMagView view, MozzoPage inPage, boolean closeOtherComponent )
	{
		super.activate(view, inPage, closeOtherComponent);
		
		mozzoMagView = view;
		
		
		// The web view keeps a reference to the magazine view, and the rule handler below uses
		// that reference.
		final MozzoWebView webView = new MozzoWebView( view.getContext(), inPage, this, view );
		webView.setWebViewClient(new WebViewClient() {
		         
				// Returning true stops the WebView from loading the URL, and returning false lets
				// it load the link in this same view.
				@Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) 
		        {
					//Method is used for opening links in the same webView
					boolean override = false;
					String jsonRules = "";
					
					//Recuperation des regles a appliquer
					if ( hasEmbedRules && url.startsWith( "mozzorules://" ) )
					{
						override = true;
						jsonRules = url.substring( 13 );
						try
						{
							// If parsing or applying fails, the exception is swallowed and the URL
							// is still reported as handled, so the view never tries to load it.
							ArrayList<MozzoIAC_Rule> rules = MozzoIAC_Rule.getRuleFromJSON(new JSONArray( jsonRules ), pageNum );
							if ( rules == null || rules.size() <= 0 )
								return override;
							Iterator<MozzoIAC_Rule> it =rules.iterator();
							while (it.hasNext()) 
							{
								MozzoIAC_Rule rule = it.next();
								rule.apply( webView.magView );
							}
							
						} catch ( Exception e )
						{
							//Si on n'a pas pu parser le json, c'est qu'on n'a pas de regles embarquees.
						}	
					}
					else
					{
						try{ 
							override = false;
						}catch (Exception e) {
							override = false;
						};
					}
		            return override;
		        }
		    });
		
		// Passing true clears cached disk files as well, so the view loads the content fresh each
		// time it is activated.
		webView.clearCache(true);
		
		webView.loadUrl( constructUrlToInvoque() );
		view.addComponentView(webView, closeOtherComponent);
	}
	
	private String constructUrlToInvoque()
	{
		String sUrlToInvoque = "";
		if (url.startsWith("http://") || url.startsWith("https://")){
			sUrlToInvoque = url;
		} else {
			if (url.endsWith(".zip")){
				File dir = MozzoFileProxy.getDir(mzFile.contentId + "/"+ url.substring(0,url.length()-4));
				sUrlToInvoque = "file://" + dir.getAbsolutePath() + "/index.html";
			} else {
				File file = MozzoFileProxy.getFile( url, mzFile.contentId );
				sUrlToInvoque = "file://" + file.getAbsolutePath();
			}
		}
		
		if ( keys != null && keys.size() > 0  )
		{
			String sParameters = "";
			boolean			bFirst = true;
			// Decides whether the first key starts a query or extends one. With keys [a, b],
			// "p.html" becomes "p.html?a=va&b=vb", and "p.html?x=1" becomes
			// "p.html?x=1&a=va&b=vb".
			if( sUrlToInvoque.contains("?") == false )
				sParameters = "?";
			else
				bFirst = false;
			
			Iterator<String> it = keys.iterator();
		    while (it.hasNext()) 
		    {
		    	String key = it.next();
		    	// A partir de la clé , on checke la valeur avec le TextKeyManager
		    	if( bFirst == false )
		    		sParameters += "&" + key + "=" +  MozzoTextKeyManager.instance.getValueForKey(key);
		    	else
		    		sParameters += key + "=" +  MozzoTextKeyManager.instance.getValueForKey(key);
		    	bFirst = false;
		    }
			
	    	sUrlToInvoque +=sParameters;
		}
		
		return sUrlToInvoque;
	}
	
	private MozzoMagView	mozzoMagView;
	private Context				context;
	
	public String				url;
	public ArrayList<String>	keys;
	public boolean				hasEmbedRules;
	
	public MozzoIAC_Web( Context inContext, JSONObject jsonComponent, MozzoMzFile inMzFile, int inPageNum ) throws JSONException
	{
		super(inContext,jsonComponent, inMzFile, inPageNum);
		context = inContext;
	}
	
	@Override
	public void toFullscreen( MozzoPage inPage, Context inContext, MozzoReaderController controller, MozzoIAC_Button inSender )
	{
		controller.doNotDestroy = true;

		// The weak reference lets the fullscreen screen reach this component without keeping it
		// alive.
		MozzoFullscreenWeb.component = new WeakReference<MozzoIAComponent>(MozzoIAC_Web.this);
		
		//On regarde si on veut un mailTo://
		if ( url.contains("mailto:") )
		{
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("text/plain");
			// The recipient is the URL with "mailto:" removed, so "mailto:x" sends to "x".
			email.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
			
			inContext.startActivity(Intent.createChooser(email, ""));
		}
		else //Sinon on affiche le navigateur
		{
			Intent it = new Intent( inContext, MozzoFullscreenWeb.class );
			it.putExtra("url", constructUrlToInvoque() );
			inContext.startActivity( it );
		}
	}
}
