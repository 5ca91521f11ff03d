package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.views.MozzoDiapoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAC de type "Diaporama d'images"
 *
 */
public class MozzoIAC_Diapo extends MozzoIAComponent
{
    /** Tableau des noms de fichier image dans ce diaporama */
    public ArrayList<String> pictures;

    /** Tableau des légendes des images */
    public ArrayList<String> credits;

    /** Type de ScaleType Android applicable au diaporama */
    public String scaleType;

    /** Alignement du diaporama */
    public String alignType;

    /** Noms des diaporamas liés à ce diaporama (null si aucun) */
    public JSONArray diapoLinkedName;

    /** Booléen indiquant si un placeholder avec le no de page doit être affiché */
    public boolean pageControl;

    /** AutoPlay : booléen indiquant s'il faut passer les images automatiquement */
    public boolean autoPlay;

    /** Délai entre chaque changement d'image */
    public float autoPlayDelay;
    
    /** Groupe de diaporama */
    public MozzoIAC_DiapoGroup group = null;

    /**
     * Crée une IAC diaporama
     *
     * @param context Contexte de l'application
     * @param jsonObjContent JSON représentant l'IAC
     */
    public MozzoIAC_Diapo( Context context, JSONObject jsonObjContent, MozzoMzFile mzFile, int pageNum ) throws JSONException
    {
        super( context, jsonObjContent, mzFile, pageNum );
    }

    @Override
    public void activate( MozzoMagView magView, MozzoPage page, boolean closeOtherActivated )
    {
        super.activate( magView, page, closeOtherActivated );

        MozzoDiapoView diapo = new MozzoDiapoView( this.context, page, this, magView );
        magView.addComponentView( diapo, closeOtherActivated );
    }

    @Override
    protected void initSpecific( JSONObject jsonObjContent ) throws JSONException
    {
        JSONObject properties = jsonObjContent.getJSONObject( "Properties" );

        JSONArray imgArray = properties.getJSONArray( "Pictures" );
        this.pictures = new ArrayList<String>();
        // Pictures and Credits are required arrays. Their lengths are not compared, so a picture
        // may have no matching credit.
        for ( int i = 0, i_end = imgArray.length(); i < i_end ; i++ )
        {
            this.pictures.add( imgArray.getString( i ) );
        }
        
        JSONArray creditArray = properties.getJSONArray( "Credits" );
        this.credits = new ArrayList<String>();
        for ( int i = 0, i_end = creditArray.length(); i < i_end ; i++ )
        {
            this.credits.add( creditArray.getString( i ) );
        }

        this.scaleType = properties.getString( "ScaleType" );
        this.alignType = properties.getString( "AlignType" );

        try
        {
            // Only the exact string "true" enables the page control. A missing key or any other
            // value leaves it off.
            this.pageControl = properties.getString( "HasPageControl" ).equals( "true" );
        }
        catch ( Exception e )
        {
        	this.pageControl = false;
        }

        try
        {
            // If AutoPlayDelay is missing or not a number, autoPlay is reset to false even when
            // AutoPlay was "true". autoPlayDelay then keeps its previous value, 0 unless set
            // before.
            this.autoPlay = properties.getString( "AutoPlay" ).equals( "true" );
            this.autoPlayDelay = Float.parseFloat( properties.getString( "AutoPlayDelay" ) );
        }
        catch ( Exception e )
        {
        	this.autoPlay = false;
        }
        
        try
        {
        	this.diapoLinkedName = properties.getJSONArray( "LinkedDiaporamas" );
        }
        catch ( Exception e )
        {
        	this.diapoLinkedName = null;
        }
    }

    @Override
    public void toFullscreen( MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender )
    {
    	// The diaporama reaches the fullscreen activity only through this static weak reference,
    	// so the activity sees null if the component has been collected.
    	controller.doNotDestroy = true;
    	MozzoFullscreenDiapo.component = new WeakReference<MozzoIAC_Diapo>( this );
    	
    	Intent intent = new Intent( context, MozzoFullscreenDiapo.class );
    	context.startActivity( intent );
    }
}
