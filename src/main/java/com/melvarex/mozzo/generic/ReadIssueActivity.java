/*
 * Hosts the magazine reader full screen. onCreate reads the issue and display mode from the intent
 * extras, initialises a MozzoReaderController, attaches a MenuReader to it and makes the
 * controller the content view. Touches reach the magazine view's gesture filter before normal
 * dispatch, and the menu key opens the menu. Resume and stop both call freeUpSomeBmpSync on the
 * bitmap manager. Resume also restarts the issue file and autostart components, and stop destroys
 * the controller unless doNotDestroy is set. onCreateDialog maps error ids to alert dialogs.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoReaderController;

public class ReadIssueActivity extends Activity implements MozzoExternalRuleListener {
	
	private MenuReader menuReader;
    private MozzoReaderController controller;
	/**
	 * True from onCreate or onResume until onPause or onDestroy, and shared by every instance
	 * through the class.
	 */
	static boolean IS_READER_ACTIVITY_ACTIVE = false;
    
    @Override
    public void onAttachedToWindow() {
       super.onAttachedToWindow();
    }
    
    public void onConfigurationChanged(Configuration config)
    {
    }
    
    @Override
    protected void onResume() {
    	 super.onResume();
    	 
    	 IS_READER_ACTIVITY_ACTIVE = true;
    	 
    	 // A failure while freeing bitmaps is printed and swallowed so that resuming continues.
    	 try {
    		 MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
         } catch(Exception e) {
            e.printStackTrace();
         }
    	 
    	 // magView can be null, so the issue file resume and the component autostart run only when
    	 // both it and the controller exist.
    	 if (controller != null && controller.magView != null) {
    		 if (controller.magView.mzFile != null) controller.magView.mzFile.resume();
    		 controller.magView.autostartComponent(true);
    	 }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent me)
    {
    	// The gesture filter's result is ignored; the event always continues through normal
    	// dispatch as well.
    	if (controller != null && controller.magView != null && controller.magView.gestureFilter != null) {
    		controller.magView.gestureFilter.onTouchEvent(me);
    	}
    	return super.dispatchTouchEvent(me);
    }
        
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// With no navigator open (nor a magazine view, after a load error) there is nothing to close.
		if (this.controller.pageNav != null)
			this.controller.closePageNav();
		IS_READER_ACTIVITY_ACTIVE = false;
		
	}
	
	@Override
    protected void onStop()
    {
    	// A controller with doNotDestroy set survives onStop; otherwise it is destroyed and its
    	// magazine view gets garbageEnd set.
    	if (controller != null && controller.doNotDestroy == false) {
	    	controller.destroy();
	    	if (controller.magView != null) {
	            controller.magView.garbageEnd = true;
	        }
    	}
    	try {
    		MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
        } catch(Exception e) {
            e.printStackTrace();
        }
    	super.onStop();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        IS_READER_ACTIVITY_ACTIVE = true;
                
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // The launching intent must carry extras, since getExtras() is used without a check,
        // though any single key may be absent.
        Bundle extras = getIntent().getExtras(); 
        String contentId = extras.getString("CONTENT_ID");
        String domain = extras.getString("DOMAIN");
        String name = extras.getString("NAME");
        String pubDate = extras.getString("PUBDATE");
        String slideMode = extras.getString("SLIDEMODE");        
        String scrollMode = extras.getString("SCROLLMODE");   
        boolean bScrollMode = false;
        boolean bSlideMode = false;
        
        // Scroll mode needs SCROLLMODE "1" plus SLIDEMODE "1" or "2". "|" binds tighter than "&&",
        // so both equals() calls run only after the null checks.
        if ("1".equals(scrollMode) && slideMode != null && slideMode.equals("1") | slideMode.equals("2")) bScrollMode = true;
        
        // SLIDEMODE "1" locks landscape and "2" locks portrait, and either one turns slide mode
        // on; any other value, or none, leaves both alone. For example, SLIDEMODE "2" with
        // SCROLLMODE "1" gives portrait with slide and scroll mode both on.
        if (slideMode != null && slideMode.equals("1") | slideMode.equals("2")) {
        	bSlideMode = true;
        	if (slideMode.equals("1")) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}else if(slideMode.equals("2")) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        } 
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The menu is added to the controller after init and before the controller becomes the
        // content view.
        controller = new MozzoReaderController(this);
        controller.init(contentId, domain, name, pubDate, this, true, bSlideMode, bScrollMode);

		menuReader = new MenuReader(this, controller);
		controller.addExtraComponent(menuReader);
		
		setContentView(controller);
		
        
    }

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key is always consumed, even when openMenu ignores it because a menu action
		// holds the lock.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			menuReader.openMenu();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;		
		
		// Only the 1021 dialog finishes the activity, with RESULT_OK, when its button is pressed;
		// the others simply close, and unknown ids return null.
		switch(id)
		{
			// error while loading the issue
			case 1021:
				builder
						.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_MZ)
						.setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton(GenericConsts.RES_STRING_OK,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										setResult(RESULT_OK);
										finish();
									}
								});
				dialog = builder.create();
				break;
			case 1016:
				builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(GenericConsts.RES_STRING_OK, null);
				dialog = builder.create();
				break;
			case 1017:
				builder.setMessage(GenericConsts.RES_STRING_ERROR_SETTING_VIDEO)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(GenericConsts.RES_STRING_OK, null);
				dialog = builder.create();
				break;
			case 1018:
				builder.setMessage(GenericConsts.RES_STRING_ERROR_INIT_MAG)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(GenericConsts.RES_STRING_OK, null);
				dialog = builder.create();
				break;
			case 1020:
				builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_IAS)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(GenericConsts.RES_STRING_OK, null);
				dialog = builder.create();
				break;
			default:
				dialog = null;
		}
		
		return dialog;
	}


	/**
	 * Rule notifications are received but not acted on.
	 */
	@Override
	public void evaluateRule(String componentName) {
		
	}
	
	@Override
    protected void onDestroy()
    {
		IS_READER_ACTIVITY_ACTIVE = false;
        super.onDestroy();
    }
}
