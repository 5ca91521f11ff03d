package com.melvarex.fcad;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipFile;

/**
 * Downloads the ZIP archive of an HTML ad and unpacks it under UNZIP_LOCATION, one archive and
 * one folder per orientation. The callback gets the unpacked index.html on the UI thread.
 */
public class HTMLZIPManager extends AsyncTask<Void, Void, File>
{
	public interface HTMLZIPManagerCallback
	{
		public void onHTMLInterstitialDecompressed( File indexFile );
	}

	/**
	 * Must be set by the app before any ZIP ad is shown.
	 */
	public static String UNZIP_LOCATION;

	private String m_sZipURL;
	private File m_oZipFile;
	private File m_oDir;
	private HTMLZIPManagerCallback m_oCallback;

	public HTMLZIPManager( Context a_oContext, String a_sZipURL, boolean a_bPortrait )
	{
		m_sZipURL = a_sZipURL;
		String sName = a_bPortrait ? "Portrait" : "Landscape";
		m_oZipFile = new File( UNZIP_LOCATION, sName + ".zip" );
		m_oDir = new File( UNZIP_LOCATION, sName );
	}

	public boolean checkIfZipFileIsOnDevice()
	{
		return m_oZipFile.exists();
	}

	/**
	 * The folder that holds the unpacked index.html.
	 */
	public String getDecompressedHTMLFilePath()
	{
		return m_oDir.getAbsolutePath();
	}

	public void setHTMLZIPManagerCallback( HTMLZIPManagerCallback a_oCallback )
	{
		m_oCallback = a_oCallback;
	}

	@Override
	protected File doInBackground( Void... a_oParams )
	{
		try
		{
			m_oDir.mkdirs();
			InputStream oInputStream = new URL( m_sZipURL ).openStream();
			FileOutputStream oOutputStream = new FileOutputStream( m_oZipFile );
			oInputStream.transferTo( oOutputStream );
			oOutputStream.close();
			oInputStream.close();

			ZipFile oZip = new ZipFile( m_oZipFile );
			MozzoFileProxy.unzipInDir( m_oDir, oZip );
			oZip.close();
			return new File( m_oDir, "index.html" );
		}
		catch ( IOException e )
		{
			Log.e( "FCAD", "IOException caught while getting the HTML ad " + m_sZipURL, e );
			// a partial archive is not kept as the ad's copy
			m_oZipFile.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute( File a_oIndexFile )
	{
		if( a_oIndexFile != null && m_oCallback != null )
		{
			m_oCallback.onHTMLInterstitialDecompressed( a_oIndexFile );
		}
	}
}
