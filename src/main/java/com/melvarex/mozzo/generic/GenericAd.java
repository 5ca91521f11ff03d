/*
 * Keeps ad state in static fields shared by every instance. getNextActivityClass returns whatever
 * was stored in theClass, and deliverContentInPeriod sets the delivery flag and dates only when
 * both dates are non-null.
 */
package com.melvarex.mozzo.generic;

import com.melvarex.fcad.FCAd;

public class GenericAd extends FCAd {

	public static Class<?> theClass = null;
	public static boolean IS_CONTENT_DELIVRED_BY_INTERSTITIAL = false;
	public static String CONTENT_DELIVRED_BY_INTERSTITIAL_START_DATE;
	public static String CONTENT_DELIVRED_BY_INTERSTITIAL_END_DATE;
	 
	@Override
	public Class<?> getNextActivityClass() {
		return theClass;
	}

	@Override
	public void deliverContentInPeriod(String startDate, String endDate) {
		// If either date is null, only the flag is cleared; the previously stored start and end
		// dates stay as they were.
		if ((startDate != null) && (endDate != null)) {
			IS_CONTENT_DELIVRED_BY_INTERSTITIAL = true;
			CONTENT_DELIVRED_BY_INTERSTITIAL_START_DATE = startDate;
			CONTENT_DELIVRED_BY_INTERSTITIAL_END_DATE = endDate;
		} else {
			IS_CONTENT_DELIVRED_BY_INTERSTITIAL = false;
		}
	}

}
