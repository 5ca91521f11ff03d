/*
 * Contract for a content store that initializes and exposes its view.
 */
package com.melvarex.mozzo.generic;

import android.view.View;

public interface ContentStoreController
{
	void initializeStore();
	View getView();
}
