/*
 * Host callbacks the popup needs: the remote service, closing itself, and dimensions for sizing.
 */
package com.melvarex.mozzo.generic;

import com.melvarex.mozzo.service.IRemoteService;

public interface DownloadPopupListener {

	public IRemoteService getRemoteService();
	
	public void closeDownloadPopup();
	
	public int getHeight();
	
	public int getWidth();
}
