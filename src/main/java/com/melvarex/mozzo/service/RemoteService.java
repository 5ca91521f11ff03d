/*
 * Runs content downloads as a bound Android service. Clients use the binder stub to start a
 * download for a content id, poll its page count and progress, cancel it, and report whether they
 * are still connected. Each download is a MozzoIssue thread. It asks a file-info URL which of two
 * parts changed since the dates stored in FCCS_FileInfos, fetches the MZ file and the IA zip into
 * .tmp files, renames them, unzips the IA archive and records the new dates. The issues list and
 * paths map are guarded by LOCK and shared between binder calls and worker threads. The service
 * stops itself once no client is connected and the list is empty, and it deletes leftover .tmp
 * files on start and on destroy.
 */
package com.melvarex.mozzo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteService extends Service {
	
	/**
	 * Downloads in progress. A thread is added by the download calls and removes itself in the
	 * finally block of run, so membership is what isDownloading and purgeTmp test.
	 */
	private ArrayList<MozzoIssue> issues = new ArrayList<MozzoIssue>();
	/**
	 * Optional target directory per content id, set by downloadWithDir; without an entry, files go
	 * to the default MozzoFileProxy folder. Entries are only ever added, so a later plain download
	 * of the same id still uses the stored directory.
	 */
	private HashMap<String, String> paths = new HashMap<String, String>();
	
	/**
	 * Guards issues, paths and each issue's progress counters, which binder threads read while
	 * worker threads write them.
	 */
	private Object LOCK = new Object();

	//whether client is connected to this service
	private boolean clientConnected = false;
	
	/**
	 * Handed to clients by onBind. Its methods run on binder threads, not on the download threads.
	 */
	private IRemoteService.Stub remoteServiceStub = new IRemoteService.Stub() {

		@Override
		public void download(String contentId, String domain, boolean isMozzoReader)
				throws RemoteException {
			// The issue is registered before start, so isDownloading is already true when this
			// call returns.
			MozzoIssue issue = new MozzoIssue(contentId, domain, isMozzoReader, getApplicationContext());
			synchronized(LOCK) {
				issues.add(issue);
			}
			issue.start();
		}

		@Override
		public void downloadWithDir(String contentId, String path, String domain, boolean isMozzoReader)
				throws RemoteException {
			MozzoIssue issue = new MozzoIssue(contentId, domain, isMozzoReader, getApplicationContext());
			synchronized(LOCK) {
				issues.add(issue);
				paths.put(contentId, path);
			}
			issue.start();
		}

		// Linear search that returns the first issue with this id; if the same id was started
		// twice, only the older one is reported or cancelled.
		private MozzoIssue get(String contentId) {
			synchronized(LOCK) {
				for(MozzoIssue mi : issues) {
					if(mi.contentId.equals(contentId)) {
						return mi;
					}
				}
				return null;
			}
		}

		@Override
		public int getNbPages(String contentId) throws RemoteException { 
			synchronized(LOCK) {
				MozzoIssue mi = get(contentId);
				// -1 means no download of that id is running; a running one reports 0 until the MZ
				// header has been read.
				return mi != null ? mi.nbPages : -1;
			}
		}

		@Override
		public long getFileLength(String contentId, String type) throws RemoteException {
			synchronized(LOCK) {
				MozzoIssue mi = get(contentId);
				if(mi != null) {
					// MZ or IA selects one part; any other type, including null, gives
					// totalLength, which getFileInfo sets to the sum of both, e.g. 3000 + 2000 =
					// 5000.
					if(type != null && type.equals("MZ"))
						return mi.mzFileLength;
					else if(type != null && type.equals("IA"))
						return mi.iaFileLength;
					else
						return mi.totalLength;
				} else {
					return -1;
				}
			}
		}

		@Override
		public long getCurrentLength(String contentId, String type) throws RemoteException {
			synchronized(LOCK) {
				MozzoIssue mi = get(contentId);
				if(mi != null) {
					// Same selection as getFileLength; the counters grow by each chunk read, so
					// current over file length gives the progress of one part or of both.
					if(type != null && type.equals("MZ"))
						return mi.currentMZLength;
					else if(type != null && type.equals("IA"))
						return mi.currentIALength;
					else
						return mi.currentTotalLength;
				} else  {
					return -1;
				}
			}
		}

		@Override
		public boolean isDownloading(String contentId) throws RemoteException {
			// Turns false once the thread's finally block removes it, whether it finished, failed
			// or was cancelled.
			return get(contentId) != null;
		}

		@Override
		public void cancel(String contentId) throws RemoteException {
			MozzoIssue issue = get(contentId);
			// Only sets the volatile flag; the worker notices it after its next chunk, so the call
			// returns before the download actually stops.
			if(issue != null) issue.cancel = true;
		}

		@Override
		public void clientConnected(boolean connected) throws RemoteException {
			RemoteService.this.clientConnected = connected;
			// A disconnect stops the service at once only if no downloads remain; otherwise the
			// last finishing thread stops it.
			if(!RemoteService.this.clientConnected) {
				checkIfCanClose();
			}
				
		}
		
		@Override
		public void setDir(String dir) throws RemoteException {
			// Writes a static field, so the directory applies process-wide rather than to one
			// download.
			MozzoConsts.MOZZO_DIR=dir;
		}

	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Called on client disconnect and at the end of every download thread; both conditions must
	 * hold, so a connected client keeps the service alive even with nothing to download.
	 */
	private void checkIfCanClose() {
		synchronized(LOCK) {
			// only stops the service if there is no client connected
			// and no download left
			if(!clientConnected && issues.isEmpty()) 
				RemoteService.this.stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return remoteServiceStub;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		// Each start request clears leftover temp files, such as those left when the process was
		// killed mid-download.
		purgeTmp();
		return ret;
	}
	
	private void purgeTmp() {
		synchronized(LOCK) {
			//purge the tmp files (<id>.tmp, <id>_1.tmp) of the contents folder that no download in progress writes
			String[] files = MozzoFileProxy.getDir().list();
			// list() can return null, which ends the loop without deleting anything.
			for(int i = 0; files != null && i < files.length; i++) {
				if(files[i].endsWith(".tmp")) {
					// Maps both temp names to the id, e.g. 12.tmp gives 12, and 12_1.tmp gives
					// 12_1, then 12 once the trailing _1 is dropped.
					String contentId = files[i].substring(0, files[i].lastIndexOf(".")).replaceFirst("_1$", "");
					boolean downloading = false;
					for(MozzoIssue mi : issues) {
						if(mi.contentId.equals(contentId)) {
							downloading = true;
							break;
						}
					}
					if(!downloading) {
						File tmp = MozzoFileProxy.getFile(files[i]);
						tmp.delete();
					}
				}
			}
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		// When destroy follows checkIfCanClose, the list is empty, so every .tmp file in the
		// default folder is deleted.
		purgeTmp();
	}
	
	// doubles single quotes so the value can be used inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * One download job; run fetches file info, then the MZ part, then the IA part and its unzip,
	 * and the fields below are the progress the binder reads.
	 */
	class MozzoIssue extends Thread {
		
		public String		contentId;
		public String		domain;
		public Context		context;
		
		public int			nbPages			= 0;
		public long			mzFileLength 	= 0;
		public long			currentMZLength = 0;
		public long			iaFileLength 	= 0;
		public long			currentIALength = 0;
		public long			totalLength 	= 0;
		public long			currentTotalLength = 0;
		
		/**
		 * Volatile because cancel() sets it from a binder thread while run polls it.
		 */
		public volatile boolean cancel;
		
		public boolean		isMozzoReader;
		
		boolean dlMZFile	= false;
		boolean dlIAFile	= false;
		
		MozzoIssue(String contentId, String domain, boolean isMozzoReader, Context context) {
			this.contentId 	= contentId;
			this.domain 	= domain;
			this.context 	= context;
			
			this.isMozzoReader = isMozzoReader;
			this.cancel = false;
		}
		
		private HashMap<String, String> getFileInfo() {
			// Resets all progress, so a failed info request leaves both flags false and every
			// length 0, and run then downloads nothing.
			dlMZFile	= false;
			dlIAFile	= false;
			
			mzFileLength = 0;
			iaFileLength = 0;
			totalLength	 = 0;
			
			currentMZLength = 0;
			currentIALength = 0;
			currentTotalLength = 0;
			
			HashMap<String, String> result = new HashMap<String, String>();
			
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse;
				
				//get file infos
				if(isMozzoReader) {
					httpResponse = httpClient.execute(new HttpGet(GenericConsts.FILEINFOURL + "?ContentID=" + contentId + "&AdHoc=1"));
				} else {
					httpResponse = httpClient.execute(new HttpGet(GenericConsts.FILEINFOURL + "?ContentID=" + contentId));
				}
				// Any other status leaves the result empty and both flags false.
				if(httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					StringBuilder sbuilder = new StringBuilder();
					while((line = reader.readLine()) != null) {
						sbuilder.append(line);
					}
					is.close();
					
					//traite reponse
					JSONObject jsonRoot = new JSONObject(sbuilder.toString());
					String mzDate = jsonRoot.getString("ModificationDate");
					String iaDate = jsonRoot.getString("ModificationDate_1");
					
					//compare with local file dates
					MozzoDatabase.init(getApplicationContext());
					
					String localMZDate = "";
					String localIADate = "";
					
					Cursor c = MozzoDatabase.selectIfExists("FCCS_FileInfos", new String[]{"MZDate", "IADate"}, "ContentID = '" + escapeSql(contentId) + "'", null, null, null, null, true);
					if(c != null){
						if(c.moveToFirst()) {
							localMZDate = c.getString(c.getColumnIndex("MZDate"));
							localIADate = c.getString(c.getColumnIndex("IADate"));
						}
						c.close();
					}
					
					// A part is fetched only when the server date is non-empty and differs from
					// the stored one; with no stored row the local dates stay empty strings, so
					// any server date triggers a download. The date goes into the result for
					// saveFileInfo.
					if(mzDate != null && mzDate.length() > 0 && (localMZDate == null || !localMZDate.equals(mzDate))) {
						dlMZFile = true;
						mzFileLength = Long.parseLong(jsonRoot.getString("Length"));
						result.put("MZDATE", mzDate);
					}
					if(iaDate != null && iaDate.length() > 0 && (localIADate == null || !localIADate.equals(iaDate))) {
						dlIAFile = true;
						iaFileLength = Long.parseLong(jsonRoot.getString("Length_1"));
						result.put("IADATE", iaDate);
					}
				}
			} catch (ClientProtocolException e) {
				Log.e("MOZZO", "ClientProtocolException caught while getting file info", e);
			} catch (JSONException e) {
				Log.e("MOZZO", "JSONException caught while getting file info", e);
			} catch (NumberFormatException e) {
				Log.e("MOZZO", "NumberFormatException caught while getting file info", e);
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while getting file info", e);
			}
			// Computed after the try so it is set even when parsing failed part way; a part not
			// needed adds 0.
			totalLength = iaFileLength + mzFileLength;
			return result;
		}
		
		private void saveFileInfo(String infoToSave, HashMap<String, String> fileInfo) {
			MozzoDatabase.init(getApplicationContext());
			// A non-null cursor is taken as an existing row, which gets only this part's column
			// updated; otherwise a row is inserted with the other date empty, so that part still
			// counts as changed next time.
			Cursor c = MozzoDatabase.selectIfExists("FCCS_FileInfos", new String[]{"MZDate", "IADate"}, "ContentID = '" + escapeSql(contentId) + "'", null, null, null, null, true);
			if(c != null){
				if(infoToSave.equals("MZ"))
					MozzoDatabase.update("UPDATE FCCS_FileInfos SET MZDate = '" + escapeSql(fileInfo.get("MZDATE")) + "' WHERE ContentID = '" + escapeSql(contentId) + "'");
                else
					MozzoDatabase.update("UPDATE FCCS_FileInfos SET IADate = '" + escapeSql(fileInfo.get("IADATE")) + "' WHERE ContentID = '" + escapeSql(contentId) + "'");
                c.close();
			} else {
				if(infoToSave.equals("MZ"))
					MozzoDatabase.insert("INSERT INTO FCCS_FileInfos (ContentID, MZDate, IADate) VALUES ('" + escapeSql(contentId) + "', '" + escapeSql(fileInfo.get("MZDATE")) + "', '')");
				else
					MozzoDatabase.insert("INSERT INTO FCCS_FileInfos (ContentID, MZDate, IADate) VALUES ('" + escapeSql(contentId) + "', '', '" + escapeSql(fileInfo.get("IADATE")) + "')");
			}
		}
		
		private void downloadMZ(HashMap<String, String> fileInfo) throws ClientProtocolException, IOException {
			//download MZ file
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			// The domain is used as a plain prefix, with nothing inserted before the id.
			HttpResponse httpResponse = httpClient.execute(new HttpGet(domain + contentId + ".mz"));
			
			if(httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				
				final DataInputStream dis = new DataInputStream(httpEntity.getContent());
				File tmpMzFile = paths.get(contentId) != null ? 
							MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + ".tmp") : 
							MozzoFileProxy.getFile(contentId + ".tmp");
				final FileOutputStream fos = new FileOutputStream(tmpMzFile);
				DataOutputStream dafos = new DataOutputStream(fos);
				byte[] buffer = new byte[4096];
				int len;
				
				// The stream starts with a four-byte page count. It is read under LOCK so
				// getNbPages sees it, and is written back so the saved file keeps the same header.
				synchronized(LOCK) {
					nbPages = dis.readInt();
					dafos.writeInt(nbPages);
				}
				while(true) {
					// Copies up to 4096 bytes per pass; the counters exclude the four header
					// bytes, and cancel is checked only after a chunk is written.
					len = dis.read(buffer, 0, 4096);
					if(len >= 0) {
						fos.write(buffer, 0, len);
						Thread.yield();
						synchronized(LOCK) {
							currentMZLength += len;
							currentTotalLength += len;
						}
						if(cancel) break;
					} else break;
				}
				dafos.close();
				fos.close();
				// Closing the HTTP stream is left to a short-lived thread, so this one carries on
				// without waiting for the close.
				Thread t = new Thread() {
					public void run() {
						try{
							dis.close();
						} catch(Exception e) {}
					}
				};
				t.start(); //the input stream is closed on a separate thread
				
				// On cancel the partial file is deleted and no date is saved, so the next download
				// fetches the MZ file again.
				if(cancel) {
					//remove temp file
					tmpMzFile.delete();
				} else {
					if(paths.get(contentId) != null) {
						File fMZ = MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + ".tmp");
						fMZ.renameTo(MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + ".mz"));
					} else {
						File fMZ = MozzoFileProxy.getFile(contentId + ".tmp");
						fMZ.renameTo(MozzoFileProxy.getFile(contentId + ".mz"));
					}
					
					//save download date to avoid downloading currently available file
					saveFileInfo("MZ", fileInfo);
				}
				
			} else {
				Log.e("MOZZO", "In download service, server did not return code 200 on mz request");
			}
		}
		
		private void downloadIA() throws ClientProtocolException, IOException {
			//download IA file
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			// Fetched as id + _1.zip. Unlike the MZ file it has no header, and its date is saved
			// only after unzipIA succeeds.
			HttpResponse httpResponse = httpClient.execute(new HttpGet(domain + contentId + "_1.zip"));
			
			if(httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				
				final DataInputStream dis = new DataInputStream(httpEntity.getContent());
				File tmpIaFile = paths.get(contentId) != null ? 
						MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + "_1.tmp") : 
						MozzoFileProxy.getFile(contentId + "_1.tmp");
				final FileOutputStream fos = new FileOutputStream(tmpIaFile);
				DataOutputStream dafos = new DataOutputStream(fos);
				byte[] buffer = new byte[4096];
				int len;
				while(true) {
					len = dis.read(buffer, 0, 4096);
					if(len >= 0) {
						fos.write(buffer, 0, len);
						Thread.yield();
						synchronized(LOCK) {
							currentIALength += len;
							currentTotalLength += len;
						}
						if(cancel) break;
					} else break;
				}
				dafos.close();
				fos.close();
				Thread t = new Thread() {
					public void run() {
						try{
							dis.close();
						} catch(Exception e) {}
					}
				};
				t.start(); //the input stream is closed on a separate thread
			
			    // After a cancel, run also skips unzipIA, because it checks the same flag.
			    if(cancel) {
			    	 tmpIaFile.delete();
			    } else {
			    	if(paths.get(contentId) != null) {
			    		File fIATmp = MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + "_1.tmp");
			    		File fIA = MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + "_1.zip");
						fIATmp.renameTo(fIA);
			    	} else {
			    		File fIATmp = MozzoFileProxy.getFile(contentId + "_1.tmp");
			    		File fIA = MozzoFileProxy.getFile(contentId + "_1.zip");
			    		fIATmp.renameTo(fIA);
			    	}
			    }
		    } else {
			    Log.e("MOZZO", "In download service, server did not return code 200 on ia request");
		    }
		}
		
		private void unzipIA(HashMap<String, String> fileInfo) {
			
			try {
				// Contents are extracted into a folder named after the id, under the
				// downloadWithDir path when one was given.
				File fIaTargetDir = paths.get(contentId) != null ? 
						MozzoFileProxy.getDirWithDir(paths.get(contentId), contentId) : 
						MozzoFileProxy.getDir(contentId);
				File fIA = paths.get(contentId) != null ? 
						MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + "_1.zip") : 
						MozzoFileProxy.getFile(contentId + "_1.zip");
				
				ZipFile zipFile = new ZipFile(fIA);
				MozzoFileProxy.unzipInDir(fIaTargetDir, zipFile);
				MozzoFileProxy.unzipRecursive(fIaTargetDir);
				zipFile.close();
				
				// The zip is deleted only after extraction; an exception skips both the delete and
				// the date save, so the IA part is downloaded again later.
				fIA.delete();
				
				saveFileInfo("IA", fileInfo);
			} catch(Exception e) {
				Log.e("MOZZO", "Exception caught while unzipping IA file", e);
			}
		}
		
		@Override
		public void run() {
			try {		
				// Must run first: it sets dlMZFile, dlIAFile and the lengths that the later steps
				// and the progress calls rely on.
				HashMap<String, String> fileInfo = getFileInfo();
				
				if(dlMZFile) {
					downloadMZ(fileInfo);
				}
				
				// A cancel during the MZ part skips the IA part entirely.
				if(dlIAFile && !cancel) {
					downloadIA();
					
					if(!cancel) {
						unzipIA(fileInfo);
					}
			    }
			} catch(ClientProtocolException e) {
				Log.e("MOZZO", "Client protocol exception caught in download service", e);
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught in download service", e);
			} finally {
				// Removal happens on every path, including exceptions, so isDownloading turns
				// false and purgeTmp may delete this id's leftovers.
				synchronized(LOCK) {
					issues.remove(this);
				}
				// Called outside the synchronized block; checkIfCanClose takes LOCK itself.
				checkIfCanClose();
			}
		}
	}
}
