/*
 * Draws a full-screen splash (scaled background, centred logo, optional signature image and text),
 * then decides from asynchronously loaded app parameters whether an interstitial ad comes before
 * the main activity. Subclasses supply resources through initRes and the target activity through
 * getAppClass. With "FCAd", an FCAdGetter fetches ad JSON and this activity hands it to GenericAd.
 * With "SAS", an interstitial view is prepared and loaded after a two-second wait, and the app
 * opens when it closes or fails. With any other value or a load error, the app opens after the
 * same wait, and this activity finishes on each of these paths.
 */
package com.melvarex.mozzo.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.at.ATParams;
import com.at.ATTag;
import com.flurry.android.FlurryAgent;
import com.melvarex.fcad.FCAdGetter;
import com.melvarex.fcad.FCAdGetterListener;
import com.melvarex.fcad.FCAdView;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SplashScreen extends Activity implements FCAdGetterListener {
	// TO OVERRIDE
	public abstract void initRes();
	
	protected abstract Class<?> getAppClass();

	/**
	 * Refreshed at the start of every onDraw, choosing between shader-based and plain bitmap
	 * drawing.
	 */
	private boolean hardwareAcc = false;
	private SASAdView.AdResponseHandler interstitialSASResponseHandler = null;
	private SASInterstitialView interstitialSASView = null;
	private LinearLayout splashScreen = null;
	/**
	 * Paint, Rect and Matrix are reused across draws and across all three images, so each block
	 * resets the matrix and rewrites dst before use.
	 */
	private Paint paint = new Paint();
	private Rect dst = new Rect();
	private Matrix matrix = new Matrix();
	
	/**
	 * Set by the parameters callback; launchApp reads m_bHasSAS after its delay to choose between
	 * loading the SAS ad and opening the app.
	 */
	public boolean m_bHasSAS;
	public boolean m_bHasFCAd;
	private String m_sSASPageID;
	private int m_nSASSiteID;
	private int m_nSASFormatID;	
	public String m_sAdID;
	public String m_sAdURL;
	private FCAdGetter m_oAdGetter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before any GenericConsts resource id is read, here or later in onDraw.
		initRes();
		FCAdView.CLOSE_RES_ID = GenericConsts.RES_DRAW_CLOSE;
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Update the maximum memory size used by the bitmap manager;
		MozzoBitmapManager.instance.MAX_SIZE = (int) Runtime.getRuntime().maxMemory();
		// The whole VM heap limit is treated as free for the bitmap manager.
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
		
		MozzoBitmapManager.instance.context = this;
		
		// Create layout
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// Create splash screen (linear layout)
		splashScreen = new LinearLayout(this) {

			// Draw layout
			@SuppressLint("DrawAllocation")
			@Override
			public void onDraw(Canvas canvas) {
				// Rechecked on every draw instead of being cached at creation.
				hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
				
				float scale;
				int w, h, xFinal, yFinal;		
				float yForMozzoSig = 0;
			
				// Draw background
				MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_BACKGROUND_SPLASH);

				//********* Background *********//
				if (bitmap != null) {

					// Compute bitmap size
					int screenW = this.getWidth();
					int screenH = this.getHeight();
					float ratio = ((float) bitmap.width) / screenW;

					// Cover-fit: scale by width if that fills the height, otherwise scale by
					// height, so the image fills the screen and may overflow one side. For a
					// 1080x1920 screen and an 800x600 image, width scaling gives height 810 <
					// 1920, so ratio becomes 600/1920 = 0.3125 and the image is 2560x1920.
					if ((bitmap.height / ratio) >= screenH) {
						w = (int) (bitmap.width / ratio);
						h = (int) (bitmap.height / ratio);
					} else {
						ratio = ((float) bitmap.height) / screenH;
						w = (int) (bitmap.width / ratio);
						h = (int) (bitmap.height / ratio);
					}

					// Centres the scaled image; an overflowing side gives a negative offset, such
					// as (1080 - 2560) >> 1 = -740.
					xFinal = (screenW - w)>>1;
					yFinal = (screenH - h)>>1;
					// Addition binds tighter than the shift, so the right edge is (screenW + w) /
					// 2, which equals xFinal + w.
					dst.set(xFinal, yFinal, screenW + w>>1, screenH + h>>1);

					matrix.reset();
					scale = ((float) dst.width())/ bitmap.width;
					float scaleY = ((float) dst.height()) / bitmap.height;
					matrix.setScale(scale, scaleY);
					matrix.postTranslate(dst.left, dst.top);
					paint.setFilterBitmap(true);

					// With hardware acceleration the image is painted through a clamped shader
					// filling dst; the shader is cleared afterwards so later drawText calls on the
					// shared paint are not textured.
					if (hardwareAcc) {
						BitmapShader bitmapShader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						bitmapShader.setLocalMatrix(matrix);
						paint.setShader(bitmapShader);
						canvas.drawRect(dst, paint);
						paint.setShader(null);
					} else{
						canvas.drawBitmap(bitmap.bmp, matrix, paint);
					}
					
					// Clears the manager's lock flag on the bitmap once it has been drawn.
					bitmap.lock = false;
				}

				int shortSide = 0;
				if(getWidth() < getHeight())
					shortSide =  getWidth();
				else
					shortSide =  getHeight();

				//********* The logo *********//
				bitmap = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO);

				// Draw logo
				if (bitmap != null) {

					// Compute bitmap size and position
					w = (int) ((float) shortSide * 0.8f);
					// Logo width is 80% of the shorter screen side and height keeps the aspect
					// ratio: shortSide 1080 gives w = 864, and a 400x100 logo gets h = 216.
					h = (int) ((float) w * (((float) bitmap.height) / bitmap.width));
					xFinal = (this.getWidth() - w)>>1;
					yFinal = (this.getHeight() - h)>>1;
					dst.set(xFinal, yFinal, this.getWidth() + w>>1, this.getHeight() + h>>1);

					matrix.reset();
					scale = ((float) dst.width()) / bitmap.width;
					float scaleY = ((float) dst.height()) / bitmap.height;
					matrix.setScale(scale, scaleY);
					matrix.postTranslate(dst.left, dst.top);
					paint.setFilterBitmap(true);
					
					if (hardwareAcc) {
						BitmapShader bitmapShader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						bitmapShader.setLocalMatrix(matrix);
						paint.setShader(bitmapShader);
						canvas.drawRect(dst, paint);
						paint.setShader(null);
					} else{
						canvas.drawBitmap(bitmap.bmp, matrix, paint);
					}
					
					bitmap.lock = false;
				}
						

				//********* Mozzo signature and splash text *********//
				if (GenericConsts.SHOW_MOZZO_SIGNATURE) {

					// Get bitmap
					bitmap = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_MOZZO_SIG);

					// Compute size
					yForMozzoSig =this.getHeight() - shortSide * 0.05f;
							
					// Draw bitmap
					if (bitmap != null) {

						// Compute bitmap size and position
						w = (int) ((float) shortSide * 0.25f);
						
						// Signature width is a quarter of the short side but never below 180
						// pixels.
						if(w < 180)
							w = 180;
						
						h = (int) ((float) w * (((float) bitmap.height) / bitmap.width));
						xFinal = (this.getWidth() - w)>>1;
						// Places the signature's bottom edge half its height above the screen
						// bottom: with h = 60, it spans from height - 90 to height - 30.
						yFinal = this.getHeight() - h - (h >> 1);
						dst.set(xFinal, yFinal, this.getWidth() + w>>1, this.getHeight() - (h>>1));
						// The text baseline is taken from the signature's top edge; without the
						// bitmap it stays at 5% of the short side above the bottom.
						yForMozzoSig = this.getHeight() - h - (h >> 1);

						matrix.reset();
						scale = ((float) dst.width()) / bitmap.width;
						float scaleY = ((float) dst.height()) / bitmap.height;
						matrix.setScale(scale, scaleY);
						matrix.postTranslate(dst.left, dst.top);
						paint.setFilterBitmap(true);
						
						if (hardwareAcc) {
							BitmapShader bitmapShader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
							bitmapShader.setLocalMatrix(matrix);
							paint.setShader(bitmapShader);
							canvas.drawRect(dst, paint);
							paint.setShader(null);
						} else{
							canvas.drawBitmap(bitmap.bmp, matrix, paint);
						}
						
						bitmap.lock = false;
					}					

					// Text size is 2.5% of the short side, with a floor of 14.
					float txtSize = shortSide * 0.025f;
					if (txtSize < 14.0f)
						txtSize = 14.0f;

					paint.setColor(0xFF878787);
					paint.setTextSize(txtSize);
					paint.setAntiAlias(true);
					float textWidth = paint.measureText(GenericConsts.SPLASH_TEXT);
					// Horizontally centred, with the baseline half a text size above the
					// signature.
					canvas.drawText(GenericConsts.SPLASH_TEXT, (this.getWidth() - textWidth) * 0.5f, yForMozzoSig - 0.5f * txtSize, paint);
				}
			}
		};
		
		splashScreen.setLayoutParams(layoutParams);
		splashScreen.setWillNotDraw(false);
		setContentView(splashScreen);
		
		// Load AppParameters to know which interstitial system to use, if any
		AppParametersLoader appParametersLoader = new AppParametersLoader(this);
		// The callback is a field initializer, so it already exists when onCreate runs.
		appParametersLoader.setAppParametersLoaderCallback(appParametersLoaderCallback);
		appParametersLoader.execute();
	}
	
	AppParametersLoader.AppParametersLoaderCallback appParametersLoaderCallback = new AppParametersLoader.AppParametersLoaderCallback() {
		
		@Override
		public void onAppParametersLoaded(String appParameters) {
			// Analytics start here, once parameters arrive, whether or not an ad follows.
			if (MozzoConsts.XITI_IS_ACTIVATED) {
				if (GenericConsts.ACTIVATE_AMAZON)
					ATTag.init(getApplicationContext(), MozzoConsts.XiTiSubDomain_Amazon, MozzoConsts.XiTiSiteID_Amazon, "");
				else
					ATTag.init(getApplicationContext(), MozzoConsts.XiTiSubDomain_Android, MozzoConsts.XiTiSiteID_Android, "");
				// 'Homepage' tag
				ATParams atp = new ATParams();
				atp.setPage("Homepage");
				atp.xt_sendTag();
			}
			if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
				FlurryAgent.onStartSession(SplashScreen.this, MozzoConsts.FLURRY_APP_KEY);
				// 'Homepage' tag
				FlurryAgent.logEvent("Homepage");
			}
			
			// Handle the result
			JSONObject data;
			try {
				data = new JSONObject(appParameters);
				
				// getString throws JSONException if the key is missing, which sends control to the
				// catch below.
				String interstitialSystem = data.getString("AdInterstitialSystem_Android");
				if (interstitialSystem.equals("FCAd")) {
					m_bHasFCAd = true;
					m_bHasSAS = false;
					try {
						m_sAdID = data.getString("FCAdID_Android");
					}catch(Exception e){
						// The FCAd id is optional
					}
					
					launchFCAd();
					
				} else if (interstitialSystem.equals("SAS")) {
					m_bHasFCAd = false;
					m_bHasSAS = true;
					
					// A missing or non-integer SAS key also falls through to the catch.
					m_nSASSiteID		= data.getInt("SASSiteID_Android");
					m_nSASFormatID		= data.getInt("SASFormatID_Android");
					m_sSASPageID		= data.getString("SASPageID_Android");
					
					// launchSAS builds views, so it is queued on the splash view's thread instead
					// of running inside the callback.
					splashScreen.post(new Runnable() {						
						@Override
						public void run() {
							launchSAS();							
						}
					});					
				} else {
					// No interstitial
					m_bHasFCAd = false;
					m_bHasSAS = false;
					launchApp();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Launch application without interstitial
				m_bHasSAS = false;
				launchApp();
			}		
		}
		
		@Override
		public void onAppParametersError() {
			m_bHasFCAd = false;
			m_bHasSAS = false;
			launchApp();
		}
	};
	
	/**
	 * Prepares the SAS interstitial, its close listener and its failure handler, then reuses
	 * launchApp for the two-second wait; m_bHasSAS is already true, so the ad loads instead of the
	 * app opening.
	 */
	private void launchSAS() {
		interstitialSASView = new SASInterstitialView(this);
		if (MozzoConsts.XITI_IS_ACTIVATED) {
			// 'Interstitiel' tag
			ATParams atp = new ATParams();
			atp.setPage("Interstitiel");
			atp.xt_sendTag();
		}
		if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
			// 'Interstitiel' tag
			FlurryAgent.logEvent("Interstitiel");
		}
		// Use a rotating image loader on a white background
		View loader = new SASRotatingImageLoader(this);
		loader.setBackgroundColor(Color.WHITE);
		interstitialSASView.setLoaderView(loader);

		interstitialSASView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
			
			@Override
			public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
				switch (stateChangeEvent.getType()) {
				// Interstitial closed: launch the application
				case 2:
					// Closing the interstitial is what opens the app on the SAS path.
					Intent intent = new Intent(SplashScreen.this, getAppClass());
					startActivity(intent);
					finish();
					break;
				}
				
			}
		});

		// Defines the interstitial response handler.
		interstitialSASResponseHandler = new SASAdView.AdResponseHandler() {

			// On a failed load the app opens at once, so the user is not left on the splash.
			@Override
			public void adLoadingFailed(Exception e) {
				// If the ad loading has failed, launches the application.
				Intent intent = new Intent(SplashScreen.this, getAppClass());
				startActivity(intent);
				finish();
			}

			@Override
			public void adLoadingCompleted(SASAdElement adElement) {}
		};

		launchApp();
	}

	private void launchApp () {
		// The background thread keeps the splash visible for at least two seconds without blocking
		// the UI thread; an interrupt is only logged, and the launch still goes ahead.
		Thread launchApp = new Thread() {

			@Override
			public void run() {		
				try {
					Thread.sleep(2000);
				}catch(InterruptedException e) {
					Log.e("MOZZO","InterruptedException caught on splash screen",e);
				}

				if (m_bHasSAS) {
					// Loads the interstitial
					splashScreen.post(new Runnable() {

						@Override
						public void run() {
							interstitialSASView.loadAd(m_nSASSiteID /* site id */,
													   m_sSASPageID /* page name */,
													   m_nSASFormatID /* format id */,
													   true /* is transparent */,
													   "" /* target */,
													   interstitialSASResponseHandler /* the response handler */);
						}
					});
				} else {
					Intent intent = new Intent(SplashScreen.this, getAppClass());
					startActivity(intent);
					finish();
				}
			}
		};
		launchApp.start();
	}
	
	private void launchFCAd() {
		// This activity is the listener, so the getter reports back through onJSONReceived or
		// onError.
		m_oAdGetter = new FCAdGetter(this.m_sAdID, this.m_sAdURL, this);
		m_oAdGetter.start();
	}

	@Override
	public void onJSONReceived(String adJSON){
		// When the getter's error flag is set, nothing is tracked or started here.
		if (m_oAdGetter.m_bError) {
			return;
		}
		if (MozzoConsts.XITI_IS_ACTIVATED) {
			ATParams atp = new ATParams();
			atp.setPage("Interstitiel");
			atp.xt_sendTag();
		}
		if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
			FlurryAgent.logEvent("Interstitiel");
		}
		// The next activity's class goes to GenericAd through a static field, and only the ad JSON
		// goes in the intent.
		GenericAd.theClass = this.getAppClass();
		Intent oIntent = new Intent(this, GenericAd.class);
		oIntent.putExtra("ADJSON", adJSON);
		startActivity(oIntent);
		finish();
	}

	@Override
	public void onError() {
		Intent intent = new Intent(this, getAppClass());
		startActivity(intent);
		finish();
	}
}
