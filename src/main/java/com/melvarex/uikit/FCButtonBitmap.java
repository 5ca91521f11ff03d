package com.melvarex.uikit;

import android.content.Context;
import android.widget.ImageView;

/**
 * A button that shows a drawable resource, such as an ad's close button.
 */
public class FCButtonBitmap extends ImageView
{
	public FCButtonBitmap( Context a_oContext, int a_nResId )
	{
		super( a_oContext );
		setImageResource( a_nResId );
	}
}
