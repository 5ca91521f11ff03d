/*
 * Holds one issue's catalog data (id, name, date, domain, viewing modes, prices) and its download
 * progress counters, which other code updates. It is built either from a JSON array or from stored
 * fields. downloadCover fetches domain + contentId + ".png" over HTTP, stores it through
 * MozzoFileProxy and then notifies the listener. The freshness checks compare local file
 * modification times with remoteCoverDateTime. The progress getters turn the byte counters into a
 * fraction or an estimated page number.
 */
package com.melvarex.mozzo.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class MozzoIssue 
{
	public String					contentId			= "";
	public String					name				= "";
	public String					publicationDate		= "";
	public String					description;
	public int						mediaBoxVer;
	public String 					periodicity;
	public String					domain;
	public int						nbPages;

	public volatile boolean			downloading		= false;
	
	/**
	 * -1 means the length is not known yet; the progress getters return 0 until a positive total
	 * is set.
	 */
	public long						mzFileLength	= -1;
	public long						currentMZLength	= -1;
	
	public long						iaFileLength	= -1;
	public long						currentIALength	= -1;

	public long						totalFileLength	= -1;
	public long						currentTotalLength = -1;

	public boolean 					owned				= false;
	public Date						remoteCoverDateTime;

	public volatile boolean 		paymentInProgress 	= false;
	public boolean					subscribed			= false;
	
	public int						slideMode			= 0;
	public boolean					scrollMode			= false;

	
	public float					price;
	public String					ccy;
	public String					productId;
	public HashMap<String, String>	prices 				= new HashMap<String, String>();
	
	public MozzoIssue()
	{
		
	}
	
	/**
	 * Reads id, name and date from positions 0, 1 and 2 of the array; a missing element is logged
	 * and its JSONException rethrown, so no issue is built.
	 */
	public MozzoIssue(JSONArray publicationData, String sDomain) throws JSONException
	{
		try {
			contentId = publicationData.getString(0);
			name = publicationData.getString(1);
			publicationDate = publicationData.getString(2);
			domain = sDomain;
		}
		catch(JSONException e)
		{
			Log.e("MOZZO", "JSON Exception caught in constructor of MozzoIssue", e);
			throw e;
		}
	}
	
	/**
	 * Calling ow.equals throws NullPointerException when ow is null; owned becomes true only when
	 * ow is exactly "1".
	 */
	public MozzoIssue(String issueName, String pubDate, String id, String mp, String desc, String ow, boolean pip, float price, String ccy, String productId, int mediaBoxVer, String oPM, String fPM, String domain, Date coverDateTime)
	{
		contentId = id;
		name = issueName;
		publicationDate = pubDate;
		periodicity = mp;
		this.domain = domain;
		owned = ow.equals("1") ? true : false;
		paymentInProgress = pip;
		this.price = price;
		this.ccy = ccy;
		this.productId = productId;
		this.mediaBoxVer = mediaBoxVer;
		this.description = desc;
		remoteCoverDateTime = coverDateTime;
		
		slideMode	= 0;
		// slideMode stays 0 for a null or empty oPM; a non-numeric value throws
		// NumberFormatException.
		if(oPM != null & (!TextUtils.equals(oPM, "")))
		{
			slideMode = Integer.parseInt(oPM);
		}

		scrollMode	= false;
		
		// bit 0 of the flip page mode enables scrolling
		if(fPM != null && fPM.length() > 0)
		{
			int mode	= Integer.parseInt(fPM);
			
			// For example, mode 3 turns scrolling on and mode 2 leaves it off.
			if((mode & 1) == 1)
				scrollMode	= true;
		}
	}
	
	public String toString()
	{
		// A default-constructed issue has an empty date, so it prints as "No selection".
		return publicationDate.equals("") ? "No selection" : name + " [" + publicationDate + "]";
	}


	public void downloadCover(Context context, MozzoCoverLoadedListener listener) throws MozzoNotEnoughSpaceException, IOException, ClientProtocolException
	{
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// The URL is domain followed directly by contentId, so domain must already end with any
		// separator it needs.
		HttpGet get = new HttpGet(domain + contentId + ".png");
		HttpResponse response;
		try 
		{
			response = httpclient.execute(get);
			int code = response.getStatusLine().getStatusCode();
			if(code == 200)
			{
				InputStream is = response.getEntity().getContent();
				try
				{
					// The announced content length is passed to MozzoFileProxy.getFile, and that
					// call is where MozzoNotEnoughSpaceException can arise.
					File coverFile = MozzoFileProxy.getFile(contentId+".png", response.getEntity().getContentLength());
					FileOutputStream fos = new FileOutputStream(coverFile);
					try
					{
						byte[] buffer = new byte[4096]; 
						int len;
						
						// Copies in 4 KB chunks and yields after each one so other threads get
						// time during a long download.
						while((len = is.read(buffer, 0, 4096)) > 0)
						{
							fos.write(buffer, 0, len);
							Thread.yield();
						}
					}
					finally
					{
						fos.close();
					}
					// The listener runs only after the output file is closed, so it sees the
					// complete cover.
					listener.coverLoaded(this);
				}
				catch(MozzoNotEnoughSpaceException ex)
				{
					Log.e("MOZZO", "Not enough space to save cover.", ex);
					throw ex;
				}
				finally
				{
					is.close();
				}
			}
			else
			{
				// A non-200 status such as 404 becomes an IOException naming the code and the URL;
				// the catch below logs it and rethrows it.
				throw new IOException("Error " + Integer.toString(response.getStatusLine().getStatusCode()) + " : " + domain + contentId + ".png");
			}
		}
		catch (ClientProtocolException e)
		{
			// gestion d'erreur HTTP
			Log.e("MOZZO", "Client protocol exception caught while getting cover", e);
			throw e;
		} 
		catch (IOException e)
		{
			// Erreur de lecture, d'écriture...
			Log.e("MOZZO", "IOException caught while getting cover", e);
			throw e;
		}
	}

	/**
	 * Returns true only when the cover exists and its file time is later than remoteCoverDateTime;
	 * a missing remote time counts as stale.
	 */
	public boolean checkCoverPresentAndUpToDate(Context context)
	{
		File cover = MozzoFileProxy.getFile(contentId + ".png");
		if(cover.exists())
		{
			Date fileLastMod = new Date(cover.lastModified());
			if(remoteCoverDateTime != null && fileLastMod != null)
				return remoteCoverDateTime.before(fileLastMod);
			else
				return false;
				
		}
		else
			return false;
	}
	
	/**
	 * Unlike the cover check, a missing remote time counts as up to date here as long as the .mz
	 * file exists.
	 */
	public boolean isOnHDAndUpToDate(Context context)
	{
		File mz = MozzoFileProxy.getFile(contentId + ".mz");
		if(!mz.exists())
			return false;



		Date fileLastMod = new Date(mz.lastModified());
		if(remoteCoverDateTime != null && fileLastMod != null)
			return remoteCoverDateTime.before(fileLastMod);
		else 
			return true;
	}
	
	/**
	 * For example, 250 of 1000 bytes gives 0.25.
	 */
	public float getDownloadedPercent()
	{
		if(totalFileLength > 0 && currentTotalLength >= 0)
			return (float)currentTotalLength / totalFileLength;
		else
			return 0.0f;
	}
	
	public float getDownloadedMZCurrentPagePercent()
	{
		// Pages are estimated as equal slices: mzFileLength 1000 with nbPages 4 gives pageSize
		// 250, and currentMZLength 600 gives page 2 with 100 bytes in, so 0.4.
		if(mzFileLength > 0 && currentMZLength >= 0 && nbPages > 0)
		{
			// taille moyenne d'une page
			int pageSize = (int)(mzFileLength / nbPages);
			
			// calcul de la page dans laquelle on est...
			int currentPage = (int)(currentMZLength / pageSize);

			int bytesInPage = (int) (currentMZLength - (currentPage * pageSize));
			
			return ((float)bytesInPage / (float)pageSize);

		}
					
		return 0.0f;
	}
	
	public int getDownloadedMZCurrentPage()
	{
		if(mzFileLength > 0 && currentMZLength >= 0 && nbPages > 0)
		{
			// taille moyenne d'une page
			int pageSize = (int)(mzFileLength / nbPages);
			
			// calcul de la page dans laquelle on est...
			int currentPage = (int)(currentMZLength / pageSize);
			
			// With every byte in, 1000 / 250 equals nbPages (4), so the result is pulled back to
			// the last page; the return is 1-based, so 600 bytes gives 3.
			if(currentPage == nbPages)
				currentPage--;
			
			// return page + 1 (puisque index depuis 0...)
			return currentPage + 1;
		}
					
		return 0;
	}
	
	public long getIAFileLength(Context context)
	{
		// Size of the local contentId_1.zip file; File.length gives 0 when the file does not
		// exist.
		return MozzoFileProxy.getFile(contentId + "_1.zip").length();
	}
	
	public void addPrice(String amount, String ccy)
	{
		// Keyed by currency, so a second amount for the same ccy replaces the first.
		prices.put(ccy, amount);
	}
	
	public float getPriceForCcy(String ccy)
	{
		String priceForCcyStr = prices.get(ccy);
		if(priceForCcyStr != null && priceForCcyStr.length() > 0)
		{
			return Float.parseFloat(priceForCcyStr);
		}
		
		// -1 marks a currency with no price; a non-numeric stored string throws
		// NumberFormatException.
		return -1;
	}
}
