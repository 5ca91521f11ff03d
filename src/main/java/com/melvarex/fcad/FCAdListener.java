/*
 * Events FCAdView reports to its host: click, ad shown, campaign end.
 */
package com.melvarex.fcad;

public interface FCAdListener 
{
	public void onClick( FCAdEntry a_oEntry );
	public void onSetAd( FCAdEntry a_oEntry );
        public void onEnd();
}
