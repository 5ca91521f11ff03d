package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.generic.GenericConsts;

import java.lang.ref.WeakReference;

/**
 * This activity is just a wrapper around the MozzoFullscreenRealVideoView.
 */
public class MozzoFullscreenRealVideo extends Activity {
   /** The video to display. */
   public static WeakReference<MozzoIAC_Video> component = null;
   /** The mzfile from which the video to display is loaded (can be a ".mz" one, or the current one). */
   public static WeakReference<MozzoMzFile> mzFile = null;
   public RelativeLayout rel;
   /** This fullscreen viewer specific view. */
   private MozzoFullscreenRealVideoView view;
   
   @Override
   public boolean dispatchTouchEvent(MotionEvent evt)
   {
      // Every touch goes to the gesture filter first so taps reach the view; normal dispatch still
      // follows.
      if (view!=null && view.gestureFilter!=null) view.gestureFilter.onTouchEvent(evt);
      return super.dispatchTouchEvent(evt);
   }
   
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Change the window properties to go fullscreen
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Create the view and display it
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                        ViewGroup.LayoutParams.FILL_PARENT);
      try {
         // Waits 100 ms on the main thread before building the view. An interrupt only ends the
         // wait early.
         Thread.sleep(100);
      } catch (InterruptedException e) {}
      // Both static references must be set and still reachable before this activity starts.
      view = new MozzoFullscreenRealVideoView(this, component.get(), mzFile.get());
      rel = new RelativeLayout(this);
      // Centres the video, which onMeasure may shrink to keep its aspect ratio.
      rel.setGravity(Gravity.CENTER);
      rel.addView(view);
      setContentView(rel, rlp);
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      // The view shows 1017 when its video can't be set or prepared; other ids show nothing.
      if (id != 1017) return null;
      return new AlertDialog.Builder(this).setMessage(GenericConsts.RES_STRING_ERROR_SETTING_VIDEO)
            .setCancelable(false)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setNeutralButton(GenericConsts.RES_STRING_OK, null)
            .create();
   }
   
   @Override
   public void onDestroy() {
      // Stops and releases the player, if one was created.
      if (view!=null) view.unload();
      super.onDestroy();
   }
  
}
