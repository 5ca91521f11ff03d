/*
 * Shows a diaporama in a full-screen activity without a title bar. The static weak reference
 * component must be set before the activity starts, because onCreate dereferences it to build the
 * view. Each touch goes first to the view's gesture filter, which drives the view's swipe and tap
 * handling, and then to normal dispatch. When the activity is destroyed, the view unloads its
 * bitmaps.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;

import java.lang.ref.WeakReference;

/**
 * The diaporama fullscreen viewer.
 */
public class MozzoFullscreenDiapo extends Activity {
   /** The diaporama to display. */
   public static WeakReference<MozzoIAC_Diapo> component = null;
   /** This fullscreen viewer specific view. */
   private MozzoFullscreenDiapoView view;
   
   public boolean dispatchTouchEvent(MotionEvent evt)
   {
      // The null checks cover touches that arrive before onCreate has built the view.
      if (view!=null && view.gestureFilter!=null) view.gestureFilter.onTouchEvent(evt);
      return super.dispatchTouchEvent(evt);
   }
  
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Change the window properties to go fullscreen
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Window features must be requested before content is added, so these calls come before
      // setContentView.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Create the view and display it
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                             ViewGroup.LayoutParams.FILL_PARENT);
      this.view = new MozzoFullscreenDiapoView(this, component.get());
      setContentView(view, lp);
   }
   
   @Override
   public void onDestroy() {
      if (view!=null) view.unload();
      super.onDestroy();
   }

}
