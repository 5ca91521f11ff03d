package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;
import android.util.Log;

import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MozzoBitmapManager {
	
	public static MozzoBitmapManager instance = new MozzoBitmapManager();
	
	public int MAX_SIZE = 0;
	
	private ArrayList<MozzoBitmap> bitmaps = new ArrayList<MozzoBitmap>();
	public Context context;
	public MozzoMzFile mzFile = null;
	public HashMap<String, ArrayList<MozzoBitmapLoadListener>> m_oCurrentDownloads = new HashMap<String, ArrayList<MozzoBitmapLoadListener>>();

	/**
	 * This is copied from MAX_SIZE when the instance is built, so it starts at 0. Assigning
	 * MAX_SIZE later does not change it; available has to be set as well.
	 */
	public int available = MAX_SIZE;
	
	private Options bitmapOptions = new Options();
	
	private MozzoBitmapManager() {
		bitmapOptions.inDither = false;
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;
	}


	public synchronized MozzoBitmap getFromMz(int offset, int sizeBmp, MozzoTile tile, MozzoPage page, boolean mini) throws IOException {

		MozzoBitmap found = null;

		try {
			// This probe read only checks whether dataFileStream is still usable. On IOException
			// it is reopened from the raw resource or from the .mz file. Its position does not
			// matter, because the loaders seek before reading.
			mzFile.dataFileStream.read();
		} catch (IOException e1) {
			if (mzFile.rawResId != -1) {
				mzFile.dataFileStream = new DataInputStream(context.getResources().openRawResource(mzFile.rawResId));
			} else {
				File file = MozzoFileProxy.getFile(mzFile.contentId + ".mz");
				mzFile.dataFileStream = new DataInputStream(new FileInputStream(file));
			}
		}

		// on incremente tous les compteurs d'utilisation des bitmap
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		while(i.hasNext())
			i.next().count++;

		// si le bitmap a deja ete charge on le retourne directement
		i = bitmaps.iterator();
		while (i.hasNext()) {
			found = i.next();
			if (found.source == 1 && found.offset == offset) {
				if(found.bmp != null) {
					// on decremente son compteur d'utilisation
					found.count--;
					found.lock = true;
					return found;
				} else {
					// Removing through the list rather than the iterator is only safe because the
					// loop breaks right after. A stale entry with no pixels is dropped and a fresh
					// load follows.
					bitmaps.remove(found);
					break;
				}
			}
		}


		int size = getBmpSizeFromMz(offset, sizeBmp);

		// A single bitmap needing the whole budget is refused. While MAX_SIZE is 0, every load
		// through this check returns null.
		if(size >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from MZ");
			return null;
		}


		try {
			// on libere de la memoire seulement si on utilise plus le quad de memoire 
			if(available - size < (MAX_SIZE>>2)) {
				freeUpSomeBmp(-1);
			}
		} catch(Exception e) {
			Log.i("MOZZO", "Not enough memory to load bitmap from MZ");
			return null;
		}

		MozzoBitmap bmp = new MozzoBitmap();


		try {
			bmp.source = 1;
			bmp.offset = offset;
			bmp.count = 0;
			bmp.uncompressedSize = size;
			bmp.bmp = getBmpFromMz(offset, sizeBmp);
		} catch(Exception e) {
			Log.e("MOZZO", "Exception caught while getting bitmap from mz (probably because of an OutOfMemory)", e);
			return null;
		}
		// An HD tile that can't be decoded is skipped. A page picture that can't be decoded fails
		// here, so that the page's load fails and the reader shows its error.
		if(bmp.bmp == null && tile != null) {
			return null;
		}
		
		bmp.width = bmp.bmp.getWidth();
		bmp.height =  bmp.bmp.getHeight();

		// on ajoute enfin le bitmap a la liste des bitmaps ouverts
		if (tile != null) {
			bmp.tile = tile;
			tile.bmp = bmp;
		}

		if (page != null) {
			bmp.page = page;
			bmp.mini = mini;
			if (mini) {
				page.mtb_bitmap = bmp;
			} else {
				page.tb_bitmap = bmp;
			}
		}


		// Locked entries are never chosen by freeUpSomeBmp, and nothing in this class clears lock.
		// A bitmap stays resident until its holder sets lock back to false.
		bmp.lock = true;
		
		available -= bmp.uncompressedSize;
		
		
		bitmaps.add(bmp);

		return bmp;
	}

	public synchronized MozzoBitmap getFromZip(String name, String zipFile) throws IOException {

		MozzoBitmap found = null;

		// on incremente tous les compteurs d'utilisation des bitmap
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		while(i.hasNext())
			i.next().count++;

		// si le bitmap a deja ete charge on le retourne directement
		i = bitmaps.iterator();
		while (i.hasNext()) {
			found = i.next();
			if (found.source == 0 && found.name.equals(name)) {
				if(found.bmp != null) {
					// on decremente son compteur d'utilisation
					found.count--;
					found.lock = true;
					return found;
				} else {
					bitmaps.remove(found);
					break;
				}
			}
		}


		int size = getBmpSizeFromZip(name, zipFile);

		if(size >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			return null;
		}

		try {
			// on libere de la memoire seulement si on utilise plus le quad de memoire 
			if(available - size < (MAX_SIZE>>2)) {
				freeUpSomeBmp(-1);
			}
		} catch(Exception e) {
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			return null;
		}

		MozzoBitmap bmp = new MozzoBitmap();

		bmp.source = 0;
		bmp.name = name;
		bmp.count = 0;
		bmp.uncompressedSize = size;
		bmp.bmp = getBmpFromZip(name, zipFile);
		if(bmp.bmp == null) {
			return null;
		}
		bmp.width = bmp.bmp.getWidth();
		bmp.height =  bmp.bmp.getHeight();

		bmp.lock = true;

		available -= bmp.uncompressedSize;
		
		bitmaps.add(bmp);

		return bmp;

	}

	public synchronized MozzoBitmap getFromZip(String name) throws IOException {

		MozzoBitmap found = null;

		// on incremente tous les compteurs d'utilisation des bitmap
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		while(i.hasNext())
			i.next().count++;

		// si le bitmap a deja ete charge on le retourne directement
		i = bitmaps.iterator();
		while (i.hasNext()) {
			found = i.next();
			if (found.source == 0 && found.name.equals(name)) {
				if (found.bmp != null) {
					// on decremente son compteur d'utilisation
					found.count--;
					found.lock = true;
					return found;
				} else {
					bitmaps.remove(found);
					break;
				}
			}
		}


		int size = getBmpSizeFromZip(name);

		if (size >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			return null;
		}

		try {
			// on libere de la memoire seulement si on utilise plus le quad de memoire 
			if (available - size < (MAX_SIZE>>2)) {
				freeUpSomeBmp(-1);
			}
		} catch(Exception e) {
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			return null;
		}

		MozzoBitmap bmp = new MozzoBitmap();

		bmp.source = 0;
		bmp.name = name;
		bmp.count = 0;
		bmp.uncompressedSize = size;
		bmp.bmp = getBmpFromZip(name);
		if(bmp.bmp != null) {
			bmp.width = bmp.bmp.getWidth();
			bmp.height =  bmp.bmp.getHeight();

			bmp.lock = true;

			available -= bmp.uncompressedSize;
			
			bitmaps.add(bmp);

			return bmp;
		} else
			return null;
	}

	/**
	 * freeUpSomeBmp relies on the caller holding the monitor; outside callers must go through this
	 * method.
	 */
	public synchronized void freeUpSomeBmpSync(int size) throws Exception {
		freeUpSomeBmp(size);
	}
	
	private void freeUpSomeBmp(int size) throws Exception {
		// With size -1 this unloads every unlocked bitmap, whatever the budget, and only then
		// stops looking. With a positive size it unloads only until available covers size, and
		// throws if no unlocked bitmap is left. After a -1 sweep size becomes 0, so a budget still
		// below zero ends in the throw.
		while(size == -1 || available - size < 0) {
			Iterator<MozzoBitmap> i = bitmaps.iterator();
			MozzoBitmap highestScore = null;

			while(i.hasNext()) {
				MozzoBitmap current = i.next();
				// on cherche le bitmap le plus gros et qui utilise le moins le bitmap
				if(highestScore == null && !current.lock) {
					highestScore = current;
				}else if(highestScore != null && highestScore.count < current.count && !current.lock) {
					highestScore = current;
				}else if(highestScore != null && highestScore.count == current.count && highestScore.uncompressedSize < current.uncompressedSize && !current.lock) {
					highestScore = current;
				}
			}

			if(highestScore == null) {
				if(size == -1) {
					// nothing left to unload: only wait while the memory budget is exceeded
					size = 0;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Log.e("MOZZO", "Interrupted Exception caught when freeing some bitmap memory", e);
					}
				} else {
					throw new Exception("Cannot free more memory");
				}
			} else {
				unloadImpl(highestScore);
			}
		}
	}

	private Bitmap getBmpFromZip(String name, String zipFile) throws IOException {
		Bitmap bmp = null;
		try {

			File file = MozzoFileProxy.getFile(name, mzFile.contentId + "/" + zipFile);

			bmp = BitmapFactory.decodeStream(
				new FileInputStream(file),
				null,
				bitmapOptions);
		} catch(OutOfMemoryError e) {
			Log.e("MOZZO", "OutOfMemoryError caught while loading bitmap from zip", e);
		}
		return bmp;
	}

	private Bitmap getBmpFromZip(String name) throws IOException {
		Bitmap bmp = null;
		try {

			File file = MozzoFileProxy.getFile(name, mzFile.contentId);

			bmp = BitmapFactory.decodeStream(
				new FileInputStream(file),
				null,
				bitmapOptions);
		} catch(OutOfMemoryError e) {
			Log.e("MOZZO", "OutOfMemoryError caught while loading bitmap from zip", e);
		}
		return bmp;
	}

	private int getBmpSizeFromZip(String name, String zipFile) throws IOException {

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		opts.inDither = false;
		opts.inPurgeable = true;

		File file = MozzoFileProxy.getFile(name, mzFile.contentId + "/" + zipFile);

		BitmapFactory.decodeStream(
			new FileInputStream(file),
			null,
			opts);

		// The multiply binds before the shift, so this is width*height*4, one ARGB_8888 pixel in 4
		// bytes. Example: 1024x768 gives 786432*4 = 3145728.
		return opts.outWidth * opts.outHeight<<2;
	}

	private int getBmpSizeFromZip(String name) throws IOException {

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		opts.inDither = false;
		opts.inPurgeable = true;

		try {
			File file = MozzoFileProxy.getFile(name, mzFile.contentId);

			BitmapFactory.decodeStream(
				new FileInputStream(file),
				null,
				opts);
		} catch (IOException e) {
			// Something went bad, do not get the size
			throw e;
		}

		return opts.outWidth * opts.outHeight<<2;
	}

	private int getBmpSizeFromMz(int offset, int size) throws IOException {

		byte[] bmpBytes = new byte[size];

		// fileStream and dataFileStream are shared, so the seek and the read must run under one
		// lock to stay paired.
		synchronized (MozzoMzFile.lockMZFile) {

			if(mzFile.fileStream != null) {
				FileInputStream fis = mzFile.fileStream;
				FileChannel fc = fis.getChannel();
				if(!fc.isOpen()){
					mzFile.openMZFile(context);
					fis = mzFile.fileStream;
					fc = fis.getChannel();
				}
				try {
					// The channel shares its position with fis, so this seek moves the read below
					// to offset.
					fc.position(offset);
					fis.read(bmpBytes, 0, bmpBytes.length);
				} catch(IOException e) {
					Log.e("MOZZO", "IOException while loading bitmap from mz to get info on it", e);
					throw e;
				}
			} else {
				mzFile.dataFileStream.reset();
				mzFile.dataFileStream.skipBytes(offset);

				try {
					mzFile.dataFileStream.read(bmpBytes, 0, bmpBytes.length);
				}catch(IOException e) {
					Log.e("MOZZO", "IOException while loading bitmap from mz to get info on it", e);
					throw e;
				}
			}
		}

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		opts.inDither = false;
		opts.inPurgeable = true;

		BitmapFactory.decodeByteArray(bmpBytes, 0, bmpBytes.length, opts);


		return opts.outWidth * opts.outHeight<<2;
	}

	private Bitmap getBmpFromMz(int offset, int size) throws IOException, Exception {

		try {
			byte[] bmpBytes = new byte[size];

			synchronized (MozzoMzFile.lockMZFile) {
				if(mzFile.fileStream != null) {
					FileInputStream fis = mzFile.fileStream;
					FileChannel fc = fis.getChannel();
					if(!fc.isOpen()){
						mzFile.openMZFile(context);
						fis = mzFile.fileStream;
						fc = fis.getChannel();
					}

					try {
						fc.position(offset);
						fis.read(bmpBytes, 0, bmpBytes.length);
					}catch(IOException e) {
						Log.e("MOZZO", "IOException while loading bitmap from mz to get info on it", e);
						throw e;
					}
				} else {
					mzFile.dataFileStream.reset();
					mzFile.dataFileStream.skipBytes(offset);

					try {
						mzFile.dataFileStream.read(bmpBytes, 0, bmpBytes.length);
					}catch(IOException e) {
						Log.e("MOZZO", "IOException while loading bitmap from mz to get info on it", e);
						throw e;
					}
				}
			}

			return BitmapFactory.decodeByteArray(bmpBytes, 0, bmpBytes.length);
		}catch(OutOfMemoryError e) {
			Log.e("MOZZO", "OutOfMemoryError caught while loading bitmap from mz", e);
			// Turning the error into an Exception lets getFromMz catch it and return null instead
			// of failing later.
			throw new Exception("OutOfMemory");
		}
	}


	public synchronized void unload(MozzoBitmap bmp) {
		// Adding 100 puts this bitmap ahead in eviction order, but only if it is unlocked. A
		// locked one is kept, and every other unlocked bitmap is freed anyway because size is -1.
		bmp.count+= 100;

		try {
			freeUpSomeBmp(-1);
		} catch (Exception e) {}
	}

	public synchronized void purgeMZ_Zip() {
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		ArrayList<MozzoBitmap> toRemove = new ArrayList<MozzoBitmap>();
		while(i.hasNext()) {
			MozzoBitmap current = i.next();
			// Matches are collected first, because unloadImpl removes from bitmaps and would break
			// this iteration. Locked entries are unloaded too.
			if(
				current.source == 0 
				|| current.source == 1) {
				toRemove.add(current);
			}
		}

		i = toRemove.iterator();

		while(i.hasNext()) {
			unloadImpl(i.next());
		}
	}

	public synchronized MozzoBitmap findFromZip(String name) {
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		while(i.hasNext()) {
			MozzoBitmap current = i.next();

			// Unlike the get methods this does not touch counts. It can return an entry whose bmp
			// is already null.
			if(current.source == 0 && current.name.equals(name)) {

				current.lock = true;

				return current;
			}
		}

		return null;
	}

	private void unloadImpl(MozzoBitmap bmp) {
		available += bmp.uncompressedSize;
		
		// Below API 11 pixel memory lives outside the Java heap and is released only by recycle().
		// From API 11 dropping the reference is enough.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			bmp.bmp.recycle();
		bmp.bmp = null;

		// on supprime les reference du quad
		if (bmp.tile != null) {
			bmp.tile.bmp = null;
		}

		if(bmp.page != null) {
			if(bmp.mini) {
				bmp.page.mtb_bitmap = null;
			} else {
				bmp.page.tb_bitmap = null;
			}
		}

		if(bmp.component != null)
			bmp.component.setMasking(null);

		bitmaps.remove(bmp);
	}

	/**
	 * The result is charged to available and listed, so that unloading it gives its budget back and
	 * takes it from the view, which then builds it again.
	 */
	public synchronized MozzoBitmap linkToComponent(Bitmap bmp, MozzoIACView view) {

		MozzoBitmap mBmp = new MozzoBitmap();

		mBmp.source = 5;
		mBmp.bmp = bmp;
		mBmp.width = bmp.getWidth();
		mBmp.height = bmp.getHeight();
		mBmp.uncompressedSize = (mBmp.width * mBmp.height)<<2;
		mBmp.component = view;
		
		available -= mBmp.uncompressedSize;
		
		view.setMasking(mBmp);
		mBmp.lock = true;

		bitmaps.add(mBmp);

		return mBmp;
	}

	private int getBmpSizeFromResource(int resource) throws Exception {
		Options opts = new Options();

		if(context == null || context.getResources() == null) {
			throw new Exception("Exception caught while getting resources");
		}
		InputStream resourceStream = context.getResources().openRawResource(resource);

		opts.inJustDecodeBounds = true;
		opts.inDither = false;
		opts.inPurgeable = true;

		BitmapFactory.decodeStream(resourceStream, null, opts);

		return opts.outWidth * opts.outHeight<<2;
	}

	private Bitmap getBmpFromResource(int resource) {
		Bitmap bmp = null;
		try {

			InputStream resourceStream = context.getResources().openRawResource(resource);
			bmp = BitmapFactory.decodeStream(resourceStream, null, bitmapOptions);

		} catch(OutOfMemoryError e) {
			Log.e("MOZZO", "OutOfMemory when getting bitmap from resource");
		}

		return bmp;
	}

	public synchronized MozzoBitmap getFromHD(String name) throws FileNotFoundException {
		MozzoBitmap found = null;

		// on incremente tous les compteurs d'utilisation des bitmap
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		while(i.hasNext())
			i.next().count++;

		// si le bitmap a deja ete charge on le retourne directement
		i = bitmaps.iterator();
		while(i.hasNext()) {
			found = i.next();
			if(found.source == 3 && found.name.equals(name)) {
				if(found.bmp != null) {
					// on decremente son compteur d'utilisation
					found.count--;
					found.lock = true;
					return found;
				} else {
					bitmaps.remove(found);
					break;
				}
			}
		}

		int size = getBmpSizeFromHD(name);

		if(size >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from HD");
			return null;
		}

		try {
			// on libere de la memoire seulement si on utilise plus le quad de memoire 
			if(available - size < (MAX_SIZE>>2)) {
				freeUpSomeBmp(-1);
			}
		} catch(Exception e) {
			Log.i("MOZZO", "Not enough memory to load bitmap from HD");
			return null;
		}


		MozzoBitmap bmp = new MozzoBitmap();

		bmp.name = name;
		bmp.source = 3;
		bmp.count = 0;
		bmp.uncompressedSize = size;
		bmp.bmp = getBmpFromHD(name);
		if(bmp.bmp == null) {
			return null;
		}
		bmp.width = bmp.bmp.getWidth();
		bmp.height =  bmp.bmp.getHeight();

		bmp.lock = true;
		
		available -= bmp.uncompressedSize;
		
		bitmaps.add(bmp);

		return bmp;
	}

	private int getBmpSizeFromHD(String name) {

		File file = MozzoFileProxy.getFile(name);

		FileInputStream resourceStream;
		try {
			resourceStream = new FileInputStream(file);


			Options opts = new Options();

			opts.inJustDecodeBounds = true;
			opts.inDither = false;
			opts.inPurgeable = true;

			BitmapFactory.decodeStream(resourceStream, null, opts);

			return opts.outWidth * opts.outHeight<<2;
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}

		// A missing file counts as size 0. getBmpFromHD then throws FileNotFoundException out of
		// getFromHD.
		return 0;
	}

	private Bitmap getBmpFromHD(String name) throws FileNotFoundException {
		Bitmap bmp = null;
		try {

			File file = MozzoFileProxy.getFile(name);
			FileInputStream resourceStream = new FileInputStream(file);
			bmp = BitmapFactory.decodeStream(resourceStream, null, bitmapOptions);
			
			
		} catch(OutOfMemoryError e) {
			System.out.println(e);
		}

		return bmp;
	}

	public synchronized MozzoBitmap getFromResources(int resource) {
		MozzoBitmap found = null;
		// on incremente tous les compteurs d'utilisation des bitmap
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		while(i.hasNext())
			i.next().count++;

		// si le bitmap a deja ete charge on le retourne directement
		i = bitmaps.iterator();
		while(i.hasNext()) {
			found = i.next();
			// For resources, offset holds the resource id. The source codes are 0 zip, 1 mz, 2
			// resource, 3 file, 4 URL, 5 a component's mask.
			if(found.source == 2 && found.offset == resource) {
				if(found.bmp != null) {
					// on decremente son compteur d'utilisation
					found.count--;
					found.lock = true;
					return found;
				} else {
					bitmaps.remove(found);
					break;
				}
			}
		}

		int size = 0;

		try {
			size = getBmpSizeFromResource(resource);
		} catch(Exception e) {
			return null;
		}


		if(size >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from resources");
			return null;
		}

		try {
			// on libere de la memoire seulement si on utilise plus le quad de memoire 
			if(available - size < (MAX_SIZE>>2)) {
				freeUpSomeBmp(-1);
			}
		} catch(Exception e) {
			Log.i("MOZZO", "Not enough memory to load bitmap from resources");
			return null;
		}

		MozzoBitmap bmp = new MozzoBitmap();

		bmp.source = 2;
		bmp.offset = resource;
		bmp.count = 0;
		bmp.uncompressedSize = size;
		bmp.bmp = getBmpFromResource(resource);
		if(bmp.bmp == null) {
			return null;
		}
		bmp.width = bmp.bmp.getWidth();
		bmp.height =  bmp.bmp.getHeight();
		bmp.lock = true;

		available -= bmp.uncompressedSize;
		
		bitmaps.add(bmp);

		return bmp;
	}
	
	public synchronized MozzoBitmap lockBitmap(MozzoBitmap bmp) {
		// An entry whose pixels were unloaded gives null, so the caller knows to request it again.
		if(bmp == null || bmp.bmp == null) {
			return null;
		}
		bmp.lock = true;
		
		return bmp;
	}
	
	public synchronized MozzoBitmap getBitmapFromURLAsync(final String a_sURL, final MozzoBitmapLoadListener a_oListener) {

		MozzoBitmap found = null;
	
		// Check if bitmap is already loaded
		// on incremente tous les compteurs d'utilisation des bitmap
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		while(i.hasNext())
			i.next().count++;

		// si le bitmap a deja ete charge on le retourne directement
		i = bitmaps.iterator();
		while(i.hasNext()) {
			found = i.next();
			if(found.source == 4
				&& found.URL.equals(a_sURL)) {
				if(found.bmp != null) {
					// on decremente son compteur d'utilisation
					found.count--;
					found.lock = true;
					return found;
				} else {
					bitmaps.remove(found);
					break;
				}
			}
		}
		
		// Make a thread that will do the blocking work in other thread
		Thread oLoadThread = new Thread() {
			
			public void run() {
				Bitmap oBmp = null;
				
				try {
					// We're not connected to the UI thread
					// The following URLConnection may block
					URL oURL = new URL(a_sURL);
					URLConnection oConnection = oURL.openConnection();
					oConnection.setUseCaches(true);
					
					oBmp = BitmapFactory.decodeStream(oConnection.getInputStream(), null, bitmapOptions);
					oConnection.getInputStream().close();
				} catch (MalformedURLException e) {
					forgetDownload(a_sURL);
					return;
				} catch (IOException e) {
					forgetDownload(a_sURL);
					return;
				}
				
				// The downloaded data could not be decoded as a bitmap
				if (oBmp == null) {
					forgetDownload(a_sURL);
					return;
				}
				
				// We know the bitmap has been downloaded
				// We lock the instance to prevent concurrent creation of a listeners list
				// as the listners list may be modified in UI thread
				synchronized (instance) {
				
					// We now have to make sure we can load it
					int nSize = oBmp.getWidth() * oBmp.getHeight() << 2;
					
					if (nSize >= MAX_SIZE) {
						// It cannot be loaded
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
							oBmp.recycle();
						forgetDownload(a_sURL);
					} else {
						// Unlike the other loaders, this frees only what nSize needs and gives up
						// on failure. No listener is called in that case.
						if (available < nSize)
							try {
								// Try to free some memory, if impossible, recycle
								freeUpSomeBmp(nSize);
							} catch (Exception e1) {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
									oBmp.recycle();
								forgetDownload(a_sURL);
								return;
							}
						
						MozzoBitmap oBitmap = new MozzoBitmap();
						oBitmap.source = 4;
						oBitmap.uncompressedSize = nSize;
						oBitmap.bmp = oBmp;
						oBitmap.width = oBitmap.bmp.getWidth();
						oBitmap.height = oBitmap.bmp.getHeight();
						oBitmap.count = 0;
						oBitmap.URL = a_sURL;
						
						available -= nSize;
						
						oBitmap.lock = true;
						
						bitmaps.add(oBitmap);
						
						// The lock order is instance first, then m_oCurrentDownloads, as in
						// getBitmapFromURLAsync. Taking them in the other order elsewhere could
						// deadlock.
						synchronized (m_oCurrentDownloads) {
							ArrayList<MozzoBitmapLoadListener> oListeners = m_oCurrentDownloads.get(a_sURL);
							
							// Notify listeners
							for (MozzoBitmapLoadListener oListener : oListeners)
								oListener.bitmapLoaded(oBitmap);
							
							// Unregister all listeners
							m_oCurrentDownloads.remove(a_sURL);
						}
					}
				}
			}
		};
		
		// Check if someone already asked for load in network
		synchronized (m_oCurrentDownloads) {
			// Only the first caller for a URL starts a download. Later callers are added to the
			// same listener list and get null back.
			if (m_oCurrentDownloads.containsKey(a_sURL)) {	
				// Add caller to listeners list and return
				ArrayList<MozzoBitmapLoadListener> oListeners = m_oCurrentDownloads.get(a_sURL);
				if (!oListeners.contains(a_oListener))
					oListeners.add(a_oListener);
				
				return null;
			} else {
				// Add caller and return
				ArrayList<MozzoBitmapLoadListener> oListeners = new ArrayList<MozzoBitmapLoadListener>();
				oListeners.add(a_oListener);
				m_oCurrentDownloads.put(a_sURL, oListeners);
			}
		}
		
		// The loading thread runs at lowest priority so network decoding yields to drawing.
		oLoadThread.setPriority(Thread.MIN_PRIORITY);
		oLoadThread.start();
		
		// A new download always returns null here; the bitmap reaches callers through bitmapLoaded
		// on the loading thread.
		return null;
	}	

	/**
	 * A download that failed calls no listener, since a listener redraws and asks again on
	 * bitmapLoaded; its URL is forgotten, so that the next request starts a new download.
	 */
	private void forgetDownload(String a_sURL) {
		synchronized (m_oCurrentDownloads) {
			m_oCurrentDownloads.remove(a_sURL);
		}
	}
}
