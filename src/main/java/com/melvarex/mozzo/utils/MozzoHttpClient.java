package com.melvarex.mozzo.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends a request on a thread of its own and hands the answer, or the error, to the listener.
 */
public class MozzoHttpClient {

	/**
	 * @param onUiThread true when the listener touches the views: it is then called on the main
	 *            thread; else on the request's thread, which it may block.
	 */
	public static void sendRequest(final HttpUriRequest request, final MozzoResponseListener listener, final boolean onUiThread) {
		new Thread() {
			public void run() {
				HttpResponse response = null;
				try {
					response = new DefaultHttpClient().execute(request);
					// read here, so that the listener never waits on the network
					if (response.getEntity() != null)
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while requesting " + request.getURI(), e);
					response = null;
				}
				final HttpResponse finalResponse = response;
				Runnable callback = new Runnable() {
					public void run() {
						listener.onResponseReceived(finalResponse, finalResponse == null);
					}
				};
				if (onUiThread)
					new Handler(Looper.getMainLooper()).post(callback);
				else
					callback.run();
			}
		}.start();
	}
}
