/*
 * Activity that fills the screen with a web view, loads the URL carried by its launching intent
 * and finishes when the close button is tapped. The progress view stays visible until a page
 * finishes loading. The web view is destroyed together with the activity.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoConsts;

import java.lang.ref.WeakReference;

/**
 * Shows a web page full screen with a close button: the "url" extra of a web component, or the
 * "URL" extra of an ad (com.melvarex.uikit.FCFullscreenWebAct is this activity).
 */
public class MozzoFullscreenWeb extends Activity {
   /** The web component shown. */
   public static WeakReference<MozzoIAComponent> component = null;
   private WebView webView;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before setContentView, since window features cannot be requested once content is
      // set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(MozzoConsts.RES_LAYOUT_FULLSCREEN_WEB);
      final View progress = findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEB_PROGRESS);
      webView = (WebView)findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEB_VIEW);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebViewClient(new WebViewClient() {
         @Override
         public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, including later pages reached inside the view.
            progress.setVisibility(View.GONE);
         }
      });
      Bundle extras = getIntent().getExtras();
      // The lower-case "url" key is read first; "URL" is used only when it is absent.
      webView.loadUrl(extras.getString("url", extras.getString("URL")));
      findViewById(MozzoConsts.RES_ID_CLOSE_FULLSCREEN_WEB_VIEW).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            finish();
         }
      });
   }

   @Override
   public void onDestroy() {
      webView.destroy();
      super.onDestroy();
   }
}
