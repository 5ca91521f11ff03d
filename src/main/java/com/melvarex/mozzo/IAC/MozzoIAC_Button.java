package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAC de type bouton
 *
 */
public class MozzoIAC_Button extends MozzoIAComponent
{
    /** Booléen indiquant si l'activation du bouton provoque l'ouverture du composant lié en plein écran */
    public boolean fullscreen;

    /** Noms des composants liés (vide en cas d'ouverture en plein écran) */
    public ArrayList<String> linkedComponents;

    /** Objet de type MozzoIAComponent liant le composont en cas d'ouverture en plein écran (null sinon) */
    public MozzoIAComponent linkedComponentObj;

    /** Nom de l'image du bouton non activé (null sinon) */
	public String buttonImageOff;

	/** Nom de l'image du bouton activé (null sinon) */
	public String buttonImageOn;
	
	/** Vue utilisée pour la détection de l'effet (null sinon) */
	public MozzoMaskView maskView;
	
	/** Liste des actions à déclencher sur les composants liés à ce bouton */
	public ArrayList<MozzoIAC_Rule> rules;
    
	/**
	 * Crée une IAC bouton
	 * 
	 * @param context Contexte de l'application
	 * @param jsonObjContent JSON représentant l'IAC
	 * @param mzFile Magazine dont est issue cette IAC
	 * @param page Page à laquelle est liée cette IAC
	 * @param magView Vue correspondant au magazine
	 * @param pageNum Index de la page auquel est liée cette IAC
	 */
	public MozzoIAC_Button( Context context, JSONObject jsonObjContent, MozzoMzFile mzFile, MozzoPage page, MozzoMagView magView, int pageNum ) throws JSONException
	{
		super( context, jsonObjContent, mzFile, pageNum );
	}
	
	@Override
	public void initializeForView( MozzoPage page, MozzoMagView magView, int layer )
	{
		super.initializeForView( page, magView, layer );

		// A mask view is created when an effect other than None is set or an off image is named.
		// buttonImageOn may still be null at this point.
		if ( ( this.effect != null ) && !this.effect.equals( "None" ) || 
				( ( this.buttonImageOff != null ) && !this.buttonImageOff.equals( "" ) ) )
		{
			this.maskView = new MozzoMaskView( this.context, page, this, magView, this.buttonImageOff, this.buttonImageOn );
			magView.addMaskView( this.maskView, page );
		}
	}

	@Override
	public void activate( MozzoMagView magView, MozzoPage page, boolean closeOtherActivated )
	{
		super.activate( magView, page, closeOtherActivated );

		// Rules are applied before any linked component is opened or shown fullscreen.
		if ( ( this.rules != null ) && ( this.rules.size() > 0 ) )
        {
            for ( MozzoIAC_Rule rule : this.rules )
            {
                rule.apply( magView );
            }
        }

		if ( this.fullscreen && ( this.linkedComponentObj != null ) )
		{
            // Audio is the only linked type for which closeAllActivated gets false as its first
            // argument.
            if ( MozzoIAC_Audio.class.isInstance( this.linkedComponentObj ) )
            {
                magView.closeAllActivated( false, false );
            }
            else
            {
                magView.closeAllActivated( true, false );
            }
			this.linkedComponentObj.toFullscreen( page, this.context, magView.controller, this );
		}
		else if ( this.linkedComponents != null )
		{
			// Only the first linked component is activated with the close flag set. Later ones are
			// activated with false, so they do not close the components opened before them.
			boolean bCloseFirstIteration = true;

			for ( String currentComponent : this.linkedComponents )
			{
				magView.activateComponent( page, currentComponent, bCloseFirstIteration );
				bCloseFirstIteration = false;
			}
		}
	}

	@Override
	protected void initSpecific( JSONObject jsonObjContent ) throws JSONException
	{
		this.linkedComponents = new ArrayList<String>();

		JSONObject properties = jsonObjContent.getJSONObject( "Properties" );
		
		// Both keys are required strings. Any value other than exactly "false" in either one, for
		// example "False" or "0", selects the fullscreen branch.
		String strFullscreen = properties.getString( "Fullscreen" );
		String strFullpage = properties.getString( "Fullpage" );

		if ( strFullscreen.equals( "false" ) && strFullpage.equals( "false" ) )
		{
			this.fullscreen = false;
            // The single LinkedComponent name and the LinkedComponents array are both optional and
            // accumulate. A name given in both is added, and therefore activated, twice.
            try
            {
                String linkedComponent = properties.getString( "LinkedComponent" );
                if ( linkedComponent != null && linkedComponent.length() > 0 )
                {
                    this.linkedComponents.add( linkedComponent );
                }
            }
            catch ( JSONException jsexcept ) { }

			try
            {
                JSONArray componentArray = properties.getJSONArray( "LinkedComponents" );
                if ( componentArray != null )
                {
                    for ( int i = 0; i < componentArray.length(); ++i )
                    {
                        String linkedComponent = componentArray.getString( i );
                        if ( linkedComponent != null && linkedComponent.length() > 0 )
                        {
                            this.linkedComponents.add( linkedComponent );
                        }
                    }
                }
            }
            catch ( JSONException jsexcept )
            {
            }
		}
		else
        {
            this.fullscreen = true;
			// In fullscreen mode LinkedComponent must be a JSON object rather than a name. It is
			// built with a null page and view and inherits permanent from the button.
			JSONObject linkedComponentJSON = properties.getJSONObject( "LinkedComponent" );
			this.linkedComponentObj = MozzoIAComponentFactory.instanciate( this.context, linkedComponentJSON, this.mzFile, null, null, this.pageNum );
			if ( this.linkedComponentObj != null )
				this.linkedComponentObj.permanent = this.permanent;
		}

		try
		{
			this.buttonImageOff = properties.getString( "ButtonImage" );
		}
		catch ( JSONException e )
		{
			this.buttonImageOff = null;
		}

		try
		{
			this.buttonImageOn = properties.getString( "ButtonImageOn" );
		}
		catch ( JSONException e )
		{
			this.buttonImageOn = null;
		}

        try
        {
			// A missing Rules array leaves rules null, which activate checks for.
			this.rules = MozzoIAC_Rule.getRuleFromJSON( properties.getJSONArray( "Rules" ), this.pageNum );
        }
        catch ( JSONException e)
        {
            this.rules = null;
        }
	}
	
	@Override
	public void toFullscreen( MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender )
	{
		// Pas d'affichage plein écran pour un bouton
	}
	
	@Override
	public boolean onTouch( int x, int y, boolean bypassPictoTest )
	{
		if ( this.maskView != null )
		{
			this.maskView.requestLayout();
		}
		return super.onTouch( x, y, bypassPictoTest );
	}
}
