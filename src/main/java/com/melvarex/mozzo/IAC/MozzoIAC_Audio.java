/*
 * Defines an interactive component that plays an audio file, with optional looping and volume.
 * initSpecific reads the file name, loop flag and volume from "Properties", filling in defaults
 * where keys are missing. activate and toFullscreen both build a MozzoAudioView on the magazine
 * view, so "full screen" here only means playing through the controller's view.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoAudioView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAC permettant de lire un fichier audio
 *
 */
public class MozzoIAC_Audio extends MozzoIAComponent
{
    /** Nom du fichier audio */
    public String URL;

    /** Boolean indiquant si l'audio doit être joué en boucle */
    public boolean loop;

    /** Volume de la lecture audio ( 100 par défaut ) */
    public int volume;

    public MozzoIAC_Audio( Context context, JSONObject jsonObjContent, MozzoMzFile mzFile, int pageNum ) throws JSONException
	{
		super( context, jsonObjContent, mzFile, pageNum );
	}

    @Override
	protected void initSpecific( JSONObject jsonObjContent ) throws JSONException
	{
		JSONObject properties = jsonObjContent.getJSONObject( "Properties" );

		// "URL" is required: a missing key throws here, before the optional keys are read.
		this.URL = properties.getString( "URL" );

		// "Loop" is optional; any failure, whether a missing key or a non-boolean value, falls
		// back to false.
		try
        {
            this.loop = properties.getBoolean( "Loop" );
        }
        catch ( Exception e )
        {
            this.loop = false;
        }

		// "Volume" is optional; any failure sets it to 100, for example when "Volume" is absent
		// from "Properties".
		try
        {
            this.volume = properties.getInt( "Volume" );
        }
        catch ( Exception e )
        {
            this.volume = 100;
        }
	}

	@Override
	public void activate( MozzoMagView magView, MozzoPage page, boolean closeOtherActivated )
	{
		super.activate( magView, page, closeOtherActivated );
		
		MozzoAudioView audio = new MozzoAudioView( context, page, this, magView );
		magView.addComponentView( audio, closeOtherActivated );
	}
	
	@Override
	public void toFullscreen( MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender )
	{
		// activate forwards its closeOtherActivated flag, whereas this call always passes true.
		MozzoAudioView audio = new MozzoAudioView( context, page, this, controller.magView );
		controller.magView.addComponentView( audio, true );
	}
}
