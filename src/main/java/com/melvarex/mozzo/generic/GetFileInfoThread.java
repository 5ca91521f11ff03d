/*
 * Fetches a content item's modification dates and length from the file info service on a
 * background thread. Callers set contentId and adhoc, start the thread, then read result once it
 * has finished. result ends up null if the request or JSON parsing failed, empty if the status was
 * not 200, and otherwise filled with MZDATE, MZLENGTH and IADATE.
 */
package com.melvarex.mozzo.generic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFileInfoThread extends Thread {
	public String contentId;
	public boolean adhoc = false;
	/**
	 * run() replaces this map, so read it only after the thread has ended, for example after
	 * join().
	 */
	public HashMap<String, String> result;
	
	@Override
	public void run() {
		// get file info from the file info service
		result = new HashMap<String, String>();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet get;

			// With contentId "42" and adhoc true, the URL becomes FILEINFOURL +
			// "?ContentID=42&AdHoc=1".
			if (adhoc)
				get = new HttpGet(GenericConsts.FILEINFOURL + "?ContentID=" + this.contentId + "&" + "AdHoc=1");
			else
				get = new HttpGet(GenericConsts.FILEINFOURL + "?ContentID=" + this.contentId);
			
			HttpResponse response = httpClient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				StringBuilder sbuilder = new StringBuilder();
				while((line = reader.readLine()) != null) {
					sbuilder.append(line);
				}
				
				content.close();
				JSONObject fileInfos = new JSONObject(sbuilder.toString());
				// getString throws JSONException when a key is missing. So a reply without
				// ModificationDate_1 makes result null, even if ModificationDate was present.
				String mzDate = fileInfos.getString("ModificationDate");
				String iaDate = fileInfos.getString("ModificationDate_1");
				if(mzDate != null && mzDate.length()>0) {
					result.put("MZDATE",  mzDate);
					// Length is stored only alongside a non-empty MZDATE.
					result.put("MZLENGTH",  fileInfos.getString("Length"));
				}
				if(iaDate != null && iaDate.length()>0) {
					result.put("IADATE",  iaDate);
				}
				
			}
		}catch (ClientProtocolException e) {
			result = null; 
		} catch (JSONException e) {
			result = null; 
		} catch (IOException e) {
			result = null; 
		} finally {
			// closes the connection, whatever its answer was and however far it was read
			httpClient.getConnectionManager().shutdown();
		}
	}
}
