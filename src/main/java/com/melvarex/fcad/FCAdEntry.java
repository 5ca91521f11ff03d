/*
 * One ad parsed from campaign JSON by FCAdView, whose public fields FCAd and FCAdView read
 * directly.
 */
package com.melvarex.fcad;

import java.io.File;

public class FCAdEntry {
	
	//	Attributes
	//-----------------------
	
	// campaign 
	public String m_sStartDate, m_sEndDate;
	
	// media
	public boolean m_bEnabled, m_bOrientationHandled;
	public String m_sOrientationLocked, m_sContentIsAnURL;
        public boolean contentIsZIPFile;
        public String deliverContentStartDate; 
        public String deliverContentEndDate;
        public boolean deliverContentDuringAdActivationPeriod;
	public String m_sFileURL_Portrait, m_sFileURL_Landscape, m_sClickURL, m_sContentType;
        public String portraitFileModificationDate, landscapeFileModificationDate;
        public File decompressedHtmlFile;
	
	public int 	m_nDuration;
	public boolean m_bAutoClose, m_bOpenURL;
	public String m_sCloseUrl;

	/**
	 * Volatile because the campaign thread polls it while other threads set it true on load and
	 * false on close.
	 */
	public volatile boolean m_bAvailable = false;
	
}
