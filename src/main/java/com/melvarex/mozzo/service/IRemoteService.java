package com.melvarex.mozzo.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface of the download service, RemoteService, as aidl would make it. The service runs in
 * the app's process, so the Stub hands itself out and needs no Proxy.
 */
public interface IRemoteService extends IInterface {

	public static abstract class Stub extends Binder implements IRemoteService {

		private static final String DESCRIPTOR = "com.melvarex.mozzo.service.IRemoteService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			return (IRemoteService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public void download(String contentId, String domain, boolean isMozzoReader) throws RemoteException;
	public void downloadWithDir(String contentId, String path, String domain, boolean isMozzoReader) throws RemoteException;
	public int getNbPages(String contentId) throws RemoteException;
	/** type "MZ", "IA", or null for both. */
	public long getFileLength(String contentId, String type) throws RemoteException;
	public long getCurrentLength(String contentId, String type) throws RemoteException;
	public boolean isDownloading(String contentId) throws RemoteException;
	public void cancel(String contentId) throws RemoteException;
	public void clientConnected(boolean connected) throws RemoteException;
	public void setDir(String dir) throws RemoteException;
}
