package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAC de type "Groupe de saisie"
 *
 */
public class MozzoIAC_EditGroup extends MozzoIAComponent implements MozzoIAC_EditCheckable
{
	/** Liste des composants vérifiables de ce groupe */
    public ArrayList<MozzoIAC_EditCheckable> components;
    
    /** Liste des noms des composants interactifs (ne sert qu'à l'initialisation des composants vérifiables) */
    public JSONArray componentNames;    

	/** Liste des règles à déclencher si tous les composants réagissent favorablement à la vérification */
	public ArrayList<MozzoIAC_Rule> rulesIfTrue;
    
	/** Liste des règles à déclencher si au moins 1 composant réagit défavorablement à la vérification */
	public ArrayList<MozzoIAC_Rule> rulesIfFalse;
	
	/** Booléen indiquant si l'éditable sélectionné doit être repéré (parcours automatique des éditables au clavier) */
	public boolean highlightSelected;
    
	/** Liste des règles à déclencher lorsque le contenu du groupe change */
	public ArrayList<MozzoIAC_Rule> rulesOnChanged;
	
	/** Booléen indiquant si les règles ne doivent être appliquées que si tous les composants contiennent une valeur */
	public boolean rulesOnChangedIfFilled;

	/** Index du composant éditable actuellement sélectionné (sous forme d'index interne au groupe, pas à la mozaïque de composants) */ 
	public int selectedEditableComponent;
	
	/** Index du composant actuellement sélectionné (sous forme d'index interne au groupe, pas à la mozaïque de composants) */
	public int selectedComponent;
    
    public MozzoIAC_EditGroup( Context context, JSONObject jsonObjContent, MozzoMzFile mzFile, int pageNum ) throws JSONException
	{
    	super( context, jsonObjContent, mzFile, pageNum );
    	
    	// linkToComponents later resets the editable index to -1 until an editable text field is
    	// found.
    	this.selectedEditableComponent = 0;
    	this.selectedComponent = 0;
	}

	@Override
	public void activate( MozzoMagView magView, MozzoPage page, boolean closeOtherActivated )
	{
		// Rien a faire, pas de vue associée
	}

	@Override
	protected void initSpecific( JSONObject jsonObjContent ) throws JSONException
	{
		JSONObject properties = jsonObjContent.getJSONObject( "Properties" );
		
		try
		{
			this.componentNames = properties.getJSONArray( "Components" );
		}
		catch ( JSONException e )
		{
			this.componentNames = null;
		}
		
		try
		{
			this.rulesIfTrue = MozzoIAC_Rule.getRuleFromJSON( properties.getJSONArray( "RulesIfTrue" ), this.pageNum );
		}
		catch ( JSONException e )
		{
			this.rulesIfTrue = null;
		}
		
		try
		{
			this.rulesIfFalse = MozzoIAC_Rule.getRuleFromJSON( properties.getJSONArray( "RulesIfFalse" ), this.pageNum );
		}
		catch ( JSONException e )
		{
			this.rulesIfFalse = null;
		}
		
		try
		{
			this.highlightSelected = properties.getBoolean( "HighlightSelection" );
		}
		catch ( JSONException e )
		{
			this.highlightSelected = false;
		}
		
		try
		{
			this.rulesOnChanged = MozzoIAC_Rule.getRuleFromJSON( properties.getJSONArray( "RulesOnChanged" ), this.pageNum );
		}
		catch ( JSONException e )
		{
			this.rulesOnChanged = null;
		}
		
		try
		{
			this.rulesOnChangedIfFilled = properties.getBoolean( "RulesOnChangedWhenFilled" );
		}
		catch ( JSONException e )
		{
			this.rulesOnChangedIfFilled = false;
		}
	}
	
	@Override
	public void toFullscreen( MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender )
	{
		// Pas d'affichage plein écran pour un groupe de saisie
	}
	
	@Override
	public boolean check()
	{
		boolean ret = true;
		
		// components is only set by linkToComponents, so calling this before linking throws. An
		// empty group checks true, and checking stops at the first failure.
		for ( MozzoIAC_EditCheckable checkable : this.components )
		{
			if ( !checkable.check() )
			{
				ret = false;
				break;
			}
		}

		return ret;
	}

	@Override
	public ArrayList<MozzoIAC_Rule> getRulesForResult( boolean result )
	{
		// Either list is null when its key was absent from the JSON.
		return result ? this.rulesIfTrue : this.rulesIfFalse;
	}

	@Override
	public void setGroup( MozzoIAC_EditGroup editGroup )
	{
		// Le groupe de saisie ne peut pas être un sous-groupe de saisie
	}

	@Override
	public void fillWithValue( String value )
	{
		// Fills the current component and advances cyclically: with 3 components, index 2 wraps to
		// 0. An empty group throws here.
		this.components.get( this.selectedComponent ).fillWithValue( value );
		this.selectedComponent++;
		if ( this.selectedComponent >= this.components.size() )
		{
			this.selectedComponent = 0;
		}
		this.setSelected();
	}

	@Override
	public MozzoIAC_EditGroup getGroup()
	{
		// Le groupe de saisie ne peut pas être un sous-groupe de saisie
		return null;
	}
	
	@Override
	public void setSelected()
	{
		// With highlighting on, setSelected is called on every member, not only the current one.
		if ( this.highlightSelected )
		{
			for ( MozzoIAC_EditCheckable checkable : this.components )
			{
				checkable.setSelected();
			}
		}
	}
	
	/**
	 * Mémorise la liste des composants liés à ce groupe de saisie
	 */
	public void linkToComponents( ArrayList<MozzoIAComponent> components )
	{
		this.components = new ArrayList<MozzoIAC_EditCheckable>();
		this.selectedEditableComponent = -1;
		this.selectedComponent = 0;
		
		// componentNames is null if the Components key was missing, and this loop then throws.
		for ( int i = 0; i < this.componentNames.length(); ++i )
		{
			try
			{
				String componentName = this.componentNames.getString( i );
				
				// Only checkable components of the same page are matched, and the first match
				// wins. Group order follows componentNames, and unmatched names are skipped
				// silently.
				for ( MozzoIAComponent currentComponent : components )
				{
					if ( MozzoIAC_EditCheckable.class.isInstance( currentComponent )
							&& ( currentComponent.pageNum == this.pageNum )
							&& currentComponent.name.equals( componentName ) )
					{
						// Composant interactif trouvé, on le mémorise
						this.components.add( (MozzoIAC_EditCheckable) currentComponent );
						( (MozzoIAC_EditCheckable) currentComponent ).setGroup( this );

						// The first editable EditText in group order becomes the selected
						// editable. If there is none, the index stays -1 and getSelected returns
						// null.
						if ( this.selectedEditableComponent == -1 )
						{	
							if ( MozzoIAC_EditText.class.isInstance( currentComponent ) )
							{
								if ( ( (MozzoIAC_EditText) currentComponent ).editable )
								{
									this.selectedEditableComponent = this.components.indexOf( currentComponent );
								}
							}
						}
						break;
					}
				}
			}
			catch ( JSONException e ) {	}
		}
		
		// The names are dropped once resolved, so a second call to linkToComponents throws at
		// componentNames.length().
		this.componentNames = null;
	}

	/**
	 * Renvoie le composant éditable sélectionné (null si aucun)
	 */
	public MozzoIAC_EditCheckable getSelected()
	{
		MozzoIAC_EditCheckable ret = null;
		if ( this.selectedEditableComponent >= 0 )
		{
			ret = this.components.get( this.selectedEditableComponent );
		}
		return ret;
	}

	public boolean hasNextEditable( MozzoIAC_EditText component )
	{
		// indexOf gives -1 for a component outside the group, so this scan then covers the whole
		// list. The backward scans start at -2 and find nothing.
		int position = this.components.indexOf( component );
		
		boolean result = false;
		
		for ( int i = position + 1; i < this.components.size(); ++i )
		{
			MozzoIAC_EditCheckable current = this.components.get( i );
			if ( MozzoIAC_EditText.class.isInstance( current ) )
			{
				if ( ( (MozzoIAC_EditText) current ).editable )
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	public boolean hasPreviousEditable( MozzoIAC_EditText component )
	{
		int position = this.components.indexOf( component );
		
		boolean result = false;
		
		for ( int i = position - 1 ; i >= 0; --i )
		{
			MozzoIAC_EditCheckable current = this.components.get( i );
			if ( MozzoIAC_EditText.class.isInstance( current ) )
			{
				if ( ( (MozzoIAC_EditText) current ).editable )
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same search as hasNextEditable, but it also moves both selection indexes to the field found
	 * and refreshes highlighting. When nothing is found, the selection is left unchanged and null
	 * is returned.
	 */
	public MozzoIAC_EditCheckable getNextEditable( MozzoIAC_EditText component )
	{
		int position = this.components.indexOf( component );
		
		MozzoIAC_EditCheckable result = null;
		
		for ( int i = position + 1; i < this.components.size(); ++i )
		{
			MozzoIAC_EditCheckable current = this.components.get( i );
			if ( MozzoIAC_EditText.class.isInstance( current ) )
			{
				if ( ( (MozzoIAC_EditText) current ).editable )
				{
					result = current;
					this.selectedComponent = this.components.indexOf( current );
					this.selectedEditableComponent = this.selectedComponent;
					this.setSelected();
					break;
				}
			}
		}
		
		return result;
	}
	
	public MozzoIAC_EditCheckable getPreviousEditable( MozzoIAC_EditText component )
	{
		int position = this.components.indexOf( component );
		
		MozzoIAC_EditCheckable result = null;
		
		for ( int i = position - 1 ; i >= 0; --i )
		{
			MozzoIAC_EditCheckable current = this.components.get( i );
			if ( MozzoIAC_EditText.class.isInstance( current ) )
			{
				if ( ( (MozzoIAC_EditText) current ).editable )
				{
					result = current;
					this.selectedComponent = this.components.indexOf( current );
					this.selectedEditableComponent = this.selectedComponent;
					this.setSelected();
					break;
				}
			}
		}
		
		return result;
	}
	
	public void onChanged( MozzoMagView magView )
	{
		boolean applyRules = true;
		
		if ( this.rulesOnChangedIfFilled )
		{
			for ( MozzoIAC_EditCheckable current : this.components )
			{
				// A null or empty value counts as unfilled and suppresses the rules.
				if ( ( current.getValue() == null ) || ( current.getValue().length() == 0 ) )
				{
					applyRules = false;
					break;
				}
			}
		}
		
		// A missing RulesOnChanged key leaves the list null, and then nothing runs.
		if ( applyRules && ( this.rulesOnChanged != null ) )
		{
			for ( MozzoIAC_Rule rule : this.rulesOnChanged )
			{
				rule.apply( magView );
			}
		}
	}

	@Override
	public String getValue()
	{
		return null;
	}
}
