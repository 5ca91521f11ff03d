/*
 * Sends a GET built from APP_PARAMETERS_URL followed by APP_ID and reports one outcome per
 * request: the body on a 200 response, otherwise the error callback.
 * setAppParametersLoaderCallback must be called before execute(), because the listener calls the
 * callback without checking it for null.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the app parameters document of GenericConsts.APP_ID (which interstitial system to show,
 * with its ids) and hands its body to the callback, off the UI thread.
 */
public class AppParametersLoader {

	public interface AppParametersLoaderCallback {
		public void onAppParametersLoaded(String appParameters);

		public void onAppParametersError();
	}

	private AppParametersLoaderCallback callback;

	/**
	 * The context is not kept.
	 */
	public AppParametersLoader(Context context) {
	}

	public void setAppParametersLoaderCallback(AppParametersLoaderCallback callback) {
		this.callback = callback;
	}

	public void execute() {
		MozzoHttpClient.sendRequest(new HttpGet(GenericConsts.APP_PARAMETERS_URL + GenericConsts.APP_ID), new MozzoResponseListener() {
			@Override
			public void onResponseReceived(HttpResponse response, boolean error) {
				String appParameters = null;
				try {
					// A transport error, a status other than 200, or a failure while reading the
					// body all leave appParameters null, which ends in onAppParametersError.
					if (!error && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						appParameters = EntityUtils.toString(response.getEntity());
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while reading the app parameters", e);
				}
				if (appParameters != null)
					callback.onAppParametersLoaded(appParameters);
				else
					callback.onAppParametersError();
			}
		}, false);
	}
}
