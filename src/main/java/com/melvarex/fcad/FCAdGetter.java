/*
 * Downloads one ad's JSON on a background thread through MozzoHttpClient. The body is read into
 * m_sAdJson, then m_bDone is set and the listener gets onJSONReceived. A missing or failed
 * response, or a read error, sets m_bError and m_bDone and calls onError instead. Callers can poll
 * the two volatile flags or rely on the listener, which may be null.
 */
package com.melvarex.fcad;

import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FCAdGetter extends Thread
{
	//	Attributes
	//-----------------------
	public String	m_sAdJson;	
	public volatile boolean m_bDone = false;
	public volatile boolean m_bError = false;
	
	//	Privates
	//-----------------------
	private String	m_sFCAdUrl;
	private String	m_sAdId;
	
	private FCAdGetterListener m_oListener;
	
	//	Constructeur
	//---------------------------------
	public FCAdGetter( String a_sAdId, String a_sFCAdUrl, FCAdGetterListener a_oListener )
	{		
		m_sAdId = a_sAdId;
		m_sFCAdUrl = a_sFCAdUrl;
		
		m_oListener = a_oListener;
		setPriority( MAX_PRIORITY );
	}
	
	@Override
	public void run() 
	{
		// No separator is added: base B and id 42 give B42.fcad, so the base must end with one.
		HttpGet oRequest = new HttpGet( m_sFCAdUrl + m_sAdId + ".fcad");
		
		MozzoHttpClient.sendRequest(oRequest, new MozzoResponseListener()
		{
			
			@Override
			public void onResponseReceived( HttpResponse a_oResponse, boolean a_bError ) 
			{
				if( a_oResponse != null && !a_bError )
				{
					HttpEntity oEntity = a_oResponse.getEntity();
						
					InputStream oInputStream = null;
					try 
					{
						oInputStream = oEntity.getContent();
						BufferedReader oBuffReader = new BufferedReader(new InputStreamReader(oInputStream));
						StringBuilder oStringBuilder = new StringBuilder();
						
						String sLine;
						// readLine drops line terminators, so the lines are joined with nothing
						// between them.
						while((sLine = oBuffReader.readLine()) != null)
						{
							oStringBuilder.append(sLine);
						}
						
						oInputStream.close();
						
				        m_sAdJson = oStringBuilder.toString();
				        // Written after m_sAdJson; because the flag is volatile, a thread that
				        // reads it as true also sees the JSON.
				        m_bDone = true;

						if( m_oListener != null )
						{
				            m_oListener.onJSONReceived( m_sAdJson );
				        }
						
					} 
					catch ( IOException e ) 
					{
						// The stream of a failed read is closed too, releasing its connection.
						try
						{
							if( oInputStream != null )
								oInputStream.close();
						}
						catch ( IOException e2 )
						{
						}
						// Set before m_bDone, so a poller that sees done also sees the error.
						m_bError = true;
						m_bDone = true;
						if( m_oListener != null )
						{
							m_oListener.onError();
						}
					}
				}
				else
				{
					m_bError = true;
					m_bDone = true;
					if( m_oListener != null )
					{
						m_oListener.onError();
					}
				}
			}
		}, false);
	}
	
}
