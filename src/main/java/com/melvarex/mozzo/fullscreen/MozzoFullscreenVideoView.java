/*
 * Wraps a web view in an inflated full-screen layout so a video component's embed page can play
 * there. The constructor places the view in the layout's main content and sends any custom view
 * the page raises into a second container. Callers show getLayout(), then call
 * loadUrlInComponent(), and call unload() when done.
 */
package com.melvarex.mozzo.fullscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.views.MozzoVideoView;

/**
 * Plays a web video (YouTube, BrightCove or a page) full screen: the page goes into the layout's
 * main content, and the player's own full-screen view, when it asks for one, into its custom
 * content.
 */
public class MozzoFullscreenVideoView extends WebView {
   private MozzoIAC_Video component;
   private ViewGroup layout;

   public MozzoFullscreenVideoView(Context context, MozzoIAC_Video component) {
      super(context);
      this.component = component;
      // Inflated without a parent; the caller attaches it through getLayout().
      layout = (ViewGroup)LayoutInflater.from(context).inflate(MozzoConsts.RES_LAYOUT_FULLSCREEN_VIDEO, null);
      ((ViewGroup)layout.findViewById(MozzoConsts.RES_ID_FULLSCREEN_MAIN_CONTENT)).addView(this);
      final ViewGroup custom = (ViewGroup)layout.findViewById(MozzoConsts.RES_ID_FULLSCREEN_CUSTOM_CONTENT);
      getSettings().setJavaScriptEnabled(true);
      // Lets the embedded player start playing without a further tap.
      getSettings().setMediaPlaybackRequiresUserGesture(false);
      setWebViewClient(new WebViewClient());
      setWebChromeClient(new WebChromeClient() {
         @Override
         public void onShowCustomView(View view, CustomViewCallback callback) {
            // The custom container stays visible until onHideCustomView empties and hides it
            // again.
            custom.addView(view);
            custom.setVisibility(View.VISIBLE);
         }
         @Override
         public void onHideCustomView() {
            custom.removeAllViews();
            custom.setVisibility(View.GONE);
         }
      });
   }

   public void loadUrlInComponent() {
      loadUrl(MozzoVideoView.getEmbedUrl(component));
   }

   public View getLayout() {
      return layout;
   }

   public void unload() {
      // Loading stops before destroy(); the view must not be used afterwards.
      stopLoading();
      destroy();
   }
}
