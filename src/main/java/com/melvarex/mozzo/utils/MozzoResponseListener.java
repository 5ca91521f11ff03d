package com.melvarex.mozzo.utils;

import org.apache.http.HttpResponse;

public interface MozzoResponseListener {
	/**
	 * The answer to a MozzoHttpClient request. error is true when no answer came (the response is
	 * then null); any HTTP status comes with error false.
	 */
	public void onResponseReceived(HttpResponse response, boolean error);
}
