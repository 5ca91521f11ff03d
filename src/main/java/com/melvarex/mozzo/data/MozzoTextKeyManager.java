/*
 * Singleton key-value store held in a JSONObject and saved to Mozzo_KeyValues.json in a working
 * directory. setWorkingDirectory must be called first: it sets the path and loads the file. Until
 * then keyValues is null and setValueForKey fails. Each set is saved straight away unless it is
 * marked session-permanent; such values live only in memory until the next saveKeyValues.
 */
package com.melvarex.mozzo.data;

import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoTextKeyManager 
{
	private String 		filePath	= "";
	public static 		MozzoTextKeyManager instance = new MozzoTextKeyManager();
	
	private JSONObject 	keyValues	= null;
	
	private MozzoTextKeyManager()
	{

	}
	
	public void setWorkingDirectory(String path)
	{
		filePath = path;
		File file = MozzoFileProxy.getFile("Mozzo_KeyValues.json", filePath);
		if(file.exists())
		{
			try
			{
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				// The file holds one writeUTF string, matching saveKeyValues; an unreadable or
				// invalid file is treated as an empty store.
				String jsonStr = in.readUTF();
				in.close();
				keyValues = new JSONObject(jsonStr);
			}
			catch(Exception e)
			{
				keyValues = new JSONObject();
			}
		}
		else
			keyValues = new JSONObject();
	}
	
	public void resetData()
	{
		File file = MozzoFileProxy.getFile("Mozzo_KeyValues.json", filePath);
		if(file.exists())
		
			file.delete();
		
		keyValues = new JSONObject();
	}
	
	public String getValueForKey(String key)
	{
		String value = null;
		try 
		{
			// Returns null for a null key, a missing key, or before setWorkingDirectory has run.
			if(keyValues != null && key != null)
				value = keyValues.getString(key);
		} 
		catch (JSONException e) 
		{
		}
		
		return value;
	}
	
	public void setValueForKey(String key, String value, boolean sessionPermanent)
	{
		try 
		{
			// A JSONException here is ignored and nothing is stored.
			keyValues.put(key, value);
		}
		catch (JSONException e) 
		{

		}
		
		if(!sessionPermanent)
			saveKeyValues();
	}

	public void saveKeyValues()
	{
		File file = MozzoFileProxy.getFile("Mozzo_KeyValues.json", filePath);
		// The values are written to a .tmp file beside the real one first.
		File newFile = MozzoFileProxy.getFile("Mozzo_KeyValues.json.tmp", filePath);
		
		try
		{
			DataOutputStream out = new DataOutputStream(new FileOutputStream(newFile));
			try
			{
				out.writeUTF(keyValues.toString());
			}
			finally
			{
				out.close();
			}
			// The old file is replaced only once the new one is written, so a failed write (more
			// than 64 KB, a full disk) keeps the values saved before.
			if(file.exists())
				file.delete();
			newFile.renameTo(file);
		}
		catch(Exception e)
		{
			Log.e("MOZZO", "Exception caught while saving key values", e);
			newFile.delete();
		}
	}
	
}
