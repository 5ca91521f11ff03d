/*
 * Callbacks from FCAdGetter: the downloaded ad JSON, or a failure.
 */
package com.melvarex.fcad;

public interface FCAdGetterListener 
{
	public void onJSONReceived( String a_sJSON );
	public void onError();
}
