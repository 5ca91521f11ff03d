/*
 * A LibraryController subclass that swaps the parent's store, header and library views for a kiosk
 * header and a kiosk library, and lets the user switch between kiosks parsed from JSON. Each kiosk
 * maps a displayed description to an app id. setKiosque points MozzoFileProxy.overloadedDir at a
 * per-app directory and builds a fresh ContentStore for it; initializeStore and
 * contentStoreInitialized then hand that store to the library. Gestures are routed by priority:
 * none while a download or delete popup exists, then the info popup, then the supplement view,
 * then the library if the gesture started over it. Measuring and layout let the library overlap
 * the bottom quarter of the header.
 */
package com.melvarex.mozzo.generic;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiosqueController extends LibraryController {

	  private KiosqueHeader kiosqueHeader = null;
	  private KiosqueLibrary kiosqueLibrary=null;

	  /**
	   * Maps description to app id. A repeated description keeps only the last entry. HashMap
	   * order is unspecified, so the list order and the pick for a single kiosk do not follow the
	   * JSON order.
	   */
	  private HashMap<String,String> kiosques=null;
	  
	  /**
	   * App id of the active kiosk; it is null until the first setKiosque and is used to skip
	   * re-selecting the same kiosk.
	   */
	  private String appId=null;
	  private Context context=null;
	  
	  public KiosqueController(Context context,String kiosqueJSON) {
	    super(context,"", false, false);
	    
	    this.context=context;
	    
	    //On vire les vues du parent
	    this.removeView(store);
	    this.removeView(header);
	    this.removeView(library);
	    store = null;
	    header = null;
	    library = null;

	    //On crée notre liste de kiosque valides
	    kiosques=new HashMap<String, String>();
	    
	    String defaultKiosque=null;
	    String defaultDescription=null;
	    
	    //Récupération du JSON
	    try {
	    	
	    	// Any parse error, including a missing "appid" array or a missing field in an entry,
	    	// is logged and ends parsing. Entries read before the error stay in the map, so a
	    	// partial list can still be used.
	    	JSONObject jsonRoot=new JSONObject(kiosqueJSON);
	    	JSONArray appIds=jsonRoot.getJSONArray("appid");
	    	
	    	// A default only counts when it is a non-empty string.
	    	if(jsonRoot.has("default") && jsonRoot.getString("default").length()>0) {
	    		defaultKiosque=jsonRoot.getString("default");
	    	}
	    	
	    	for(int i=0;i<appIds.length();i++) {
	    		
	    		JSONObject currentAppId=appIds.getJSONObject(i);
	    		String appId=currentAppId.getString("appidSlave");
	    		String description=currentAppId.getString("description");
	    		
	    		// defaultDescription is only found when some entry's appidSlave equals the
	    		// default. Otherwise the default is still launched below, with a null name.
	    		if(defaultKiosque!=null && appId.equals(defaultKiosque)) {
	    			defaultDescription=description;
	    		}
	    		// For example, two entries both described as "A" leave one key, mapped to the
	    		// second entry's app id.
	    		kiosques.put(description,appId);
	    	}
	    	
	    	
	    	
	    	
	    } catch (Exception e) {
	    	Log.e("MOZZO","JSONException caught while initalizing kiosks",e);
	    }
	    
	    //On créé et ajoute la library
	    kiosqueLibrary = new KiosqueLibrary(context, this);
	    addView(kiosqueLibrary);
    
	    //On créé et ajoute le header
	    kiosqueHeader = new KiosqueHeader(context, this);
	    addView(kiosqueHeader);

	    // With exactly one kiosk, it is launched directly and any default is ignored. With no
	    // kiosks and no default, no kiosk is selected.
	    if(kiosques.size()==1) {
	    	
	    	//On cache le bouton du header
	    	kiosqueHeader.kiosquesButton.setVisibility(View.INVISIBLE);
	    	//Il y  a qu'un seul kiosque : on le lance directement
	    	
	    	//On va tricher un peu pour ressortir le kiosque unique...
	    	String desc=kiosques.keySet().iterator().next();
	    	String appIdToLaunch=kiosques.get(desc);
	    	if(appIdToLaunch!=null && appIdToLaunch.length()>0) {
	    		setKiosque(appIdToLaunch,desc);
	    	}
	    }
	    //Sinon on lance le kiosque par défaut si existe
	   else if(defaultKiosque!=null) {
		   setKiosque(defaultKiosque,defaultDescription);
	   }
 
	  }

	  /**
	   * Shows a dialog that lists the kiosk descriptions; picking a row selects that kiosk, and
	   * Cancel only closes the dialog.
	   */
	  public void showKiosqueList() {
		  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View contentView = inflater.inflate(GenericConsts.KIOSQUE_LIST_LAYOUT,null, false);
		  final Dialog dialog = new Dialog(context);
		  int w=getWidth();

		  Button cancelBtn=(Button)contentView.findViewById(GenericConsts.KIOSQUES_CANCEL);
		  ListView kiosqueList=(ListView)contentView.findViewById(GenericConsts.KIOSQUES_LIST);

		  cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		  
		  // The array is sized from the map and filled in its key iteration order.
		  String listeStrings[]=new String[kiosques.size()];
		  
		  Iterator<String> i=kiosques.keySet().iterator();
		  int count=0;
		  
		  while(i.hasNext()) {
			  String currentDesc=i.next();
			  listeStrings[count++]=currentDesc;
		  }
		  
		  kiosqueList.setAdapter(new ArrayAdapter(context,android.R.layout.simple_list_item_1,listeStrings));
		  
		  kiosqueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View sender, int position,
					long id) {
				
				// The row's text1 holds the description, which is looked up back to its app id.
				// The dialog only closes when that view is found.
				TextView tv=(TextView)sender.findViewById(android.R.id.text1);
				
				
				if(tv!=null) {
					String appId=kiosques.get(tv.getText().toString());
					 if(appId!=null && appId.length()>0) {
					    	setKiosque(appId,tv.getText().toString());
					    }
					 dialog.dismiss();
				}
			
				
			}
		});
		  
		  
		  	// The no-title feature is requested before the content is set, as Android requires.
		  	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  	dialog.setContentView(contentView);
			// Integer math: a 1080 x 1920 controller gives a dialog of 1080*80/100 = 864 by 960.
			dialog.getWindow().setLayout(w*80/100, getHeight()/2);
			
			dialog.show();
			
	  }

	  
	  public void setKiosque(String appId,String name) {
		  // Selecting the already active app id does nothing, so its store is not rebuilt.
		  if(this.appId==null || !this.appId.equals(appId)) {
		  	
		 	kiosqueHeader.kiosqueName=name;
		  	kiosqueHeader.postInvalidate();
		  	// This is a static field, so it redirects file paths globally. For an app id "x", the
		  	// directory becomes MOZZO_DIR + "/x/".
		  	MozzoFileProxy.overloadedDir=MozzoConsts.MOZZO_DIR+"/"+appId+"/";
		  	this.appId=appId;
		  	// The new store replaces the field; the previous kiosk's store is no longer referenced
		  	// here.
		  	contentStore=new ContentStore(this, appId,false);
		  	contentStore.setInitialisedFromKiosque(true);
		  	contentStore.initialize(this, context);

		  	postInvalidate();
		  }
	  }
	  
	  /**
	   * Only requests redraws, through postInvalidate, which may be called from a non-UI thread.
	   */
	  @Override
	  protected void updateUIOnDownload() {

	    if(this.downloadPopup!=null) {
	      downloadPopup.panel.postInvalidate();
	      downloadPopup.progressBarGeneral.postInvalidate();
	      downloadPopup.progressBarUnit.postInvalidate();
	    }

	    if(supplementView!=null) {
	      supplementView.postInvalidate();
	    }

	}

	@Override
	  protected void onLayout(boolean changed, int l, int t, int r, int b) {


		  // Each present popup is given the controller's full bounds on every layout pass.
		  if(downloadPopup!=null) {
			  downloadPopup.layout(l, t, r, b);
		  }

		  if(deletePopup!=null) {
			  deletePopup.layout(l, t, r, b);
		  }

		  if(supplementView!=null) {
			  supplementView.layout(l, t, r, b);
		  }

		  if(infoPopup!=null) {
			  infoPopup.layout(l, t, r, b);
		  }


		  // Header and library are only repositioned when the size changed. The library starts at
		  // three quarters of the header's height: a 120 px header puts its top at 90.
		  if(changed) {

			  kiosqueHeader.layout(0, 0, r, kiosqueHeader.getMeasuredHeight());
			  kiosqueLibrary.layout(0,  (int)(kiosqueHeader.getMeasuredHeight()*(3/4f)), r,b);

		  }
	  
	  	// A redraw is requested after every layout pass.
	  	this.postInvalidate();
	  }

	  @Override
	  protected void onMeasure(int widthSpec,int heightSpec) {
		  super.onMeasure(widthSpec,heightSpec);

		  int w=MeasureSpec.getSize(widthSpec);
		  int h=MeasureSpec.getSize(heightSpec);



		  if(downloadPopup!=null) {
			  downloadPopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		  }

		  if(deletePopup!=null) {
			  deletePopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		  }

		  if(supplementView!=null) {
			  supplementView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		  }

		  if(infoPopup!=null) {
			  infoPopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		  }


		  //mesure des header et library
		  int headerHeight;

		  // -1 means the header height is not forced.
		  if(GenericConsts.FORCE_HEADER_HEIGHT!=-1) {
			  headerHeight=GenericConsts.FORCE_HEADER_HEIGHT;
		  }
		  else {
			  headerHeight=(int)(h*GenericConsts.RATIO_HEADER_HEIGHT);

			  if(headerHeight>GenericConsts.MAX_HEADER_HEIGHT) { 
				  headerHeight=GenericConsts.MAX_HEADER_HEIGHT;
			  } 
			  else if(headerHeight<GenericConsts.MIN_HEADER_HEIGHT) {
				  headerHeight=GenericConsts.MIN_HEADER_HEIGHT;
			  }
		  }

		  kiosqueHeader.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(headerHeight,MeasureSpec.EXACTLY));
		  kiosqueLibrary.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h-(int)(headerHeight*(3f/4f)),MeasureSpec.EXACTLY));

	  }

	/**
	 * Resets the library to its first offset, gives it the current store, marks it loaded and
	 * rebuilds its buttons.
	 */
	public void initializeStore() {

	  		kiosqueLibrary.offset=0;
	  		kiosqueLibrary.contentStore=contentStore;
	  		kiosqueLibrary.kiosqueLoaded=true;
	 		kiosqueLibrary.setButtons();
	 		kiosqueLibrary.postInvalidate();
	
		
	}

	  /**
	   * Same as initializeStore, except that the library's buttons are not rebuilt.
	   */
	  public void contentStoreInitialized() {
		  	kiosqueLibrary.offset=0;
		  	kiosqueLibrary.contentStore=contentStore;
		  	kiosqueLibrary.kiosqueLoaded=true;
		  	kiosqueLibrary.postInvalidate();
	  }
	  
	  
	  public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		  
		  if(downloadPopup==null && deletePopup==null)
		  {

			  if(infoPopup!=null) {
				  infoPopup.onSwipe(direction, startX, startY, velocityX, velocityY);
			  }
			  else if(supplementView!=null) {
				  supplementView.onSwipe(direction, startX, startY, velocityX, velocityY);
			  }
			  else if(kiosqueLibrary.isOver(startX,startY)) {
				  kiosqueLibrary.onSwipe(direction,velocityX,velocityY);
			  }
		  }
		  
	  }
	 
	  @Override
	  public void onDoubleTap(float x, float y) {

		  // A double tap is only used to stop the library's scrolling when no popup is open.
		  if(downloadPopup==null && deletePopup==null && supplementView==null && infoPopup==null && kiosqueLibrary.isOver(x,y) && kiosqueLibrary.scrolling) {

			  kiosqueLibrary.stopScrolling();
			  
		  }

	  }
	  
	  @Override
	  public void onScroll(float x, float y,float startX,float startY) {
		  if(downloadPopup==null && deletePopup==null)
		  {

			  if(infoPopup!=null) {
				  infoPopup.onScroll(x, y,startX,startY);
			  }
			  else if(supplementView!=null) {
				  supplementView.onScroll(x, y,startX,startY);
			  }
			  else if(kiosqueLibrary.isOver(startX,startY)) {
				  kiosqueLibrary.onScroll(x,y);
			  }
		  }
		  
		  
	  }

	  @Override
	  public void onSingleTap(float x,float y) {
		  if(downloadPopup==null && deletePopup==null){
				  
			  if(infoPopup!=null) {
				  infoPopup.onSingleTap(x,y);
			  }
			  else if(supplementView!=null) {
				  supplementView.onSingleTap(x,y);
			  }
			  else if(kiosqueLibrary.isOver(x,y)) {

				  
				  // A tap during scrolling only stops the scroll and does not reach the library's
				  // own tap handling.
				  if(kiosqueLibrary.scrolling) {
					  kiosqueLibrary.stopScrolling();
				  }
				  else {
					  	  
					  kiosqueLibrary.onSingleTap(x,y);
				  }

			  }

		  }
	  }

	  @Override
	  public void onScale(float x,float y,float d)
	  {

	  }
	  /**
	   * Unlike the other handlers, both popups get the event here, and library scrolling is
	   * stopped even when a popup is open. It is synchronized with onTouchDown on the controller.
	   */
	  @Override
	  synchronized public void onTouchUp() {

		  if(downloadPopup==null && deletePopup==null)
		  {

			  if(infoPopup!=null) {
				  infoPopup.onTouchUp();
			  }

			  if(supplementView!=null) {
				  supplementView.onTouchUp();
			  }

			  if(kiosqueLibrary.scrolling) {
				  kiosqueLibrary.stopScrolling();
			  }
		  }
		  

	  }

	  @Override
	  synchronized public void onTouchDown(float x,float y) {
		  // A touch down on the library cancels any running animation and clears its animating
		  // flag.
		  if(downloadPopup==null && deletePopup==null && supplementView==null && infoPopup==null)
		  {

			  if(kiosqueLibrary.isOver(x,y))
			  {
				  kiosqueLibrary.clearAnimation();
				  kiosqueLibrary.setAnimation(null);
				  kiosqueLibrary.animating=false;
			  }
			  
		  }
	  }




	/**
	 * The new popup is added as a child, and while deletePopup is non-null, swipe, scroll, tap and
	 * touch handling are suppressed.
	 */
	@Override
	public void deleteIssue(MozzoIssue deletedIssue) {
		
		deletePopup=new DeletePopup(getContext(), deletedIssue,this);

		addView(deletePopup);
		
	}

}
