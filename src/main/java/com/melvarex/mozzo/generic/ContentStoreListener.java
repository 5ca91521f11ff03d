/*
 * Callback raised when a content store has finished initializing.
 */
package com.melvarex.mozzo.generic;

public interface ContentStoreListener
{
	void contentStoreInitialized();
}
