/*
 * Defines an interactive component that displays a 3D object packaged in a zip archive.
 * initSpecific reads the archive name from the component's "Properties" object. activate runs the
 * base activation, then builds a Mozzo3DObjectView and adds it to the magazine view. toFullscreen
 * does nothing, so the object appears only inline on the page.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.Mozzo3DObjectView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAC de type "Objet 3D"
 *
 */
public class MozzoIAC_3DObj extends MozzoIAComponent
{
	/** Nom de l'archive zip contenant l'objet 3D */
	public String zipFilename;
	
	public MozzoIAC_3DObj( Context context, JSONObject jsonObjContent, MozzoMzFile mzFile, int pageNum ) throws JSONException
	{
		super( context, jsonObjContent, mzFile, pageNum );
	}
	
	@Override
	public void activate( MozzoMagView magView, MozzoPage page, boolean closeOtherActivated )
	{
		super.activate( magView, page, closeOtherActivated );
		
		Mozzo3DObjectView objectView = new Mozzo3DObjectView( context, page, this, magView );
		magView.addComponentView( objectView, closeOtherActivated );
	}

	@Override
	protected void initSpecific( JSONObject jsonObjContent ) throws JSONException
	{
		// "Properties" and its "Zip" key are both required; if either is missing, the
		// JSONException propagates out of this method.
		JSONObject properties = jsonObjContent.getJSONObject( "Properties" );
		
		this.zipFilename = properties.getString( "Zip" );
	}

	@Override
	public void toFullscreen( MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender )
	{
		// Pas d'affichage plein écran pour ce composant
	}
}
