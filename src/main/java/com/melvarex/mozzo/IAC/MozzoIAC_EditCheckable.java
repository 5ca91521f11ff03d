package com.melvarex.mozzo.IAC;

import java.util.ArrayList;

/**
 * IAC pouvant être vérifiées par le composant "Page de saisie"
 *
 */
public interface MozzoIAC_EditCheckable
{
	/**
	 * Vérifie la valeur de ce composant
	 */
	public abstract boolean check();

	/**
	 * Renvoie la liste des règles à appliquer si le test de ce composant est vrai ou faux
	 */
	public abstract ArrayList<MozzoIAC_Rule> getRulesForResult( boolean b );
	
	/**
	 * Rempli ce composant avec la valeur donnée
	 */
	public abstract void fillWithValue( String value );

	/**
	 * Attribue un groupe a ce composant
	 */
	public abstract void setGroup( MozzoIAC_EditGroup editGroup );
	
	/**
	 * Renvoie le groupe de saisie associé à ce composant
	 */
	public abstract MozzoIAC_EditGroup getGroup();
	
	/**
	 * Indique que ce composant est maintenant le composant sélectionné du groupe
	 * ( dans la cas où il existe un champ "Highlight sélection" dans le groupe )
	 */
	public abstract void setSelected();
	
	/**
	 * Renvoie la valeur du composant
	 * @return null si la valeur n'est pas modifiable ou compréhensible
	 */
	public abstract String getValue();	
}
