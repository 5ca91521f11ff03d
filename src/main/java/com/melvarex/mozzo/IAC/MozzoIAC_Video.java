/*
 * Plays a video component from a platform named in its JSON. Kewego and Explicit links use
 * MozzoRealVideoView; other platforms use MozzoVideoView inline on activate, or open a fullscreen
 * activity through toFullscreen. For Kewego, getKewegoStreamURL turns the link's signature into a
 * stream URL with one API call, fetching an app token first when none is held. Both calls run
 * through HttpOperation, an AsyncTask that writes its outcome into the shared httpResponse and
 * exception fields. The caller blocks on get() and reads those fields only after it returns.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Video extends MozzoIAComponent
{
	/**
	 * Written by HttpOperation on its background thread: the response body on HTTP 200, or "error"
	 * when the request throws.
	 */
	private String httpResponse;
	private Exception exception;
	
	public boolean loop;
	public boolean controlBar;
	public String plateforme;
	public String link;
	public String brightCoveId;
	public String brightCoveKey;
	/**
	 * Null or "" means no token yet. getKewegoAppToken sets "" before its request, so a failed
	 * fetch is tried again on the next stream lookup.
	 */
	private String kewegoAppToken = null;
	
	private Context context;

	public MozzoIAC_Video(Context context, JSONObject jsContent, MozzoMzFile f, int page) throws JSONException
	{
		super(context, jsContent, f, page);
		this.context = context;
	}
	
	/**
	 * 
	 * @return 	the video stream URL returned by the Kewego API
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	public String getKewegoStreamURL() throws JSONException, ClientProtocolException, IOException
	{
			// The signature is the last path segment without its extension: ".../abc123.mp4" gives
			// "abc123". A dot at position 0 is not cut.
			String sSig = link.substring(link.lastIndexOf("/") + 1);
			int nExtension = sSig.indexOf(".");
			if (nExtension > 0)
				sSig = sSig.substring(0, nExtension);
			
			if(kewegoAppToken==null) getKewegoAppToken();
			else if(kewegoAppToken.equals("")) getKewegoAppToken();
			
			String sApiCallURL = "http://api.kewego.com/iphone/getStreamURL/?format=iphone&APIFormat=json&appToken=" + kewegoAppToken + "&sig=" + sSig;
			
			// A non-200 reply leaves httpResponse untouched, so after this reset it stays "" and
			// parsing it below throws JSONException.
			httpResponse = "";
			exception = null;
			HttpOperation httpOperation = new HttpOperation();
			httpOperation.execute(sApiCallURL);
			try {
				// get() blocks the calling thread until doInBackground finishes; its own
				// exceptions are only printed, and the shared fields report the outcome.
				httpOperation.get();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// doInBackground marks a failed request with "error" and keeps the exception
			if (TextUtils.equals(httpResponse, "error")) {
				// The original exception is logged, and a new exception of the same type without a
				// message is thrown.
				if (exception instanceof ClientProtocolException) {
					Log.e("MOZZO", "ClientProtocolException caught while getting kewego video url", exception);
					throw new ClientProtocolException();
				}
				if (exception instanceof IOException) {
					Log.e("MOZZO", "IOException caught while getting kewego video url", exception);
					throw new IOException();
				}
			}
			
			try {
				JSONObject jsFullResponse = null;
				Log.d("HTTP RESPONSE", httpResponse);
				// Expects {"kewego_response":{"message":{"videoStream":...}}}; any missing level
				// throws JSONException, which is logged and rethrown.
				jsFullResponse = new JSONObject(httpResponse).getJSONObject("kewego_response");
				JSONObject jsKewego = jsFullResponse.getJSONObject("message");
				return jsKewego.getString("videoStream");
			}
			catch (JSONException e)
			{
				Log.e("MOZZO", "JSONException caught while getting kewego video url", e);
				throw e;
			}
	}
	
	/**
	 * This method is called by getKewegoStreamURL() and stores the app token
	 * returned by the Kewego API in kewegoAppToken.
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	private void getKewegoAppToken() throws ClientProtocolException, IOException, JSONException
	{
		String sApiCallURL = "http://api.kewego.com/app/getToken/?appKey=" + MozzoConsts.kewegoKey + "&APIFormat=json";
		
		kewegoAppToken = "";
		
		HttpOperation httpOperation = new HttpOperation();
		httpOperation.execute(sApiCallURL);
		try {
			httpOperation.get();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// doInBackground marks a failed request with "error" and keeps the exception
		if (TextUtils.equals(httpResponse, "error")) {
			if (exception instanceof ClientProtocolException) {
				throw new ClientProtocolException();
			}
			if (exception instanceof IOException) {
				throw new IOException();
			}
		}
			
		try
		{
			JSONObject jsFullResponse = null;
			// The response uses the same envelope as the stream call, with the token under
			// message.appToken.
			jsFullResponse = new JSONObject(httpResponse).getJSONObject("kewego_response");
			JSONObject jsKewego = jsFullResponse.getJSONObject("message");
			kewegoAppToken = jsKewego.getString("appToken");
			return;
		}
		catch (JSONException e)
		{
			Log.e("MOZZO", "JSONException caught while getting kewego app token", e);
			throw e;
		}
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean cacherAutre)
	{
		super.activate(magView, page, cacherAutre);
		// Kewego and Explicit get a view through getInstance; every other platform gets a new
		// MozzoVideoView.
		if (plateforme.equals("Kewego") || plateforme.equals("Explicit"))
		{
			MozzoRealVideoView videoView = MozzoRealVideoView.getInstance(magView.getContext(), page, this, magView);
			magView.addComponentView(videoView, cacherAutre);
		}
		else
		{
			MozzoVideoView videoView = new MozzoVideoView(magView.getContext(), page, this, magView);
			magView.addComponentView(videoView, cacherAutre);
		}
	}
	
	/**
	 * Extracts the YouTube video id from the link
	 */
	public String getYouTubeTagFromLink()
	{
		if (link.startsWith("http"))
		{
			int nStart = link.indexOf("v=") + 2;
			int nStop = link.indexOf("&", nStart);
			if (nStop == -1)
				nStop = link.length();
			return link.substring(nStart, nStop);
		}
		return link;
	}

	/**
	 * Fetches a URL and stores the response body in httpResponse
	 */
	class HttpOperation extends AsyncTask<String, Void, Void>{
		
		 protected void onPreExecute()
		 {
			 super.onPreExecute();
		 }

		@Override
		protected Void doInBackground(String... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
		        HttpGet httpGet = new HttpGet(params[0]);
		        HttpResponse response = httpClient.execute(httpGet);
		        StatusLine statusLine = response.getStatusLine();
		        int statusCode = statusLine.getStatusCode();
		        // Only a 200 status stores a body; other statuses leave httpResponse and exception
		        // unchanged.
		        if (statusCode == HttpStatus.SC_OK)
		        {
		          HttpEntity httpEntity = response.getEntity();
		          InputStream contentStream = httpEntity.getContent();
		          BufferedReader buffReader = new BufferedReader(new InputStreamReader(contentStream));
		          StringBuilder sbuilder = new StringBuilder();
		          String sLine;
		          while ((sLine = buffReader.readLine()) != null)
		            sbuilder.append(sLine);
		          httpResponse = sbuilder.toString();
		        }
		      }
		      catch (ClientProtocolException e) {
		    	  Log.e("MOZZO", "ClientProtocolException caught while doing httpRequest in video component", e);
		    	  exception = e;
		    	  httpResponse = "error";
		      }
		      catch (IOException e) {
		    	  Log.e("MOZZO", "IOException caught while doing httpRequest in video component", e);
		    	  exception = e;
		    	  httpResponse = "error";
		      }
			  return null;
		}


		protected void onPostExecute() {
		}

	}
	
	@Override
	protected void initSpecific(JSONObject jsContent) throws JSONException {
		JSONObject jsProperties = jsContent.getJSONObject("Properties");
		plateforme = jsProperties.getString("Platform");
		link = jsProperties.getString("Link");
		// BrightCoveID and BrightCoveKey are required only for that platform, where a missing one
		// ends initSpecific with JSONException.
		if (plateforme.equals("BrightCove"))
		{
			brightCoveId = jsProperties.getString("BrightCoveID");
			brightCoveKey = jsProperties.getString("BrightCoveKey");
		}
		try
		{
			// AutoReplay defaults to false when absent or unreadable; a missing ControlBar leaves
			// controlBar unchanged.
			loop = jsProperties.getBoolean("AutoReplay");
		}
		catch (JSONException e)
		{
			loop = false;
		}
		try
		{
			controlBar = jsProperties.getBoolean("ControlBar");
		}
		catch (JSONException e) {}
	}
	
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender)
	{
		// Set before any activity starts, for every platform.
		controller.doNotDestroy = true;
		if (plateforme.equals("Kewego") || plateforme.equals("Explicit"))
		{
			try
			{
				// Frees bitmaps before the fullscreen player starts; any failure is ignored, so
				// playback still launches.
				MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
			}
			catch (Exception e) {}
			// The activity gets the component and file through static weak references, which do
			// not keep them alive.
			MozzoFullscreenRealVideo.component = new WeakReference<MozzoIAC_Video>(this);
			MozzoFullscreenRealVideo.mzFile = new WeakReference<MozzoMzFile>(mzFile);
			Intent intent = new Intent(context,MozzoFullscreenRealVideo.class);
			context.startActivity(intent);
		}
		else if(plateforme.equals("YouTube")) {
			
			try
			{
				// Passes the id to an external app through the vnd.youtube scheme. If
				// startActivity throws, for example when no app handles the scheme, execution
				// falls through to the built-in fullscreen player.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + getYouTubeTagFromLink()));
				intent.putExtra("force_fullscreen", true);
				context.startActivity(intent);
				return; 
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			try
			{
				MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
			}
			catch (Exception e) {}
			MozzoFullscreenVideo.component = new WeakReference<MozzoIAC_Video>(this);
			Intent intent = new Intent(context,MozzoFullscreenVideo.class);
			context.startActivity(intent);
			
		}
		else
		{
			try
			{
				MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
			}
			catch (Exception e) {}
			MozzoFullscreenVideo.component = new WeakReference<MozzoIAC_Video>(this);
			Intent intent = new Intent(context,MozzoFullscreenVideo.class);
			context.startActivity(intent);
		}
	}
}
