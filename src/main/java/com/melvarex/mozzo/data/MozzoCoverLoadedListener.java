/*
 * Callback that receives an issue once its cover image has been written to disk.
 */
package com.melvarex.mozzo.data;

public interface MozzoCoverLoadedListener
{
	void coverLoaded(MozzoIssue obj);
}
