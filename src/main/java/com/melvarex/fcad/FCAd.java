/*
 * Runs an ad campaign full screen from the JSON passed in the "ADJSON" extra, shown through an
 * FCAdView that reports back to this activity. The view calls onSetAd for each enabled entry it
 * shows, onClick when the ad is tapped, and onEnd when the campaign is over. onEnd passes a
 * delivery period to the subclass, then starts the subclass's next activity and finishes.
 */
package com.melvarex.fcad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.uikit.FCFullscreenWebAct;

public abstract class FCAd extends Activity implements FCAdListener
{
        /**
         * Called from onEnd before the next activity starts, with the last set entry's deliver
         * dates, or with nulls when no entry was set or it does not deliver during the ad period.
         */
        public abstract void deliverContentInPeriod(String startDate, String endDate);
        //	Attributes
	private FCAdView	m_oAdView;
        /**
         * Last entry passed to onSetAd; it stays null when no enabled entry was shown.
         */
        private FCAdEntry fcAdEntry;
	
	@Override
	public void onCreate( Bundle a_oSavedInstanceState )
	{
		super.onCreate( a_oSavedInstanceState );
		
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().setFormat( PixelFormat.RGBA_8888 );
		
		Bundle oExtras = getIntent().getExtras();
		String sJSON = oExtras.getString( "ADJSON" );
		
		m_oAdView = new FCAdView( this, sJSON, this );
		// With no parsed entry, startCampaign calls onEnd at once, so the activity finishes while
		// still in onCreate.
		m_oAdView.startCampaign();
		
		ViewGroup.LayoutParams oLayoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );	
		m_oAdView.setLayoutParams( oLayoutParams );
		setContentView( m_oAdView );
	
	}
	
	// --------------------------------------------------------
	//	FCAdListener
	//---------------------------------------------------------
	
	public void onClick( FCAdEntry a_oEntry )
	{
		// Opens only when openUrl was "1" and the click URL is non-empty; any other click is
		// ignored.
		if( a_oEntry.m_bOpenURL && a_oEntry.m_sClickURL.length() > 0 )
		{
            Intent oIntent = new Intent( this, FCFullscreenWebAct.class );
			
			Bundle oBundle = new Bundle();
			oBundle.putString( "URL", a_oEntry.m_sClickURL );
			oIntent.putExtras( oBundle );
			
			startActivity( oIntent );
		}
	}
	
	public void onEnd()
	{
		// A web ad is ended both by the campaign thread and by its timer: only the first goes on.
		if (isFinishing())
			return;
            if (fcAdEntry != null && fcAdEntry.deliverContentDuringAdActivationPeriod) {
                deliverContentInPeriod(fcAdEntry.deliverContentStartDate, fcAdEntry.deliverContentEndDate);
            } else {
                deliverContentInPeriod(null, null);
            }
            
		launchNextActivity();
	}
	
	private void launchNextActivity()
	{
		// A null class starts nothing, but this activity still finishes.
		Class<?> oClass = getNextActivityClass();
		if( oClass != null )
		{
			Intent oIntent = new Intent( this, oClass );
			startActivity( oIntent );
			
		}
		
		finish();
		
	}
        
        @Override
        public void onSetAd(FCAdEntry a_oEntry) {
            fcAdEntry = a_oEntry;
            
            // Only when OrientationHandled is not "1": "P" locks portrait, and any other value
            // locks landscape.
            if( !a_oEntry.m_bOrientationHandled )
                {
                        if( a_oEntry.m_sOrientationLocked.equals("P") )
                        {
                                        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                        }
                        else
                        {
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                        }
                }
        }
	
	//	To be overriden in the ad class
	//-----------------------------------------------------------
	
	public abstract Class<?> getNextActivityClass();
    
    
	
	
	
}
