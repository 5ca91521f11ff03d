package com.melvarex.mozzo.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.IAC.MozzoIAC_DiapoGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_EditGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_GoToPage;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.IAC.MozzoIAComponentFactory;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoHDLoadedListener;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulation of a Mozzo Project file, defines method to load the whole file
 *
 */
public class MozzoMzFile {
	// File related attributes
	public int rawResId = -1;
	public boolean hasIAs = true;
	public FileInputStream fileStream;
	public DataInputStream dataFileStream;
	public String date;
	public String contentId;
	public String domain;
	public String name;

	// Publication attributes
	public int nbPages;
	public int width, height;
	private int tilesPerRow, tilesPerColumn;

	// Interactives elements
	private JSONObject jsonPages;
	private ArrayList<MozzoPage> pages;
	// Navigation scheme
	public ArrayList<ArrayList<Integer>> pageNavScheme = null;
	// Blocked transitions	
	public ArrayList<ArrayList<Integer>> blockedTransitions;
	// Button style
	// 0 - no navigation buttons
	// 1 - arrow images
	// 2 - numbered images
	public int buttonStyle = 0;
	public String buttonFile = "";
	// navigation elements sizes if buttonStyle 1 or 2 is selected
	public int navArrowWidth, navArrowHeight;
	public int navArrowUpX, navArrowUpY;
	public int navArrowDownX, navArrowDownY;
	public int navNumberX, navNumberY;
	public int navNumberWidth, navNumberHeight;

	/** Class attributes */

	/**
	 * lock to protect file access 
	 */
	public static final Object lockMZFile = new Object();

	/** Class-specific methods */

	/**
	 * Instantiate a MZ based on a raw resource.
	 * @param rawId resource id of the mz file in the raw directory
	 */
	public MozzoMzFile(int rawId, boolean hasIAs) {
		rawResId = rawId;
		this.hasIAs = hasIAs;
	}

	/**
	 * Instantiate a MZ based on a downloaded content
	 * @param contentId contentId of the mz file
	 */
	public MozzoMzFile(String contentId, String domain, String title, String date) {
		this.contentId = contentId;
		this.fileStream = null;
		this.pages = null;
		this.domain = domain;
		this.name = title;
		this.date = date;
	}

	/**
	 * Download the MZ file
	 * @param context activity context
	 * @param loadListener listener to be notified of download/read error
	 */
	public void download(final ProgressDialog prog, final Context context, final MozzoMzLoadedListener loadListener, final boolean loadIA) {
		// If archive already exist on the phone, no need to download it.
		File checkMZ = MozzoFileProxy.getFile(contentId + ".mz");
		if((checkMZ == null) || (!checkMZ.exists()))
		{
			Thread downloadThread = new Thread () {
				@Override
				public void run() {
					HttpResponse response;

					DefaultHttpClient httpClient = new DefaultHttpClient(); 
					HttpGet request = null;

					request = new HttpGet(""+domain+"/"+contentId+".mz");

					try {
						response = httpClient.execute(request);

						if(response.getStatusLine().getStatusCode() != 200) {
							throw new IOException("Error");
						}

						InputStream input = response.getEntity().getContent();

						try {
							File file = MozzoFileProxy.getFile(contentId+ ".mz", response.getEntity().getContentLength());
							FileOutputStream mzFile = new FileOutputStream(file);
							byte buffer[] = new byte[4096];

							long total = response.getEntity().getContentLength();
							long current = 0;

							// Indeterminate 
							if(total > 0)
								prog.setIndeterminate(false);
							else 
								prog.setIndeterminate(true);

							for(;;) {
								int length = input.read(buffer, 0, 4096);

								if(length <= 0) {
									break;
								}

								mzFile.write(buffer, 0, length);

								current += length;

								if(total > 0) {
									prog.setProgress((int)((current*100) / total));
								}
							}

							mzFile.close();
						}
						catch(MozzoNotEnoughSpaceException nes) {
							Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading mz file", nes);

							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									((Activity)context).showDialog(1010);
								}
							});
							loadListener.onMzLoadError(true);
							return;
						} finally {
							input.close();
						}

					} catch (ClientProtocolException e) {
						Log.e("MOZZO", "ClientProtocolException caught while downloading mz file", e);
						loadListener.onMzLoadError(true);
						return;
					} catch (IOException e) {
						Log.e("MOZZO", "IOException caught while downloading mz file", e);
						// A partial archive would pass for a downloaded one next time
						MozzoFileProxy.getFile(contentId + ".mz").delete();
						loadListener.onMzLoadError(true);
						return;
					}
					if(loadIA)
						downloadInteractivies(prog, context, loadListener);
					else
						loadListener.onMzLoaded(MozzoMzFile.this);
				}
			};

			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
		}
		else
		{
			if(loadIA)
				downloadInteractivies(prog, context, loadListener);
			else
				loadListener.onMzLoaded(MozzoMzFile.this);
		}
	}

	public void downloadInteractivies(final ProgressDialog prog, final Context context, final MozzoMzLoadedListener loadListener) {
		Thread downloadThread = new Thread () {
			@Override
			public void run() {
				HttpResponse response;

				DefaultHttpClient httpClient = new DefaultHttpClient(); 
				HttpGet request = null;
				request = new HttpGet("http://"+domain+"/MozzoMagV2/Contents/Publics/"+contentId+"_1.zip");


				try {
					response = httpClient.execute(request);

					if(response.getStatusLine().getStatusCode() != 200) {
						throw new IOException("Error");
					}

					InputStream input = response.getEntity().getContent();

					try {
						File file = MozzoFileProxy.getFile(contentId+"_1.zip", response.getEntity().getContentLength());
						FileOutputStream iasFile = new FileOutputStream(file);
						byte buffer[] = new byte[4096];

						long total = response.getEntity().getContentLength();
						long current = 0;

						// Indeterminate 
						if(total > 0)
							prog.setIndeterminate(false);
						else 
							prog.setIndeterminate(true);

						for(;;) {
							int length = input.read(buffer, 0, 4096);

							if(length <= 0) {
								break;
							}

							iasFile.write(buffer, 0, length);

							current += length;

							if(total > 0) {
								prog.setProgress((int)((current*100) / total));
							}
						}

						iasFile.close();
					}
					catch(MozzoNotEnoughSpaceException nes) {
						Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading interactivities", nes);

						loadListener.onMzLoadError(true);
						prog.cancel();
						return;
					} finally {
						input.close();
					}

				} catch (ClientProtocolException e) {
					Log.e("MOZZO", "ClientProtocolException caught while downloading interactivities", e);
					loadListener.onMzLoadError(true);
					prog.cancel();
					return;
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while downloading interactivities", e);
					loadListener.onMzLoadError(true);
					prog.cancel();
					return;
				}
				prog.cancel();
				loadListener.onMzLoaded(MozzoMzFile.this);  	
			}
		};

		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}

	/**
	 * Open the MZ file and set the dataFileStream to it
	 * dataFileStream will point to the MZ file header
	 * @param context activity context
	 * @throws FileNotFoundException MZ file does not exist
	 */
	public void openMZFile(Context context) throws FileNotFoundException {
		if(rawResId != -1) {
			// Load from raw Resource
			dataFileStream = new DataInputStream(context.getResources().openRawResource(rawResId));
			dataFileStream.mark(0);
		} else {
			// File Stream
			File file = MozzoFileProxy.getFile(contentId + ".mz");
			fileStream = new FileInputStream(file);
			dataFileStream = new DataInputStream(fileStream);
			dataFileStream.mark(0);
		}
	}

	/**
	 * Load all pages header
	 * @param context activity Context
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws JSONException
	 */
	public void load(Context context) throws IOException, FileNotFoundException, JSONException {
		try {
			openMZFile(context);

			int offset;

			// Read mz file header
			nbPages = dataFileStream.readInt();
			width = dataFileStream.readInt();
			height = dataFileStream.readInt();
			tilesPerColumn = dataFileStream.readInt();
			tilesPerRow = dataFileStream.readInt();

			if(nbPages < 0 || tilesPerColumn < 0 || tilesPerRow < 0) {
				throw new IOException("Invalid mz file header");
			}

			long nbTilesTotal = (long)tilesPerColumn * tilesPerRow;
			if(nbTilesTotal > Integer.MAX_VALUE) {
				throw new IOException("Invalid mz file header");
			}

			if(rawResId == -1) {
				// The page and tile table must fit inside the file
				long headerSize = (5L + (long)nbPages * (nbTilesTotal + 2)) << 2;
				if(headerSize > MozzoFileProxy.getFile(contentId + ".mz").length()) {
					throw new IOException("Invalid mz file header");
				}
			}

			int nbTiles;
			nbTiles = tilesPerColumn * tilesPerRow;

			// Offset to data
			offset = (5 + (nbPages*nbTiles) + (nbPages<<1))<<2;

			// Read information and create pages/tiles list
			MozzoPage mozzoPage;
			MozzoTile mozzoTile;
			pages = new ArrayList<MozzoPage>();

			for(int i = 0 ; i < nbPages ; ++i) {
				mozzoPage = new MozzoPage(offset, width, height, tilesPerRow, tilesPerColumn);

				for(int j = 0 ; j < nbTiles ; ++j) {
					mozzoTile = new MozzoTile(offset - mozzoPage.hd_offset, dataFileStream.readInt());
					offset += mozzoTile.size;

					mozzoPage.addTile(mozzoTile);
				}

				mozzoPage.tb_offset = offset;
				mozzoPage.tb_size = dataFileStream.readInt();			
				offset += mozzoPage.tb_size;

				mozzoPage.mtb_size = dataFileStream.readInt();			

				pages.add(mozzoPage);
			}

			// Read MTB header
			int i = 0, i_end = pages.size();
			for(i = 0 ; i < i_end ; ++i) {
				mozzoPage = pages.get(i);
				mozzoPage.mtb_offset = offset;
				offset += mozzoPage.mtb_size;
			}

		} catch(FileNotFoundException e) { 
			Log.e("MOZZO", "FileNotFoundException caught while loading mz file", e);
			throw e;
		} catch(IOException e) { 
			Log.e("MOZZO", "IOException caught while loading mz file", e);
			throw e;
		}

		if(hasIAs){
			loadInteractivities(context);
			loadNavScheme(context);
		}

	}

	private void loadNavScheme(Context context)
	{
		File fPageNav = MozzoFileProxy.getFile("pageNav.json", this.contentId);
		if (!fPageNav.exists()) return;

		// Initialize the navigation scheme information
		this.pageNavScheme = new ArrayList<ArrayList<Integer>>();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fPageNav), "ISO-8859-1"));

			StringBuilder sbuilder = new StringBuilder();
			String line = null;

			while((line = reader.readLine()) != null) {
				sbuilder.append(line);
			}

			reader.close();

			JSONObject jsonRoot = new JSONObject(sbuilder.toString());

			// Reading columns
			JSONArray jsonScheme = jsonRoot.getJSONArray("Scheme");
			for(int i=0;i < jsonScheme.length();i++){
				JSONArray jsonCurrentColumn = jsonScheme.getJSONArray(i);
				ArrayList<Integer> currentColumn = new ArrayList<Integer>();

				for(int j=0;j < jsonCurrentColumn.length();j++)
					currentColumn.add(new Integer(jsonCurrentColumn.getInt(j)));

				pageNavScheme.add(currentColumn);
			}

			// Reading blocked transitions
			JSONArray jsonBlockedTransitions = jsonRoot.getJSONArray("BlockedTransitions");
			blockedTransitions = null;
			if (jsonBlockedTransitions != null) {
				if(jsonBlockedTransitions.length() > 0)
					blockedTransitions = new ArrayList<ArrayList<Integer>>();

				for (int i=0;i<jsonBlockedTransitions.length();i++){
					JSONArray jsonBlockedTransition = jsonBlockedTransitions.getJSONArray(i);
					ArrayList<Integer> blockedTransition = new ArrayList<Integer>();
					blockedTransition.add(jsonBlockedTransition.getInt(0));
					blockedTransition.add(jsonBlockedTransition.getInt(1));
					blockedTransition.add(jsonBlockedTransition.getInt(2));
					blockedTransitions.add(blockedTransition);
				}
			}

			buttonStyle = jsonRoot.getInt("ButtonStyle");
			buttonFile = jsonRoot.getString("ButtonFile");

			// Arrows info
			if(buttonStyle == 1){
				this.navArrowWidth = jsonRoot.getInt("ArrowWidth");
				this.navArrowHeight = jsonRoot.getInt("ArrowHeight");
				this.navArrowUpX = jsonRoot.getInt("ArrowUpX");
				this.navArrowUpY = jsonRoot.getInt("ArrowUpY");
				this.navArrowDownX = jsonRoot.getInt("ArrowDownX");
				this.navArrowDownY = jsonRoot.getInt("ArrowDownY");
			} else if(buttonStyle == 2){
				//Text info
				this.navNumberWidth = jsonRoot.getInt("NumberWidth");
				this.navNumberHeight = jsonRoot.getInt("NumberHeight");
				this.navNumberX = jsonRoot.getInt("NumberX");
				this.navNumberY = jsonRoot.getInt("NumberY");		
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load the JSON file containing page interactive elements information.
	 * This method should be called before {@link #loadAllComponents}
	 * @param context activity context
	 * @throws JSONException
	 * @throws IOException
	 */
	private void loadInteractivities(Context context) throws JSONException, IOException {
		// Initialize pages information
		File fInteractivities = MozzoFileProxy.getFile("published.json", this.contentId);
		if(fInteractivities.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fInteractivities), "ISO-8859-1"));

				StringBuilder sbuilder = new StringBuilder();
				String line = null;

				while((line = reader.readLine()) != null) {
					sbuilder.append(line);
				}

				reader.close();
				try {
					JSONObject publishedJSONRoot = new JSONObject(sbuilder.toString());
					try{
						audioFile = publishedJSONRoot.getString("AudioFile");
					} catch(Exception e){
						audioFile = null;
					}
					
					try{
						audioFileLoop = publishedJSONRoot.getBoolean("AudioFileLoop");
					} catch(Exception e){
						audioFileLoop = false;
					}
					
					try{
						audioFileVolume = publishedJSONRoot.getInt("AudioVolume");
					} catch(Exception e){
						audioFileVolume = 100;
					}
					jsonPages = publishedJSONRoot.getJSONObject("Pages");					
				} catch(JSONException e) {
					Log.e("MOZZO", "JSON Exception caught while loading interactivities", e);
					throw e;
				}
			} catch(IOException e) {
				Log.e("MOZZO", "IOException caught while loading interactivities", e);
				throw e;
			}
		}
	}

	/**
	 * Initialize all JSON-encoded components of each pages.
	 * This method should be called after {@link #loadInteractivities}.
	 * Also links components needing other components (diapo groups, edit groups, buttons)
	 * @param context activity context
	 * @throws JSONException
	 */
	public void loadAllComponents(Context context, MozzoMagView magView) throws JSONException {
		ArrayList<MozzoIAComponent> components, result;
		int i, i_end;

		MozzoPage currentPage;
		i = 0; i_end = pages.size();
		for(;i < i_end;i++) {	// Each page
			result = new ArrayList<MozzoIAComponent>();

			// Check if the json file has been loaded
			if(jsonPages != null) {
				String pageName = (i < 10 ? "00" : i < 100 ? "0" : "") + // zero-pads the page number to three digits
						Integer.toString(i);

				try {
					// Extract page JSON description
					JSONObject jsonPage = jsonPages.getJSONObject(pageName);

					// Enumerate all interactive elements in this page
					// and create component for each interactive element
					// By adding it to the list.
					JSONArray jsonPageComponents = jsonPage.getJSONArray("Components");
					int j = 0, j_end = jsonPageComponents.length();
					for(;j < j_end;++j) {
						MozzoIAComponent nextComponent = MozzoIAComponentFactory.instanciate(
								context, jsonPageComponents.getJSONObject(j), 
								this, pages.get(i), magView, i);
						if(nextComponent != null) {
							result.add(nextComponent);	
						}
					}
				} catch(JSONException e) {
				}

			}

			Iterator<MozzoIAComponent> componentIterator = result.iterator();
			ArrayList<MozzoIAC_DiapoGroup> diapoGroups = new ArrayList<MozzoIAC_DiapoGroup>();
			while(componentIterator.hasNext()) {
				MozzoIAComponent currentComponent = componentIterator.next();
				if(MozzoIAC_Diapo.class.isInstance(currentComponent)) {
					MozzoIAC_Diapo currentDiapo = (MozzoIAC_Diapo)currentComponent;
					if(currentDiapo.diapoLinkedName != null && currentDiapo.diapoLinkedName.length()>0) {
						// Search in the list, if there is already a diapo group associated with this name
						Iterator<MozzoIAC_DiapoGroup> groupIterator = diapoGroups.iterator();
						boolean found = false;
						while(groupIterator.hasNext()) {
							MozzoIAC_DiapoGroup currentGroup = groupIterator.next();
							found = currentGroup.hasDiapoWithName(currentComponent.name);
							if(found) {
								currentDiapo.group = currentGroup;
								break;
							}
						}
						if(!found) {
							// loop through the list and add all diapo with the right name. 
							MozzoIAC_DiapoGroup group = new MozzoIAC_DiapoGroup();

							for(int j=0;j<currentDiapo.diapoLinkedName.length();j++) {

								// loop through the list and find the diapo with the right name
								Iterator<MozzoIAComponent> cIterator = result.iterator();
								while(cIterator.hasNext()) {
									MozzoIAComponent currentC = cIterator.next();
									if(MozzoIAC_Diapo.class.isInstance(currentC) && 
											currentC.name.equals(currentDiapo.diapoLinkedName.getString(j))) {
										group.diaporamas.add((MozzoIAC_Diapo)currentC);
										break;
									}
								}

							}
							currentDiapo.diapoLinkedName = null;
							currentDiapo.group = group;
							diapoGroups.add(group);
						}
					}
				} else if(MozzoIAC_EditGroup.class.isInstance(currentComponent)) {
					MozzoIAC_EditGroup currentEditGroup = (MozzoIAC_EditGroup)currentComponent;
					currentEditGroup.linkToComponents(result);
				}
			}

			//Will add components for slide navigation if needed 
			if(pageNavScheme != null && magView.slideMode){
				// lets find in which column this page is
				int columnIndex = getColumnForPage(i);
				// lets get the correct column numer; a page out of the scheme gets no buttons
				ArrayList<Integer> column = columnIndex == -1 ? new ArrayList<Integer>() : pageNavScheme.get(columnIndex);
				// Do we need up and down arrows ?
				if(column.size() > 1){
					int posInColumn = getPageIndexInColumn(i);
					if(buttonStyle == 1){
						for (int p=0;p<column.size();p++){
							// only the arrows of this page's place in the column
							if(p != posInColumn) continue;
							int dstPageDest;
							String imgName;
							if(p>0){
								dstPageDest = column.get(p-1);						
								imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide_up.png";
								result.add( new MozzoIAC_GoToPage(context, dstPageDest, imgName, this.navArrowUpX, this.navArrowUpY, this.navArrowWidth, this.navArrowHeight, this));
							}
							if(p+1<column.size()){
								dstPageDest = column.get(p+1);
								imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide_down.png";
								result.add( new MozzoIAC_GoToPage(context, dstPageDest, imgName, this.navArrowDownX, this.navArrowDownY, this.navArrowWidth, this.navArrowHeight, this));
							}
						}
					} else if (buttonStyle == 2){
						int currentY = this.navNumberY;
						int dstPageDest;
						String imgName;
						for (int p=0;p<column.size();p++){
							dstPageDest = column.get(p);
							if(posInColumn == p){
								dstPageDest = -1;
								imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide" + (p+1) + "_s.png";							
							} else {
								imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide" + (p+1) + ".png";
							}
							result.add( new MozzoIAC_GoToPage(context, dstPageDest, imgName, this.navNumberX, currentY, this.navNumberWidth, this.navNumberHeight, this));
							currentY += this.navNumberHeight;
						}
					}
				}
			}

			// Store the result
			currentPage = pages.get(i);
			currentPage.components = result;	
			if(result.size() == 0)
				continue;
			componentIterator = result.iterator();
			MozzoIAComponent currentComponent;
			while(componentIterator.hasNext()) {
				currentComponent = componentIterator.next();
				if(currentComponent.getClass() == MozzoIAC_Button.class) {
					MozzoIAC_Button button = (MozzoIAC_Button) currentComponent;
					Iterator<String> linkedIterator = button.linkedComponents.iterator();
					while(linkedIterator.hasNext()) {
						String currentCmpt = linkedIterator.next();
						Iterator<MozzoIAComponent> destIterator = result.iterator();
						while(destIterator.hasNext()) {
							MozzoIAComponent destComponent = destIterator.next();
							if(destComponent.name.equals(currentCmpt)) {
								destComponent.activateWithPicto = true;
								break;
							}
						}
					}
				}
			}
		}

		// Clear interactivities data
		jsonPages = null;
	}

	/**
	 * Create the appropriate MozzoIAComponent for the page at the given index.
	 * This method should be called after {@link #loadAllComponents}
	 * @param index page index
	 * @param context activity context
	 * @return null if no component are on this page, an array of all the components to display in the page else.
	 */
	public ArrayList<MozzoIAComponent> loadComponents(int index, Context context, MozzoMagView magView) {
		if(index >= 0 && index < pages.size()) {
			ArrayList<MozzoIAComponent> components = pages.get(index).components;
			if(components == null)
				return null;

			Iterator<MozzoIAComponent> i = components.iterator();
			MozzoIAComponent currentComponent;
			int nLayer = 0;
			while(i.hasNext()) {
				currentComponent = i.next();
				currentComponent.initializeForView(pages.get(index), magView, nLayer);
				++nLayer;
			}

			return components;
		} else {
			return null;
		}
	}

	/**
	 * Load the high-resolution tiles for the page at the given index.
	 * @param index page index
	 * @param listener HD finished loading callback
	 */
	public void loadHD(int index, MozzoHDLoadedListener listener) {
		if((index >= 0) && (index < pages.size())) {
			pages.get(index).loadHD(listener);
		}
	}

	/**
	 * Load mtb for the given index.
	 * @param index page index
	 * @throws IOException
	 */
	public void load(int index) throws IOException {
		if((index >= 0) && (index < pages.size())) {
			pages.get(index).load();
		}
	}

	/**
	 * Unload mtb for the given index.
	 * @param index page index
	 */
	public void unload(int index) {
		if((index >= 0) && (index < pages.size())) {
			pages.get(index).unload();
		}
	}

	/**
	 * Unload HD tiles for the given index.
	 * @param index page index
	 */
	public void unloadHD(int index) {
		if((index >= 0) && (index < pages.size())) {
			pages.get(index).unloadHD();
		}
	}

	public MozzoPage getPage(int index) {
		if((index >= 0) && (index < pages.size())) {
			return pages.get(index);
		}

		return null;
	}

	/**
	 * Unload all the pages and close the filestream
	 */
	public void destroy() {
		
		if(audioPlayer!=null){
			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
		}
		
		if(pages != null) {
			Iterator<MozzoPage> i = pages.iterator();

			while(i.hasNext()) {
				MozzoPage page = i.next();
				page.unload();
			}
		}
		try {
			if(fileStream != null)
				fileStream.close();
		} catch(IOException e) {
			Log.e("MOZZO", "IOException caught while closing mz file stream", e);
		}
		MozzoBitmapManager.instance.purgeMZ_Zip();
	}


	/***********************************************************
	 * Function for tab navigation
	 ***********************************************************/

	/**
	 * @param page The index of the page checked
	 * @return The index of the column associated with the page, -1 if page is not in the navigation scheme
	 */
	public int getColumnForPage(int page){
		int result = -1;
		// Find the column
		Iterator<ArrayList<Integer>> columnIter = pageNavScheme.iterator();
		ArrayList<Integer> currentColumn = null;
		while(columnIter.hasNext()){
			currentColumn = columnIter.next();
			Iterator<Integer> pageIter = currentColumn.iterator();
			while(pageIter.hasNext()){
				if(pageIter.next().intValue() == page){
					result = pageNavScheme.indexOf(currentColumn);
					break;
				}				
			}
			if(result != -1) break;
		}
		return result;
	}

	/**
	 * @param page The index of the page 
	 * @return Returns the vertical index of this page in the associated column, -1 if it's not in the navigation scheme.
	 */
	public int getPageIndexInColumn(int page){
		int result = -1;
		// Find the column
		int columnIndex = getColumnForPage(page);
		if(columnIndex != -1){
			ArrayList<Integer> column = pageNavScheme.get(columnIndex);			
			Iterator<Integer> pageIter = column.iterator();
			while(pageIter.hasNext()){
				Integer currentPage = pageIter.next();
				if(currentPage.intValue() == page) {
					result = column.indexOf(currentPage);
					break;
				}
			}
		}

		return result;
	}

	public int getPageInScheme(int row, int col){
		int result = -1;
		// Check column validity
		if(col >= 0 && col < pageNavScheme.size()){
			ArrayList<Integer> column = pageNavScheme.get(col);
			if(row >= 0 && row < column.size()){
				result = column.get(row);
			}
		}

		return result;
	}


	/**
	 * Check if a transition is blocked or not based on page scheme
	 * @param src Source page index current one
	 * @param dst Destination page index
	 * @return true if transition is blocked 
	 */
	public boolean isBlockedTransition(int src, int dst){
		boolean bResult = false;
		// no blocked transition for this interactive
		if(blockedTransitions == null) return bResult;

		Iterator<ArrayList<Integer>> blockedIt = blockedTransitions.iterator();
		while(blockedIt.hasNext()){
			ArrayList<Integer> blockedTransition = blockedIt.next();
			if(
					((blockedTransition.get(0).intValue() == src && blockedTransition.get(1).intValue() == dst) ||
							blockedTransition.get(1).intValue() == src && blockedTransition.get(0).intValue() == dst)						
			){	
				// We've got a match
				// Next check it's associated direction
				int direction = blockedTransition.get(2).intValue();
				if(
						(direction == 2) ||
						(direction == 1 && blockedTransition.get(0).intValue() == src) ||
						(direction == 0 && blockedTransition.get(1).intValue() == src)
				){
					bResult = true;
					break;
				}
			}// No match we keep looping
		}
		return bResult;
	}




	/**
	 * A request for a page change has been done
	 * @param direction Requested direction
	 * @param fromPage Current index
	 * @param pagePerScreen Number of pages per screen
	 * @param lastPage Previously displayed page index
	 * @return new current index if allowed. -1 if out of range or asked destination is blocked
	 */
	public int getPageIndexForDirection(int direction, int fromPage, int pagePerScreen, int lastPage){
		int result = -1;
		// if no navigation scheme we do the default stuff
		if(pageNavScheme != null){
			// Retrieve current index
			int currentColumn = getColumnForPage(fromPage);
			int pageIndexInColumn = getPageIndexInColumn(fromPage);

			if(direction == 3){
				// Next column; check if we're not jumping right back to a previous column
				int lastPageColumnIndex = getColumnForPage(lastPage);
				if(lastPageColumnIndex!= -1 && lastPageColumnIndex == currentColumn+1){
					result = lastPage;
				} else {
					result = getPageInScheme(0, currentColumn+1);
				}
			} else if(direction == 4){
				// Previous column
				int lastPageColumnIndex = getColumnForPage(lastPage);
				if(lastPageColumnIndex!= -1 && lastPageColumnIndex == currentColumn-1){
					result = lastPage;
				} else {
					result = getPageInScheme(0, currentColumn-1);
				}
			} else if(direction == 1){
				// we increase vertically inside a column			
				result = getPageInScheme(pageIndexInColumn+1, currentColumn);
			} else if(direction == 2){
				// we decrease vertically inside a column			
				result = getPageInScheme(pageIndexInColumn-1, currentColumn);
			}	

		} else {
			// Using default behavior
			if(direction == 3){
				// next page
				if(pagePerScreen == 1)
					result = fromPage+1;
				else result =fromPage + 1 + ((fromPage & 1) == 1 ? 1 : 0);
			} else	if(direction == 4){
				// previous page
				if(pagePerScreen == 1)
					result =fromPage-1;
				else result =fromPage - 1 - ((fromPage & 1) == 1 ? 0 : 1);
			}
		}

		if(result<0 || result >= nbPages){
			result = -1;
		} else if(isBlockedTransition(fromPage,result)){
			result = -1;
		}

		return result;
	}


	public String audioFile;
	public int audioFileVolume;
	public boolean audioFileLoop;
	public MediaPlayer audioPlayer = null;
	
	public void resume(){
		playAudio();
	}
	
	public synchronized void playAudio(){
		if(this.audioFile == null || this.audioFile.length() == 0) return;
		if(audioPlayer!=null){
			audioPlayer.stop();
			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
		}


		audioPlayer = new MediaPlayer();
		File file = MozzoFileProxy.getFile(this.audioFile, this.contentId);
		try {
			audioPlayer.setVolume(audioFileVolume / 100.0f, audioFileVolume / 100.0f);
			audioPlayer.setDataSource(file.getAbsolutePath());
		} catch (Exception e) {
		}

		audioPlayer.setLooping(audioFileLoop);
		try {
			audioPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		audioPlayer.start();
	}
	
	public synchronized void muteBackAudio(){
		if(audioPlayer!=null){
			if(audioPlayer.isPlaying()){
				audioPlayer.pause();
			}
			else
			{
				audioPlayer.start();
			}
		}
	}
}
