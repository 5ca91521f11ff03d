/*
 * Shows a video full screen in a MozzoFullscreenVideoView built from the static weak reference
 * component, which must be set before launch. The view is used as a WebView. onCreate asks for
 * hardware acceleration on Honeycomb and later, has the view load its URL, then shows the view's
 * layout. Pause, resume and destroy are forwarded to the WebView's methods of the same names by
 * reflection.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This activity is just a wrapper around the MozzoFullscreenVideoView.
 */
public class MozzoFullscreenVideo extends Activity {
   /** The video to display. */
   public static WeakReference<MozzoIAC_Video> component = null;
   private MozzoFullscreenVideoView mWebView;
   /**
    * Holds the same object as mWebView once onCreate runs, and the reflective calls test this
    * field.
    */
   private MozzoFullscreenVideoView view;
   
   public boolean dispatchTouchEvent(MotionEvent evt)
   {
      return super.dispatchTouchEvent(evt);
   }
   
   private void callHiddenWebViewMethod(String name){
      if(view != null){
         try {
            // getMethod finds only a public method with this name and no parameters; if none
            // exists or the call fails, the exception is dropped and nothing happens.
            Method method = WebView.class.getMethod(name);
            method.invoke(view);
         } catch (NoSuchMethodException e) {
         } catch (IllegalAccessException e) {
         } catch (InvocationTargetException e) {
         }
      }
   }
   
   @Override
   public void onPause() {
      super.onPause();
      callHiddenWebViewMethod("onPause");
   }

   @Override
   public void onResume() {
      super.onResume();
      callHiddenWebViewMethod("onResume");
   }
   
  @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Change the window properties to go fullscreen
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      view = mWebView = new MozzoFullscreenVideoView(this, component.get());
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         // This flag is defined from Honeycomb on, so older versions skip it.
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      }
      mWebView.loadUrlInComponent();
      setContentView(mWebView.getLayout());
   }
   
   @Override
   public void onDestroy() {
      mWebView.loadUrl("");
      if (view!=null) view.unload();
      callHiddenWebViewMethod("onDestroy");
      super.onDestroy();
   }
  
}
