package com.melvarex.mozzo.IAC;

import java.util.ArrayList;

/**
 * Représentation d'un ensemble de diaporamas pour lesquels il y a des diaporamas liés
 */
public class MozzoIAC_DiapoGroup
{
    /** Ensemble des diaporamas du groupe */
    public ArrayList<MozzoIAC_Diapo> diaporamas;
    
    public MozzoIAC_DiapoGroup()
    {
        this.diaporamas = new ArrayList<MozzoIAC_Diapo>();
    }

    /**
     * Returns true at the first exact name match. A null diapoName matches nothing, and a
     * diaporama with a null name throws.
     */
    public boolean hasDiapoWithName( String diapoName )
    {
        boolean ret = false;

        for ( MozzoIAC_Diapo diapo : this.diaporamas )
        {
            if ( diapo.name.equals( diapoName ) )
            {
                ret = true;
                break;
            }
        }

        return ret;
    }
}
