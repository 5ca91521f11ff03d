/*
 * Builds the right component subclass from a component's JSON by matching its Type string. Unknown
 * types give null, so callers must check the result. A missing Type key, or a subclass constructor
 * failing to parse, throws JSONException to the caller.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAComponentFactory 
{
	//Traite les differents types de composant et retourne l'objet represente par jsonComponent
	static public MozzoIAComponent instanciate( Context context, JSONObject jsonComponent, MozzoMzFile mzFile, MozzoPage inPage, MozzoMagView inView, int inNumPage ) throws JSONException
	{
		MozzoIAComponent component = null;
		// The match is exact and case-sensitive, for example "Web container" creates a
		// MozzoIAC_Web.
		String type = jsonComponent.getString("Type");
		
		if(type.equals("Go to page"))
		{
			component =  new MozzoIAC_GoToPage( context, jsonComponent, mzFile, inNumPage );
		}
		else if(type.equals("Web container"))
		{
			component =  new MozzoIAC_Web( context, jsonComponent, mzFile, inNumPage );
		}
		else if(type.equals("Video container"))
		{
			component =  new MozzoIAC_Video( context, jsonComponent, mzFile, inNumPage );
		}
		else if(type.equals("Button to container"))
		{
			// Only the button constructor also receives the page and the view.
			component =  new MozzoIAC_Button( context, jsonComponent, mzFile, inPage, inView, inNumPage );
		}
		else if(type.equals("Picture container"))
		{
			component =  new MozzoIAC_Diapo( context, jsonComponent, mzFile, inNumPage );
		}
		else if(type.equals("Popup for articles"))
		{
			component = new MozzoIAC_Popup( context, jsonComponent, mzFile, inNumPage );
		}
		else if(type.equals("Audio container"))
		{
			component =  new MozzoIAC_Audio( context, jsonComponent, mzFile, inNumPage );
		}
		else if(type.equals("Image 360 container"))
		{
			component =  new MozzoIAC_Panorama( context, jsonComponent, mzFile, inNumPage );
		}
		else if(type.equals("3D container"))
		{
			component =  new MozzoIAC_3DObj( context, jsonComponent, mzFile, inNumPage );
		}
		else if(type.equals("Text region"))
		{
			component =  new MozzoIAC_Text( context, jsonComponent, mzFile, inNumPage );
		}
        else if(type.equals("Button to popup"))
        {
            component = new MozzoIAC_Tooltip( context, jsonComponent, mzFile, inNumPage );
        }
        else if(type.equals("HTML 5 container"))
        {
            component = new MozzoIAC_HTML5(context, jsonComponent, mzFile, inNumPage );
        }
		else if(type.equals("Page Flip"))
		{
			component = new MozzoIAC_PageFlip(context,jsonComponent, mzFile, inNumPage);
		}
		else if(type.equals("Edit text"))
		{
			component = new MozzoIAC_EditText(context,jsonComponent, mzFile, inNumPage);
		}
		else if(type.equals("Edit group"))
		{
			component = new MozzoIAC_EditGroup(context,jsonComponent, mzFile, inNumPage);
		}
		else if(type.equals("Edit spinner"))
		{
			component = new MozzoIAC_EditSpinner(context,jsonComponent, mzFile, inNumPage);
		}
		return component;
	}
}
