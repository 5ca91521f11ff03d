package com.melvarex.fcad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.uikit.FCButtonBitmap;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a campaign of parsed entries. Image ads are drawn in onDraw, "webview" ads in a child
 * WebView, and a close button can be shown.
 */
public class FCAdView extends ViewGroup implements HTMLZIPManager.HTMLZIPManagerCallback
{
        /**
         * Must be set to a drawable resource before any ad that shows a close button.
         */
        public static int 	CLOSE_RES_ID 	= -1;	//	User needs to define the ad close resource image
	
	//	Attributes
	private String	m_sAdJSON;
	private FCAdListener m_oListener;
	
	private ArrayList<FCAdEntry> m_oEntries = new ArrayList<FCAdEntry>();
	private FCAdEntry m_oCurrentAd = null;
        
	
	private Thread			m_oAdThread	= null;
	private WebView			m_oWebView	= null;
	private FCButtonBitmap	m_oCloseButton = null;
        /**
         * Makes onDraw load web content only once; an image is drawn on every draw.
         */
        private boolean viewIsAlreadyDrawn;
        private Context context;
	
	
	//	Constructeur
	//---------------------------------
	public FCAdView( Context a_oContext )
	{
		super( a_oContext );	
                context = a_oContext;
	}
	
	public FCAdView( Context a_oContext, String a_sJSON, FCAdListener a_oListener )
	{			
		super( a_oContext );
		
                context = a_oContext;
                
		m_sAdJSON = a_sJSON;
		m_oListener = a_oListener;
		
		// Parsing runs in the constructor. Malformed JSON leaves m_oEntries empty, and
		// startCampaign then ends at once.
		parseJSON();
		
		setOnClickListener( new OnClickListener() 
		{
			public void onClick( View a_oSrc ) 
			{			
				if( a_oSrc == FCAdView.this && m_oCurrentAd != null )
				{
					if( m_oListener != null )
					{
						m_oListener.onClick( m_oCurrentAd );
					}
				}
			}
		});
		
		setWillNotDraw( false );
	}
	
	public void startCampaign()
	{
		// Ends immediately with no entries or no listener. onEnd is sent only when a listener
		// exists.
		if( m_oEntries.size() == 0 | m_oListener == null )
		{
			if( m_oListener != null )
			{
				m_oListener.onEnd();
			}
			return;
		}
		
		// Later calls do nothing while the thread exists, so the campaign runs once per view.
		if(	m_oAdThread == null )
		{
                
		m_oAdThread = new Thread()
		{
			public void run()
			{					
				Iterator<FCAdEntry> i = m_oEntries.iterator();
				
				while( i.hasNext() )
				{
					FCAdEntry oCurrent = i.next();
					
					// Disabled entries are skipped without calling onSetAd.
					if( oCurrent.m_bEnabled )
					{
						 // Set the first ad visible, then later, even if the content of the ad is computed in FCAdView.onDraw, wait until ad m_bAvailable field in order to allow chained activities
                                                m_oListener.onSetAd( oCurrent );
						// onSetAd is called before m_oCurrentAd is set, so the activity can lock
						// orientation before content appears.
						m_oCurrentAd = oCurrent;
                                                
                                                // ZIP content is not loaded here. onDraw unpacks it
                                                // and calls updateAd itself.
                                                if (!m_oCurrentAd.contentIsZIPFile) {
                                                    updateAd();
                                                }
						
						// Prevent manipulation before content loading
						while( !oCurrent.m_bAvailable )
						{
							try
							{
								// Polls every 10 ms until onDraw or the web view marks the content
								// ready. There is no timeout.
								Thread.sleep( 10 );
							}
							catch ( InterruptedException e )
							{
							}
						}
						
						// Autoclose - Sleep for the duration of the ad, else detect manipulation
						if( oCurrent.m_bAutoClose )
						{
							try 
							{
								// Duration is in seconds, with -1 meaning 3 s. A duration of 5
								// sleeps 5000 ms.
								Thread.sleep( ( m_oCurrentAd.m_nDuration == -1 ? 3 : m_oCurrentAd.m_nDuration )* 1000 );
							}
							catch (InterruptedException e)
							{
							}
						}
						else
						{
							// Without auto-close, waits until the close button or the close URL
							// clears m_bAvailable.
							while( oCurrent.m_bAvailable )
							{
								try
								{
									Thread.sleep( 10 );
								}
								catch ( InterruptedException e )
								{
								}
							}
						}
					}
				}
				
				// Sent from this background thread after the last entry.
				m_oListener.onEnd();
			}
		};

		m_oAdThread.setPriority( Thread.MAX_PRIORITY );		
		m_oAdThread.start();
                }
	}
	
	/**
	 * Removes any previous web view and close button, then shows m_oCurrentAd. It is called from
	 * the campaign thread, and for a ZIP ad from onDraw.
	 */
	public void updateAd()
	{ 
                // If web view is visible...
		if( m_oWebView != null )
		{
			removeView( m_oWebView );
			m_oWebView = null;
		}
		
		if( m_oCloseButton != null )
		{
			removeView( m_oCloseButton );
			m_oCloseButton = null;
		}   
          
                // If the ad is an image...
		if( m_oCurrentAd != null && m_oCurrentAd.m_sContentType.equals( "image" ) )
		{
			// postInvalidate is used because this may run off the UI thread.
			postInvalidate(); // Then ensure the call to onDraw(Canvas canvas)
		}
                // If the ad is HTML content...
		else if( m_oCurrentAd != null && m_oCurrentAd.m_sContentType.equals("webview") && m_oWebView == null )
		{
			( (Activity)context ).runOnUiThread( new Runnable() {
				
				public void run()
				{
                                    // A WebView must be created and attached on the UI thread.
                                    // This is why the context must be an Activity.
                                    m_oWebView = new WebView( context );
                                    
					m_oWebView.setWebViewClient(new WebViewClient() {
                                            
                                            // Ensure that the web view is hidden until the html content is completely loaded
                                            public void onPageStarted(WebView view,
                                                    String url,
                                                    Bitmap favicon) 
                                            {
                                                m_oWebView.setVisibility(View.GONE);
                                            }
                                                    
                                            // When the web view is loaded, set the visibility to VISIBLE 
                                            // and set m_bAvailable field to true in order to allow update (ex: ad closing...)
                                            public void onPageFinished(WebView view, String url)
                                            {
                                                m_oWebView.setVisibility(View.VISIBLE);
                                                // Only the current web view may mark the ad
                                                // available. A page that finishes in a removed view
                                                // is ignored.
                                                if (view == m_oWebView) {
                                                    m_oCurrentAd.m_bAvailable = true;
                                                }
                                            }
                                            
                                            // Intercept manipulation on URL in order to close if necessary
                                            public boolean shouldOverrideUrlLoading( WebView view, String url ){                                                                                                     
                                                // Only ads without auto-close intercept the close URL:
                                                // the campaign thread waits for it. Returning true
                                                // keeps the web view from loading it.
                                                if (!m_oCurrentAd.m_bAutoClose) {
                                                    if( url.equals( m_oCurrentAd.m_sCloseUrl ) )
                                                    {
                                                            m_oCurrentAd.m_bAvailable = false;	// Update display
                                                            return true;
                                                    }
                                                }
                                                return false;
                                            }
                                    });
                                    
				    // In portrait the portrait file is used when non-empty. Otherwise the
				    // landscape file is used, even in portrait. The URL stays empty if neither is
				    // set.
				    String urlToLoad ="";
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && m_oCurrentAd.m_sFileURL_Portrait != null && m_oCurrentAd.m_sFileURL_Portrait.length() > 0) 
					{
				        urlToLoad = m_oCurrentAd.m_sFileURL_Portrait;
                                            } 
                                        else if(m_oCurrentAd.m_sFileURL_Landscape != null && m_oCurrentAd.m_sFileURL_Landscape.length() > 0)
                                        {
                                            urlToLoad = m_oCurrentAd.m_sFileURL_Landscape;
                                        }
					
					m_oWebView.getSettings().setJavaScriptEnabled( true );
					m_oWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
					m_oWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
					m_oWebView.getSettings().setLoadWithOverviewMode(true);
					m_oWebView.getSettings().setUseWideViewPort(true);
					m_oWebView.getSettings().setBuiltInZoomControls(true);
				
                                        
                                        // ZIP ads load the unpacked index.html from local storage
                                        // instead of a remote URL.
                                        if (m_oCurrentAd.contentIsZIPFile)
                                        m_oWebView.loadUrl("file:///" + m_oCurrentAd.decompressedHtmlFile.getAbsolutePath());
                                        else {
                                            m_oWebView.loadUrl(urlToLoad);
                                        }
                                        
					addView( m_oWebView );
					
				}
			});
		}
                
                
                // Default behavior for the cross displayed on the view
                // in order to get the possibility to close view 
                // when content is a webview and autoClose equals 0
		if( !m_oCurrentAd.m_bAutoClose && 
                    ( m_oCurrentAd.m_sCloseUrl != null ) ) 
		{
			// post queues this after the web view's runnable, so the button is added later and
			// sits above it. It appears only for ads without auto-close that have a close URL.
			post( new Runnable() 
			{
				public void run() 
				{
					m_oCloseButton = new FCButtonBitmap( getContext(), CLOSE_RES_ID );
					m_oCloseButton.setOnClickListener( new OnClickListener()
					{
						public void onClick( View a_oView )
						{
							// Clearing m_bAvailable ends the campaign thread's wait for this ad.
							m_oCurrentAd.m_bAvailable = false;							
						}
					});
					
					addView( m_oCloseButton );
				}
			});
		}
	}
	
        @Override
	public void onDraw( Canvas a_oCanvas )
	{
        // Once web content is loaded, later draws skip this whole block.
        if (!viewIsAlreadyDrawn) { 
            boolean bHardwareAcc = MozzoHardwareAcc.isHardwareAccelerated( this );
		
		if( m_oCurrentAd != null )
		{
			String sURL = null;
						
			// Same orientation choice as in updateAd.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && m_oCurrentAd.m_sFileURL_Portrait != null && m_oCurrentAd.m_sFileURL_Portrait.length() > 0) 
			{
		        sURL = m_oCurrentAd.m_sFileURL_Portrait;
	        }
			else if(m_oCurrentAd.m_sFileURL_Landscape != null && m_oCurrentAd.m_sFileURL_Landscape.length() > 0)
			{
		        sURL = m_oCurrentAd.m_sFileURL_Landscape;
	        }
			
                        
                        
			if( m_oCurrentAd.m_sContentType.equals( "image" ) )
			{
				if( sURL != null )
				{
					MozzoBitmap oBack = FCBitmapManager.g_oInstance.getBitmapFromURL( sURL );
					if( oBack != null )
					{
						FCBitmapDrawing.drawRectKeepRatio( a_oCanvas, oBack, new Rect( 0, 0, getWidth(), getHeight() ), true, bHardwareAcc, null );
						// Set only after a successful draw. A null bitmap leaves the campaign
						// thread waiting.
						m_oCurrentAd.m_bAvailable = true; // When the image is available in bitmap manager, allows update (ex: ad closing...)
					}
				}
                                
                                
                           
			}
			else if( TextUtils.equals( m_oCurrentAd.m_sContentType, "webview" ) ) 
			{
                            if( m_oCurrentAd.contentIsZIPFile )
                            {
                                // The archive is picked for the current orientation.
                                HTMLZIPManager htmlZIPManager = new HTMLZIPManager( getContext(), sURL, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT );
                                
                                // Order matters: the date check also stores the new date, so it
                                // runs first, also for an archive not yet downloaded. The cached
                                // copy is reused only when present and unchanged. Otherwise it is
                                // downloaded again, and onHTMLInterstitialDecompressed follows.
                                if( !hasZipFileModificationDateChanged() && htmlZIPManager.checkIfZipFileIsOnDevice() ) {
                                    m_oCurrentAd.decompressedHtmlFile = new File( htmlZIPManager.getDecompressedHTMLFilePath(), "index.html" );
                                    showInterstitialForTimeIntervalAndClose();
                                }
                                else {
                                    htmlZIPManager.setHTMLZIPManagerCallback( this );
                                    htmlZIPManager.execute();
                                }
                            }
                            else {
                                // Simply call showInterstitialForTimeIntervalAndClose() when content does not come from a ZIP File but a remote URL
                                showInterstitialForTimeIntervalAndClose(); 
                            }
                        }
                          
            viewIsAlreadyDrawn = !m_oCurrentAd.m_sContentType.equals( "image" );
		}	
           }
	}
        
        /**
         * Compares the entry's modification date for the current orientation with the one saved in
         * "FcAdPreferences", and saves the new value when they differ. A first run with a
         * non-empty date counts as changed.
         */
        private boolean hasZipFileModificationDateChanged() {
            boolean hasChangedModificationDateOfZipFile = false;
            SharedPreferences adPreferences = context.getSharedPreferences("FcAdPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor adPreferencesEditor = adPreferences.edit(); 
             
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                String portraitZipFileModificationDate = adPreferences.getString("Portrait_File_Modification_Date", "");
                if (!TextUtils.equals(m_oCurrentAd.portraitFileModificationDate, portraitZipFileModificationDate)) {
                    hasChangedModificationDateOfZipFile = true;
                    adPreferencesEditor.putString("Portrait_File_Modification_Date", m_oCurrentAd.portraitFileModificationDate);
                    // commit writes synchronously on the calling thread.
                    adPreferencesEditor.commit();
                }
            }
            else {
                String landscapeZipFileModidicationDate = adPreferences.getString("Landscape_File_Modification_Date","");
                if (!TextUtils.equals(m_oCurrentAd.landscapeFileModificationDate, landscapeZipFileModidicationDate)) {
                    hasChangedModificationDateOfZipFile = true;
                    adPreferencesEditor.putString("Landscape_File_Modification_Date", m_oCurrentAd.landscapeFileModificationDate);
                    adPreferencesEditor.commit();
                }
            }
            return hasChangedModificationDateOfZipFile;
        }
        
        // This method is called once the HTML content
        // has been successfully decompressed in a given directory
        @Override
        public void onHTMLInterstitialDecompressed(File indexFile) {
            // The file is read by updateAd when it builds the web view.
            m_oCurrentAd.decompressedHtmlFile = indexFile;
            showInterstitialForTimeIntervalAndClose();
        }
        
        /**
         * Shows a ZIP ad's content (the campaign thread shows a remote page), then, for an ad that
         * closes itself, calls onEnd after the duration: -1 gives 3000 ms, 10 gives 10000 ms. An ad
         * without auto-close waits for its close button or close URL. new Handler() binds to the
         * calling thread's looper, so this must run on a looper thread such as the UI thread.
         */
        private void showInterstitialForTimeIntervalAndClose() {
            // First, load the HTML content in a web view
            if (m_oCurrentAd.contentIsZIPFile)
                updateAd();
            
            // Then, for an ad that closes itself, wait until the duration period is ended to call
            // the method that closes the ad
            if (m_oCurrentAd.m_bAutoClose) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_oListener.onEnd();
                    }
                }, ((m_oCurrentAd.m_nDuration == -1) ? 3 : m_oCurrentAd.m_nDuration) * 1000 );
            }
        }
        
        /**
         * Builds one entry from the "campaign" and "media" objects. Any missing required key drops
         * the whole entry, leaving m_oEntries empty.
         */
        private void parseJSON()
        {
            // Strips every tab, including tabs inside string values.
            m_sAdJSON = m_sAdJSON.replaceAll("\t", "");
            Log.d( "JSON", m_sAdJSON );

            try
            {
                //	Récupération principale
                JSONObject oRoot = new JSONObject( m_sAdJSON );
                JSONObject oCampaign = oRoot.getJSONObject( "campaign" );
                JSONObject oMedia = oRoot.getJSONObject( "media" );


                //	Parsing
                FCAdEntry oAdEntry = new FCAdEntry();

                oAdEntry.m_sStartDate = oCampaign.getString( "startDate" );
                oAdEntry.m_sEndDate = oCampaign.getString( "endDate" );

                oAdEntry.m_bEnabled = oMedia.getString( "enable" ).equals( "1" );
                oAdEntry.m_bOrientationHandled = oMedia.getString( "OrientationHandled" ).equals( "1" );
                oAdEntry.m_sOrientationLocked = oMedia.getString( "OrientationLocked" );
                oAdEntry.m_sContentIsAnURL = oMedia.getString( "contentIsAnURL" );

                // "contentIsAZip" is optional. When absent, contentIsZIPFile stays false.
                try {
                    oAdEntry.contentIsZIPFile = TextUtils.equals(oMedia.getString("contentIsAZip"), "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                oAdEntry.deliverContentDuringAdActivationPeriod = TextUtils.equals(oCampaign.getString("deliverContent"),"1");
                oAdEntry.deliverContentStartDate = oCampaign.getString("deliverStartDate");
                oAdEntry.deliverContentEndDate = oCampaign.getString("deliverEndDate");
                oAdEntry.m_sFileURL_Portrait = oMedia.getString( "FileURL-Portrait" );
                oAdEntry.portraitFileModificationDate = oMedia.getString("ModificationDate-Portrait");
                oAdEntry.m_sFileURL_Landscape = oMedia.getString( "FileURL-Landscape" );
                oAdEntry.landscapeFileModificationDate = oMedia.getString("ModificationDate-Landscape");

                // An absent autoClose means the ad closes itself after Duration.
                if( oMedia.has( "autoClose" ) )
                {
                        oAdEntry.m_bAutoClose = oMedia.getString( "autoClose" ).equals("1");
                }
                else
                {
                        oAdEntry.m_bAutoClose = true;
                }

                // An empty closeUrl is stored as null, so no close button is added.
                if( oMedia.has( "closeUrl" ) && oMedia.getString( "closeUrl" ).length() > 0 )
                {
                        oAdEntry.m_sCloseUrl = oMedia.getString( "closeUrl" );
                }
                else
                {
                        oAdEntry.m_sCloseUrl = null;
                }

                if( oMedia.has( "openUrl" ) )
                {
                        oAdEntry.m_bOpenURL = oMedia.getString( "openUrl" ).equals("1");
                }
                else
                {
                        oAdEntry.m_bOpenURL = false;
                }

                // Seconds. -1 falls back to 3 s where it is used.
                oAdEntry.m_nDuration = oMedia.getInt( "Duration" );
                oAdEntry.m_sClickURL = oMedia.getString( "clickURL" );
                oAdEntry.m_sContentType = oMedia.getString( "Type" );

                m_oEntries.add( oAdEntry );
            }
            catch (  JSONException e )
            {			
                e.printStackTrace();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }	
	
	//	Events
	protected void onLayout( boolean a_bChanged, int a_nLeft, int a_nTop, int a_nRight, int a_nBottom )
	{
		if( m_oWebView != null )
		{
			// The web view fills this view exactly.
			m_oWebView.measure( MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY) );	
			m_oWebView.layout( 0, 0, getWidth(), getHeight() );
		}
		
		if( m_oCloseButton != null )
		{
			// Fixed 32×32 px button, 16 px in from the top and right edges. At width 720 it spans
			// x 672–704, y 16–48.
			m_oCloseButton.measure( MeasureSpec.makeMeasureSpec(32, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(32, MeasureSpec.EXACTLY) );
			m_oCloseButton.layout( getWidth() - 48, 16, getWidth() - 16, 48 );	
		}
	}
	
}
