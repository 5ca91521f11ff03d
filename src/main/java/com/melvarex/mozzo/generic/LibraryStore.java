/*
 * Draws a horizontally scrolling strip of issue covers for the store screen, with a main action
 * button for the centred issue and buttons that switch between the normal and special issue lists.
 * Issue data comes from the public contentStore field, and user actions go to the
 * LibraryController: read, buy, download, info, supplements and subscriptions. Scrolling state
 * lives in shiftX and currentIssue. Gestures change shiftX, clipShiftX bounds it, stopScrolling
 * snaps to the nearest cover, and unshiftAnimation eases the remaining offset away through
 * valueInterpolated. layoutButton runs from both onLayout and onDraw; it picks the main button's
 * label, sizes every child and computes the pageHeight that drawContents uses. contentStore must
 * be assigned before the view is laid out or drawn, because both paths dereference it without a
 * null check.
 */
package com.melvarex.mozzo.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.googlebilling.BillingManager;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

//------------------------------------------------------------------------------------------------------------------------------------------
public class LibraryStore extends ViewGroup implements SimpleInterpolatorListener, Animation.AnimationListener
{
	/**
	 * Receives every user action from this view, and its width, height and header give the sizes
	 * used for button and page layout.
	 */
	private LibraryController controller;
	
	/**
	 * button is the main action for the centred issue; layoutButton sets its label to the read,
	 * downloading, download or buy text. libraryButton and specialButton switch normalIssues.
	 */
	public MelvarexButton button, libraryButton, specialButton,supplementsButton;
	public Button info;
	/**
	 * Fetched again from the bitmap manager both in info's onDraw and in layoutButton, so it
	 * always holds the latest lookup.
	 */
	private MozzoBitmap infoButtonBitmap;
	
	private Context context;

	
	/**
	 * Only passed through to backDrawer and postDrawer.
	 */
	public boolean landscape = false;
	
	/**
	 * When backDrawer is set it replaces the built-in background and shadow drawing; postDrawer
	 * paints over the finished frame last.
	 */
	public UIDrawer backDrawer = null;
	public UIDrawer postDrawer = null;
	
	/**
	 * Source of storeIssues, storeIssuesSpecial, supplements and the ready flag; it must be
	 * non-null before any layout or draw.
	 */
	public ContentStore contentStore = null;
	
	/**
	 * Child view that paints the price badge next to the main button; onDraw shows it only while
	 * the button reads as the buy text.
	 */
	private View languetteView;
	/**
	 * Set in layoutButton from the price bitmap's size and read by languetteView's draw and by its
	 * layout.
	 */
	private int languetteH, languetteW, languetteShiftX, languetteShiftY;

	
	/**
	 * Horizontal pixel offset of the cover strip from the resting position of currentIssue.
	 * Negative values move later issues into view, and 0 means at rest, which is the only state
	 * where the buttons, price and taps are active.
	 */
	public int shiftX = 0;
	/**
	 * scrolling is set by onScroll and cleared by stopScrolling; animating is set in
	 * onAnimationStart and checked in onAnimationEnd.
	 */
	public boolean scrolling = false, animating = false;
	/**
	 * 1 means a snap animation that assigns shiftX directly, and 2 means a fling that adds to
	 * shiftX; valueInterpolated and onAnimationEnd branch on it.
	 */
	public int animationType;
	
	/**
	 * Created in initialize or showWebViewSubscription. While it is null, layoutButton centres the
	 * main button alone; otherwise the two buttons are laid out side by side.
	 */
	public MelvarexButton editorSubs = null;
	/**
	 * When true, a tap on editorSubs calls controller.lockSubscription instead of offering
	 * subscription choices.
	 */
	public boolean editorSubsLogged = false;
	/**
	 * Chooses which list every index refers to: storeIssues when true, storeIssuesSpecial when
	 * false.
	 */
	public boolean normalIssues = true;
	/**
	 * Index of the centred cover in the active list. It can be -1 (empty list or an issue not
	 * found), and the range checks in the click handler, layoutButton and the price draw then skip
	 * the issue.
	 */
	private int currentIssue;

	//------------------------------------------------------------------------------------------------------------------------------------------
	public LibraryStore(Context context)
	{
		// Only the context is stored; no child views or listeners are created, so this instance
		// stays empty unless built with a controller.
		super(context);
		this.context = context;
	}

	//------------------------------------------------------------------------------------------------------------------------------------------
	public LibraryStore(Context context, AttributeSet attrs)
	{
		// Inflation constructor: like the one above, it creates no children and leaves controller
		// and contentStore null.
		super(context, attrs);
		this.context = context;
	}

	//------------------------------------------------------------------------------------------------------------------------------------------
	public LibraryStore(Context context, LibraryController controller)
	{
		// Builds all child views and their listeners. The buttons stay hidden until onDraw finds
		// contentStore ready, and the subscription button is added later by initialize.
		super(context);
		
		this.context = context;
		
		// Draws with the outer view's shared m, dst, pricePaint and textPaint, so every use resets
		// or sets them first.
		languetteView = new View(context)
		{
			@SuppressLint("DrawAllocation")
			@Override
			public void onDraw(Canvas canvas)
			{
				// The price is painted only while the strip is at rest, so it never trails a
				// moving cover.
				if (shiftX == 0)
				{	
					MozzoIssue issue = null;
					
					// Reads from whichever list normalIssues selects, and only when currentIssue
					// is a valid index, so an empty list or -1 leaves issue null and nothing is
					// drawn.
					if (normalIssues)
					{
						if (currentIssue >= 0 && currentIssue < contentStore.storeIssues.size())
							issue = contentStore.storeIssues.get(currentIssue);
					}
					else
					{
						if (currentIssue >= 0 && currentIssue < contentStore.storeIssuesSpecial.size())
							issue = contentStore.storeIssuesSpecial.get(currentIssue);
					}
					
					//Si l'application n'est pas sur amazon
					if(!GenericConsts.ACTIVATE_AMAZON && issue != null){
						
						//On vérifie que l'utilisateur n'a pas déjà acheter l'objet (si c'est le cas, normalement on n'arrive pas à cette étape, mais on sait jamais)
						BillingManager billingManager = BillingManager.getSingletonInstance(getContext());
				        
				        // The billing check is combined with OR, so an issue already marked owned
				        // stays owned whatever BillingManager answers.
				        issue.owned = issue.owned || billingManager.doUserOwnThisIssue(issue.productId);				        
				    }
					
					//Si l'issue vient d'etre payee avec les achats integres on ne veut pas voir apparaitre le prix
					if (issue != null && !(issue.owned) && issue.price != 0)
					{
					
						// The price bitmap is stretched to fill the whole badge view in both
						// directions, so its aspect follows the size set in layoutButton.
						MozzoBitmap priceBmp = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_PRICE);
						
						if (priceBmp != null)
						{
							// With hardware acceleration the bitmap is drawn through a clamped
							// BitmapShader over dst; otherwise drawBitmap uses the same scale
							// matrix directly.
							dst.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
							
							m.reset();
							m.setScale((float) getMeasuredWidth() / (float) priceBmp.width, (float) getMeasuredHeight() / (float) priceBmp.height);
							
							pricePaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
							
							if (hardwareAcc)
							{
								BitmapShader shader = new BitmapShader(priceBmp.bmp, TileMode.CLAMP, TileMode.CLAMP);
								shader.setLocalMatrix(m);
								pricePaint.setShader(shader);
								canvas.drawRect(dst, pricePaint);
							}
							else
								canvas.drawBitmap(priceBmp.bmp, m, pricePaint);
								
							// Clears the bitmap's lock flag once drawing is done, as after every
							// bitmap manager lookup in this view.
							priceBmp.lock = false;
							
							// draw text
							int tHeight = getHeight() / 3;
							// The text height is one third of the badge height, so a 60 px badge
							// gets 20 px text.
							textPaint.setColor(Color.WHITE);
							textPaint.setTextSize(tHeight);
							textPaint.setAntiAlias(true);
							
							// set price and currency symbol
							// pop-up qui renvoie vers les paramètres du téléphone si la locale n'a pas de pays
							Locale currentLocale;
							Currency ccy;
							// Currency.getInstance(Locale) throws IllegalArgumentException for a
							// locale without a supported country; the catch then falls back to the
							// default language and country constants.
							try{
							    currentLocale = Locale.getDefault();
							    if (TextUtils.equals(currentLocale.getCountry(), "")){
							    	showSetLocalePopup(context);
							    }
							    // When the country is empty the popup is shown first, and the
							    // lookup below then usually fails and reaches the fallback.
							    ccy = Currency.getInstance(currentLocale);
							} catch  (IllegalArgumentException ex){
								ex.printStackTrace();
								currentLocale = new Locale(GenericConsts.DEFAULT_LANGUAGE,GenericConsts.DEFAULT_COUNTRY);
								ccy = Currency.getInstance(currentLocale);
							}
							// A return of -1 means no price exists for the locale's currency, so
							// the issue's own price and currency code are used instead.
							float price = issue.getPriceForCcy(ccy.getCurrencyCode());
							if(price == -1) {
								price = issue.price; 
								ccy = Currency.getInstance(issue.ccy);
							}
							textPaint.getTextBounds(price + " "+ ccy.getSymbol(), 0, (price + " "+ ccy.getSymbol()).length() , dst);
							// The text is centred horizontally using the measured bounds and
							// placed languetteShiftY plus 1.25 text heights from the top; with a
							// 20 px text height that is languetteShiftY + 25.
							canvas.drawText(String.format("%.2f",price) + " "+ ccy.getSymbol(), (getWidth() - dst.width()) * 0.5f , languetteShiftY + (1.25f * tHeight), textPaint);
						}
					}
					else if (issue != null){
						// Reached when the issue is owned or free, so any pending payment state is
						// cleared and the price stays hidden.
						issue.paymentInProgress = false;
					}
				}
				
			}
		};
		
		
		this.controller = controller;
		// A ViewGroup skips its own onDraw by default; without this call neither the covers nor
		// the background would be painted.
		setWillNotDraw(false);
		
		button = new MelvarexButton(context);
		
		button.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				// Ignored while the controller shows a download popup, or when currentIssue is
				// outside the active list.
				if (LibraryStore.this.controller.downloadPopup == null && currentIssue >= 0 && 
						((normalIssues && currentIssue < contentStore.storeIssues.size())
						|| (!normalIssues && currentIssue < contentStore.storeIssuesSpecial.size())))
					launchCurrentIssue();
				
			}
		});
		
		libraryButton = new MelvarexButton(context);
		specialButton = new MelvarexButton(context);
		supplementsButton = new MelvarexButton(context);
		// The supplements button is left-aligned with a plus icon; its text is replaced by the
		// supplement count in layoutButton.
		supplementsButton.setResIcon(GenericConsts.RES_DRAW_SUPPL_PLUS, false);
		
		info = new Button(context)
		{
			@SuppressLint("DrawAllocation")
			@Override
			public void onDraw(Canvas canvas)
			{
				// draw info button
		        infoButtonBitmap = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_INFO);

				if (infoButtonBitmap != null && infoButtonBitmap.bmp != null)
				{
					
					// The drawn rectangle is 60 dp high with a width that keeps the bitmap's
					// aspect. For a 120x80 bitmap at 2x density that is 120 px by 180 px.
					int infoButtonDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
					int infoButtonheight = infoButtonDimension;
					int infoButtonWidth = (infoButtonDimension * infoButtonBitmap.bmp.getWidth()) / infoButtonBitmap.bmp.getHeight();

					m.reset();
					// The shader is scaled to the view's own size, while the rectangle uses the 60
					// dp size computed above.
					m.setScale((float) getWidth() / infoButtonBitmap.bmp.getWidth(), (float) getHeight() / infoButtonBitmap.bmp.getHeight());

					BitmapShader shader = new BitmapShader(infoButtonBitmap.bmp, TileMode.CLAMP, TileMode.CLAMP);
					shader.setLocalMatrix(m);

					paint.setStyle(Style.FILL_AND_STROKE);
					paint.setFilterBitmap(true);
					paint.setShader(shader);

					
				    canvas.drawRect(0, 0, infoButtonWidth, infoButtonheight,paint);
				    
					infoButtonBitmap.lock = false;
					
				}

			}
		};
		
		// Any press-state change redraws the whole store view. Returning false tells the framework
		// that the drawable's own appearance did not change.
		info.setBackgroundDrawable(new StateListDrawable()
		{
			protected synchronized boolean onStateChange(int[] states)
			{
				LibraryStore.this.postInvalidate();
				return false;
			}
		});
		
		
		info.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				// Two optional analytics calls happen before the info screen opens: a page tag
				// when the flag is on, and an event when the app key is non-empty.
				if (MozzoConsts.XITI_IS_ACTIVATED)
				{
		            ATParams atp = new ATParams();
		            atp.setPage("Info");
		            atp.xt_sendTag();
				}
				
				if(!MozzoConsts.FLURRY_APP_KEY.isEmpty()){
					FlurryAgent.logEvent("Info");
				}
				
				LibraryStore.this.controller.showInfo();
				
			}
			
		});
		
		// Everything starts hidden; onDraw reveals the tabs, main button and badge once
		// contentStore is ready and has issues.
		button.setVisibility(View.INVISIBLE);
		languetteView.setVisibility(View.INVISIBLE);
		libraryButton.setVisibility(View.INVISIBLE);
		specialButton.setVisibility(View.INVISIBLE);
		
		libraryButton.setText(GenericConsts.PERIODICS);
		specialButton.setText(GenericConsts.SPECIALS);
		supplementsButton.setText(GenericConsts.SUPPL + " ");
		supplementsButton.leftAlign = true;
		
		// Normal issues are selected at start, so the library tab gets the highlighted colours.
		setButtonColor(libraryButton, specialButton);		
	    	    
		libraryButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Switches to the normal list and jumps to its last issue at rest; with an empty
				// list currentIssue becomes -1.
				normalIssues = true;
				
				shiftX = 0;
				currentIssue = contentStore.storeIssues.size() - 1;
				
				setButtonColor(libraryButton, specialButton);
				
				specialButton.postInvalidate();
				libraryButton.postInvalidate();
				
				languetteView.postInvalidate();
				button.postInvalidate();

				//Controller si le content store n'est pas gratuit 
				if (contentStore.notFree && contentStore.hasFree)
				{
					//on montre le bouton 
					controller.library.freeButton.setVisibility(View.VISIBLE);
				}
				
				LibraryStore.this.postInvalidate();
			}
		});

		specialButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Switches to the special list. currentIssue is moved to the last special issue
				// only when that list is non-empty, and it otherwise keeps its previous value.
				normalIssues = false;
				
				shiftX = 0;
				
				if (!contentStore.storeIssuesSpecial.isEmpty())
					currentIssue = contentStore.storeIssuesSpecial.size() - 1;
				
				setButtonColor(specialButton, libraryButton);
				
				specialButton.postInvalidate();
				libraryButton.postInvalidate();
				
				languetteView.postInvalidate();
				button.postInvalidate();
				
				// The free button is shown only from the normal tab, so it is always hidden here.
				controller.library.freeButton.setVisibility(View.INVISIBLE);

			}
		});

		supplementsButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				// Uses currentIssue on the active list as the supplement parent; the button is
				// visible only when layoutButton found supplements for that issue.
				MozzoIssue issue;
				
				if (normalIssues)
					issue = contentStore.storeIssues.get(currentIssue);
				else
					issue = contentStore.storeIssuesSpecial.get(currentIssue);
				
				if (issue != null)
					controller.showSupplement(issue);
			}
		});
		
		// Children are drawn in the order they are added, after this view's own onDraw, so they
		// paint over the covers and the badge sits above the main button.
		addView(button);
		addView(languetteView);
		addView(libraryButton);
		addView(specialButton);
		
		addView(supplementsButton);
		
		addView(info);
		
	}
	
	/**
	 * Modal alert that cannot be cancelled; its single button opens the system locale settings
	 * through the given context.
	 */
	private void showSetLocalePopup(final Context context){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		 
		// set title
		alertDialogBuilder.setTitle(GenericConsts.APP_NAME);
		 
		// set dialog message
		alertDialogBuilder
				.setMessage(GenericConsts.LOCALE_MESSAGE)
				.setIcon(GenericConsts.APP_ICON)
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(Settings.ACTION_LOCALE_SETTINGS);
	    				
						context.startActivity(i);
					}
				  });
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
	 
		//show it
		alertDialog.show();
	}
	//------------------------------------------------------------------------------------------------------------------------------------------
	private void setButtonColor(MelvarexButton selectedButton, MelvarexButton otherButton)
	{
		// The selected tab gets the download button colours and the other tab gets the plain
		// button colours, for both normal and pressed states.
		selectedButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		selectedButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;		
		selectedButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		selectedButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		
		otherButton.color1 = GenericConsts.BUTTON_COLOR_1;
		otherButton.color2 = GenericConsts.BUTTON_COLOR_2;		
		otherButton.pressColor1 = GenericConsts.BUTTON_PRESSED_COLOR_1;
		otherButton.pressColor2 = GenericConsts.BUTTON_PRESSED_COLOR_2;		
	}
	
	/**
	 * Decides what a tap on the centred issue does: read it, buy it, or download it if it is
	 * already owned.
	 */
	private void launchCurrentIssue(){
		if (!contentStore.storeIssues.isEmpty())
		{
			MozzoIssue issue;
			
			if (normalIssues)
				issue = contentStore.storeIssues.get(currentIssue);
			else
				issue = contentStore.storeIssuesSpecial.get(currentIssue);
			
			// An issue already on storage and up to date opens straight in the reader.
			if (issue.isOnHDAndUpToDate(context))
			{
				controller.readIssue(issue);
			}
			else if (!issue.downloading)
			{
				// A true return from buyIssue ends the handling here; on false, ownership is
				// settled through subscription first.
				if (!controller.buyIssue(issue))
				{
					// A subscribed, unowned issue is treated as owned from here on, and the store
					// records the subscription claim only for issues with a non-zero price.
					if (issue.subscribed && !issue.owned)
					{
						if (issue.subscribed && !issue.owned && issue.price != 0)
							contentStore.getBySubscription(issue);
						
						issue.owned = true;
						issue.paymentInProgress = false;
					}
					
					// The download runs on a new thread so the tap handler returns at once.
					if (issue.owned) // already paid (item bought, subscription, promo) => download !
					{
						// download on a separate thread
						final MozzoIssue issue1 = issue;
						
						// issue1 is a final copy because the anonymous thread can capture only
						// final locals.
						Thread oDownloadIssueThread = new Thread()
						{
							public void run()
							{
								controller.downloadIssue(issue1);
							};
						};
						
						oDownloadIssueThread.start();
					}
				}
			}
			else
			{
				// mark as owned while downloading
				issue.owned = true;
				// Unlike the branch above, this call runs on the calling thread.
				controller.downloadIssue(issue);
			}
		}
		
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas)
	{
		// The library and special tabs appear only when a special list exists, and they are never
		// hidden again here.
		if (contentStore.ready && !contentStore.storeIssuesSpecial.isEmpty())
		{
			libraryButton.setVisibility(View.VISIBLE);
			specialButton.setVisibility(View.VISIBLE);
		}
		
		// The main button, badge and supplements button are shown only at rest with a non-empty
		// normal list. Otherwise all three are hidden and bitmap filtering is switched off while
		// moving.
		if (contentStore.ready && shiftX == 0 && !contentStore.storeIssues.isEmpty())
		{
			button.setVisibility(View.VISIBLE);
			// FILTER_BITMAP_STORE is a static shared with the badge view and every draw below, so
			// scrolling also turns filtering off there.
			GenericConsts.FILTER_BITMAP_STORE = GenericConsts.FILTER_BITMAP_STORE_DEFAULT;
			
			// The badge appears only while the button reads as buy; layoutButton, called just
			// after, may change the label for the next frame.
			if (button.getText().equals(GenericConsts.BUY_TEXT))
				languetteView.setVisibility(View.VISIBLE);
			else
				languetteView.setVisibility(View.INVISIBLE);
			
			// Re-runs the layout from onDraw so the button label and sizes follow the current
			// issue after a snap or a tab switch.
			layoutButton(getLeft(), getTop(), getRight(), getBottom());
			
			if (hasSupplement)
				supplementsButton.setVisibility(View.VISIBLE);
			else
				supplementsButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			languetteView.setVisibility(View.INVISIBLE);
			button.setVisibility(View.INVISIBLE);
			supplementsButton.setVisibility(View.INVISIBLE);
			GenericConsts.FILTER_BITMAP_STORE = false;
		}
		// Without backDrawer the built-in background is drawn, scaled to cover the view.
		if (backDrawer != null)
		{
			backDrawer.draw(canvas, landscape, getWidth(), getHeight());
		}
		else
		{
			MozzoBitmap background = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_BACKGROUND);
			
			if (background != null)
			{
				// Scales to cover: first match the width, and if the height then falls short,
				// match the height. A 1000x800 background in a 500x600 view gives a ratio of 2,
				// height 400 < 600, so the ratio becomes 1.333 and the image is 750x600.
				float resizeRatio = (float) background.width / (float) getWidth();
				if (((float) background.height / resizeRatio) < (float) getHeight())
					resizeRatio = (float) background.height / (float) getHeight();
				
				int newWidth = (int) ((float) background.width / resizeRatio);
				int newHeight = (int) ((float) background.height / resizeRatio);
				
				// Centres the scaled image; in that example dst spans -125 to 625 horizontally,
				// cropping 125 px on each side.
				dst.set(			  (getWidth() - newWidth) >> 1,
								(getHeight() - newHeight) >> 1,
								(getWidth() + newWidth) >> 1,
								(getHeight() + newHeight) >> 1);
				
				m.reset();
				m.setScale((float) dst.width() / (float) background.width, (float) dst.height() / (float) background.height);
				// The matrix maps bitmap pixels onto dst; in the shader path the whole view
				// rectangle is filled and the clamp repeats edge pixels outside dst.
				m.postTranslate(dst.left, dst.top);
				
				paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
				paint.setStyle(Style.FILL_AND_STROKE);
				
				if (hardwareAcc)
				{
					BitmapShader shader = new BitmapShader(background.bmp, TileMode.CLAMP, TileMode.CLAMP);
					shader.setLocalMatrix(m);
					paint.setShader(shader);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				}
				else
					canvas.drawBitmap(background.bmp, m, paint);
				
				background.lock = false;
				
				// The shadow overlay reuses the background's dst and is drawn only once the store
				// is ready.
				background = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_SHADOW_BACKGROUND);
				
				if (background != null && contentStore.ready)
				{
					m.reset();
					m.setScale((float) dst.width() / background.width, (float) dst.height() / background.height);
					m.postTranslate(dst.left, dst.top);
					
					paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
					paint.setStyle(Style.FILL_AND_STROKE);
					
					if (hardwareAcc)
					{
						BitmapShader backshader = new BitmapShader(background.bmp, TileMode.CLAMP, TileMode.CLAMP);
						backshader.setLocalMatrix(m);
						paint.setShader(backshader);
						canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
					}
					else
						canvas.drawBitmap(background.bmp, m, paint);
					
					background.lock = false;
				}
			}
		}

		
		// Covers are drawn once the store is ready; until then a centred ripple animation frame is
		// shown.
		if (contentStore.ready)
			drawContents(canvas);
		else
		{
			// Frame resource ids are offsets from RES_DRAW_RIPPLE_1, and the offset bounces
			// between 17 and 69: rising by one per frame to 69, then falling back to 17.
			MozzoBitmap ripple = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_RIPPLE_1 + nCurrentRipple);
			
			nCurrentRipple += rippleSens;
			
			if (nCurrentRipple == 17)
				rippleSens = 1;
			else if (nCurrentRipple == 69)
				rippleSens = -1;
			
			if (ripple != null)
			{			
				m.reset();
				
				paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
				
				// The ripple is translated to the centre at its natural size, with no scaling.
				m.postTranslate(((getWidth() - ripple.width) >> 1), ((getHeight() - ripple.height) >> 1));
				
				if (hardwareAcc)
				{
					BitmapShader rippleShader = new BitmapShader(ripple.bmp, TileMode.CLAMP, TileMode.CLAMP);
					rippleShader.setLocalMatrix(m);
					paint.setShader(rippleShader);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				}
				else
					canvas.drawBitmap(ripple.bmp, m, paint);
				
				ripple.lock = false;
			}			
		}

		
		if (postDrawer != null)
		{
			postDrawer.draw(canvas, landscape, getWidth(), getHeight());
		}
		
	}
	/**
	 * Shared ripple frame state, stepped once per frame both here and in drawContents.
	 */
	private int nCurrentRipple = 17;
	private int rippleSens = 1; 
	//------------------------------------------------------------------------------------------------------------------------------------------
	public void onSingleTap(float x, float y)
	{
		// Taps count only at rest, and only inside a page-shaped box two thirds of the view height
		// tall, centred and shifted down by padding, in screen coordinates.
		if (shiftX == 0)
		{
			int[] coord = new int[2];			
			// For a 900 px tall view the box is 600 px high and PAGE_W_OVER_H times 600 wide.
			int pageH = (getHeight() << 1) / 3;
			int pageW = (int) (GenericConsts.PAGE_W_OVER_H * pageH);
			getLocationOnScreen(coord);
			if ((x >= coord[0] + ((getWidth() - pageW) >> 1)) && (x <= coord[0] + ((getWidth() + pageW) >> 1))
				&& (y >= coord[1] + ((getHeight() - pageH) >> 1) + padding) && (y <= coord[1] + ((getHeight() + pageH) >> 1) + padding)
				)
				launchCurrentIssue();
		}
	}	
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	public void initialize()
	{
		// Does nothing until contentStore is ready; call it after the store has loaded.
		if (contentStore != null && contentStore.ready)
		{
			// Starts on the last normal issue, or -1 when the list is empty.
			currentIssue = contentStore.storeIssues.size() - 1;
	
			// Posted so the button is added through the view's message queue instead of during the
			// caller's own work.
			post(new Runnable()
			{
				public void run()
				{
					// if editor subscription add button (if service active)
					if (contentStore.hasEditorSubscription || contentStore.hasAndroidSubscription)
					{
						editorSubs = new MelvarexButton(context);
						editorSubs.setText(GenericConsts.SUBS_TEXT);
							
						editorSubs.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// When not logged in, the editor and Android options are offered.
								// When already logged, the tap asks the controller to lock the
								// subscription.
								if (!editorSubsLogged)
								{
									// With both subscription kinds a choice dialog is inflated;
									// the Google button only dismisses it, and the editor button
									// dismisses it and then starts the editor subscription
									// request.
									if (contentStore.hasEditorSubscription && contentStore.hasAndroidSubscription)
									{
										LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										View contentView = inflater.inflate(GenericConsts.SUB_CHOICE_LAYOUT_ID, null, false);
										
										final Dialog dialog = new Dialog(context);
										
										Button editorButton = (Button) contentView.findViewById(GenericConsts.SUB_EDITOR_CHOICE_BUTTON);
										Button googleButton = (Button) contentView.findViewById(GenericConsts.SUB_GOOGLE_CHOICE_BUTTON);
										
										editorButton.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												dialog.dismiss();
												
												EditorSubscriptionManager edSubMan = new EditorSubscriptionManager();
												edSubMan.askForSubscription(controller, context);
												
											}
										});
										
										googleButton.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												dialog.dismiss();
											}
										});
										
										dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										dialog.setContentView(contentView);
										
										dialog.show();
									}
									else if (contentStore.hasEditorSubscription)
									{
										// With only an Android subscription and no editor one, a
										// tap while logged out does nothing here.
										EditorSubscriptionManager edSubMan = new EditorSubscriptionManager();
										edSubMan.askForSubscription(controller, context);
									}
								}
								else
									controller.lockSubscription();
							}
						});
						
						LibraryStore.this.addView(editorSubs);
						LibraryStore.this.requestLayout();
					}
					else if (!TextUtils.equals(GenericConsts.URL_SUBSCRIPTION_TYPE, "") && !TextUtils.equals(GenericConsts.SUBSCRIPTION_TYPE, "")){
						
						// The web subscription button is offered only when neither subscription
						// flag is set and both subscription constants are non-empty.
						showWebViewSubscription();
					}
				}
			});
		}
		
	}

	/**
	 * Adds the subscription button; a tap checks the server first and then opens the subscription
	 * form in a WebView popup.
	 */
	private void showWebViewSubscription() {
		editorSubs = new MelvarexButton(context);
		editorSubs.setText(GenericConsts.SUBS_TEXT);
		
		editorSubs.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The progress dialog stays up until the form's page finishes loading.
				final ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.show();
				
				// Only the error flag and the status code of this request are checked before the
				// form opens.
				HttpPost httpPost = new HttpPost(GenericConsts.FCCONTENTSTORE+"fetchAppInfos.php");
				
				MozzoHttpClient.sendRequest(httpPost, new MozzoResponseListener()
				{
					@Override
					public void onResponseReceived(HttpResponse response, boolean error)
					{
						// The popup is three quarters of the screen in each direction; a 1280x800
						// screen gives 960x600.
						if (!error && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						{
							LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View webViewLayout = inflater.inflate(GenericConsts.SUBSCRIBE_FORM_VIEW, null, false);								
							
							WebView webView = (WebView) webViewLayout.findViewById(GenericConsts.SUBSCRIBE_WEBVIEW);
							
							webView.loadUrl(GenericConsts.URL_SUBSCRIPTION_TYPE);
							final PopupWindow popup = new PopupWindow(context);
							popup.setContentView(webViewLayout);
							
				            Display display  = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				            int screenWidth=display.getWidth();
							int screenHeight=display.getHeight();
							
							popup.setWidth((screenWidth*3)/4);
							
							popup.setHeight((screenHeight*3)/4);
							popup.setFocusable(true);
							// The popup is focusable and given an empty BitmapDrawable background
							// before it is shown centred.
							popup.setBackgroundDrawable(new BitmapDrawable());
							popup.showAtLocation(webViewLayout, Gravity.CENTER, 0, 0);
							
							ImageButton close = (ImageButton) webViewLayout.findViewById(GenericConsts.SUBSCRIBE_FORM_CLOSE_BUTTON);
							close.setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									popup.dismiss();
								}
							});
							webView.setWebViewClient(new WebViewClient(){
								@Override
								public void onPageFinished(WebView view, String url) {
									// The first finished page load closes the progress dialog
									// opened on the tap.
									progressDialog.dismiss();
									super.onPageFinished(view, url);
								}
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									// Any navigation inside the form is intercepted and parsed,
									// the result is saved to the InitializeContents preferences,
									// and the store reloads.
									SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("InitializeContents", Context.MODE_PRIVATE);
			
									SharedPreferences.Editor editor = prefs.edit();
									
									// The subscription value is the single character just before
									// the first '&', and the group is everything after the 7
									// characters that start at '&'. For a URL ending in
									// 2&abcdef=G1 that gives 2 and G1.
									int delimiter = url.indexOf("&");
									String subscription = url.substring(delimiter-1, delimiter);
									editor.putString("Subscription", subscription);
									String group = url.substring(delimiter + 7, url.length());
									editor.putString("Group", group);
									// commit writes synchronously, so contentStore.initialize
									// below reads the new values.
									editor.commit();
									contentStore.initialize(controller, context);
									popup.dismiss();
									// Returning true stops the WebView from loading the
									// intercepted URL itself.
									return true;
								}
							});
						}
						
						else
							((Activity) context).showDialog(GenericConsts.DIAG_NO_NETWORK);
					}
				}, true);
			}
		});
		// Requires the context to be an Activity, because the no-network branch above casts it to
		// show a dialog.
		LibraryStore.this.addView(editorSubs);
		LibraryStore.this.requestLayout();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	public int padding = 0;
	/**
	 * Cover height computed in layoutButton and used by drawContents and stopScrolling; it stays 0
	 * until the first layout.
	 */
	private int pageHeight = 0;

	/**
	 * Set by layoutButton when the current issue has supplements and read by onDraw to show the
	 * supplements button.
	 */
	private boolean hasSupplement = false;

	/**
	 * Refreshed on every layout and chooses between the shader-and-rectangle path and drawBitmap
	 * in every draw.
	 */
	private boolean hardwareAcc = false;
	
	/**
	 * Shared drawing objects reused by this view and its anonymous children; each use resets the
	 * matrix and sets the paint state it needs.
	 */
	public Paint pricePaint = new Paint(), textPaint = new Paint(), paint = new Paint();
	public Matrix m = new Matrix();
	public Rect dst = new Rect();
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	private void drawContents(Canvas canvas)
	{
		// Steps the same ripple counter as onDraw, so placeholder covers animate as well.
		nCurrentRipple += rippleSens;
		
		if (nCurrentRipple == 17)
			rippleSens = 1;
		else if (nCurrentRipple == 69)
			rippleSens = -1;
		
		if ((normalIssues && !contentStore.storeIssues.isEmpty()) || (!normalIssues && !contentStore.storeIssuesSpecial.isEmpty()))
		{
			// Page width follows the fixed width-to-height ratio, and the gap between covers is
			// half a page width.
			int pageW = (int) (GenericConsts.PAGE_W_OVER_H * pageHeight);
			
			int interPage = pageW >> 1;
			// x of the first cover, placed so that currentIssue lands centred when shiftX is 0.
			// For an 800 px view, 300 px pages and currentIssue 2, cover 2 starts at 250 and cover
			// 0 at -650.
			int currentX = ((getWidth() - pageW) >> 1) - (currentIssue * (pageW + interPage)) + shiftX;
			int buttonHeightFactor;
			
			// Button height factor: the smaller controller dimension divided by 15, never below
			// 24; 1080 gives 72, and 300 gives 20, raised to 24.
			if (controller.getHeight() < controller.getWidth())
				buttonHeightFactor = controller.getHeight();
			else
				buttonHeightFactor = controller.getWidth();
			
			buttonHeightFactor /= 15;
			
			if (buttonHeightFactor < 24)
				buttonHeightFactor = 24;
			
			// Covers sit above the bottom three button heights, and padding shifts them further
			// down.
			int currentY = getHeight() - (buttonHeightFactor * 3) - pageHeight;

			MozzoIssue[] mozzoIssues;
			
			// Iterates over an array built from the active list.
			if (normalIssues)
				mozzoIssues = contentStore.storeIssues.toArray(new MozzoIssue[contentStore.storeIssues.size()]);
			else
				mozzoIssues = contentStore.storeIssuesSpecial.toArray(new MozzoIssue[contentStore.storeIssuesSpecial.size()]);
			
			for (MozzoIssue current : mozzoIssues)
			{
				// Only covers that overlap the view horizontally are drawn, but currentX still
				// advances for every issue.
				if ((currentX + pageW >= 0) && (currentX < getWidth()))
				{
					MozzoBitmap bitmap = null;
					
					try
					{
						// Covers are loaded from storage as contentId.png; a missing file leaves
						// bitmap null and a grey placeholder with a ripple is drawn instead.
						bitmap = MozzoBitmapManager.instance.getFromHD(current.contentId + ".png");
					}
					catch (FileNotFoundException e)
					{
					}
					
					dst.set(	currentX, 
								currentY + padding, 
								(			currentX + pageW), 
								(pageHeight + (currentY + padding)));
					
					// A cover with another aspect is fitted inside the page box, bottom-aligned
					// and centred horizontally. A 300x800 bitmap in a 300x400 box becomes 150x400
					// and moves 75 px right.
					if ((bitmap != null) && (((float) bitmap.width / (float) bitmap.height) != GenericConsts.PAGE_W_OVER_H))
					{
						float ratio = (float) bitmap.width / (float) bitmap.height;
						
						int newWidth = dst.width(), newHeight = (int) ((float) newWidth / ratio);
						
						if (newHeight > dst.height())
						{
							newHeight = dst.height();
							newWidth = (int) ((float) newHeight * ratio);
						}
						
						dst.top = (dst.bottom - newHeight);
						dst.left += ((pageW - newWidth) >> 1); 
						dst.right = dst.left + newWidth;
					}
					
					// draw shadow
					MozzoBitmap shadow = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_SHADOW);
					
					if (shadow != null)
					{
						// using the side one
						float sideWidth = dst.height() * 0.05f;
						// The shadow is a strip 10% of the cover height tall, centred on the
						// bottom edge and reaching 5 strip-halves past each side; a 400 px cover
						// gets a 40 px strip extending 100 px each side.
						Rect dstShadow = new Rect((int) (dst.left - (5.f * sideWidth)),
												  (int) (dst.bottom - (sideWidth)),
												  (int) (dst.right + (5.f * sideWidth)),
												  (int) (dst.bottom + (sideWidth)));
						
						m.reset();
						m.setScale((float) dstShadow.width() / (float) shadow.width, (float) dstShadow.height() / (float) shadow.height);
						m.postTranslate(dstShadow.left, dstShadow.top);
						
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
						paint.setStyle(Style.FILL_AND_STROKE);
						
						if (hardwareAcc)
						{
							BitmapShader shadowShader = new BitmapShader(shadow.bmp, TileMode.CLAMP, TileMode.CLAMP);
							shadowShader.setLocalMatrix(m);
							paint.setShader(shadowShader);
							canvas.drawRect(dstShadow.left, dstShadow.top, dstShadow.right, dstShadow.bottom, paint);
						}
						else
							canvas.drawBitmap(shadow.bmp, m, paint);
						
						shadow.lock = false;
					}
					
					String sDescription;
					
					// Without a description, a label is built from publicationDate, read as year,
					// month and day at fixed character positions and shifted by the day and month
					// delay constants.
					if (current.description == null || current.description.length() == 0)
					{
						int year = Integer.parseInt(current.publicationDate.substring(0,4));
						int month = Integer.parseInt(current.publicationDate.substring(5,7));
						int day = Integer.parseInt(current.publicationDate.substring(8,10));
						// GregorianCalendar months start at 0, hence month-1.
						GregorianCalendar date = new GregorianCalendar(year, month-1, day);
						date.add(Calendar.DAY_OF_YEAR, GenericConsts.DAY_DELAY);
						date.add(Calendar.MONTH, GenericConsts.MONTH_DELAY);
						
						// Monthly and unknown periodicities show month and year with the first
						// letter upper-cased.
						if (current.periodicity.equals("Monthly"))
						{
							sDescription = DateFormat.format("MMMM yyyy", date).toString();
							sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));
						}
						else if (current.periodicity.equals("Weekly") || current.periodicity.startsWith("Daily")){
							
							sDescription = DateFormat.format("dd MMMM yyyy", date).toString();
							// In the day-month-year form, two digits and a space fill indices 0 to
							// 2, so index 3 is the month's first letter and is upper-cased.
							sDescription = String.format("%s%s%s", sDescription.substring(0, 3), Character.toUpperCase(sDescription.charAt(3)), sDescription.substring(4));
							
						}
						else
						{
							sDescription = DateFormat.format("MMMM yyyy", date).toString();
							sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));
						}
					}
					else
						sDescription = current.description;

					textPaint.setColor(Color.WHITE);
					textPaint.setTextSize(getMeasuredHeight() * 0.025f);
					textPaint.setAntiAlias(true);
					
					// A light vertical gradient spans the label box from just above the text to 16
					// px below the cover top.
					LinearGradient backGradient = new LinearGradient(0, dst.top - textPaint.getTextSize() - 4, 0, dst.top + 16, 0xFFDDDDDD, 0xFFBBBBBB, TileMode.REPEAT);
					Paint backTextPaint = new Paint();
					
					// Labels of 35 characters or more are cut to their first 35 characters plus
					// "...", 38 characters in all.
					if (sDescription.length() >= 35)
					{
						sDescription = sDescription.substring(0, 35) + "...";
					}
							
					// The width is measured before the first letter is upper-cased, and it sizes
					// the label box as textWidth + 12.
					float textWidth = textPaint.measureText(sDescription);
					sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));
					
					backTextPaint.setAntiAlias(true);
					backTextPaint.setShader(backGradient);
					
					canvas.drawRoundRect(new RectF(dst.left, dst.top - textPaint.getTextSize() - 6, dst.left + textWidth + 12, dst.top + 16), 8, 8, backTextPaint);
					
					backTextPaint.setShader(null);
					backTextPaint.setStyle(Style.STROKE);
					backTextPaint.setColor(0xFF999999);
					
					canvas.drawRoundRect(new RectF(dst.left, dst.top - textPaint.getTextSize() - 4, dst.left + textWidth + 12, dst.top + 16), 8, 8, backTextPaint);
					
					// The centring formula reduces to dst.left + 6, so the text starts 6 px inside
					// the box.
					canvas.drawText(sDescription, (dst.left + dst.left + textWidth + 12) * 0.5f - 0.5f * textWidth, dst.top - 4, textPaint);
					
					if (bitmap != null)
					{
						m.reset();
						m.setScale((float) dst.width() / (float) bitmap.width, (float) dst.height() / (float) bitmap.height);
						m.postTranslate(dst.left, dst.top);
						
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
						
						if (hardwareAcc)
						{
							BitmapShader shader = new BitmapShader(bitmap.bmp, TileMode.CLAMP, TileMode.CLAMP);
							shader.setLocalMatrix(m);
							paint.setShader(shader);
							canvas.drawRect(dst, paint);
						}
						else
							canvas.drawBitmap(bitmap.bmp, m, paint);
							
						bitmap.lock = false;
					}
					else
					{
						// Placeholder: a dark grey page with a ripple frame whose square side is a
						// quarter of the page width, centred on the page.
						paint.setColor(Color.DKGRAY);
						paint.setStyle(Style.FILL);
						canvas.drawRect(dst, paint);
						
						MozzoBitmap ripple = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_RIPPLE_1 + nCurrentRipple);
						
						if (ripple != null)
						{			
							RectF dest = new RectF();
							RectF src = new RectF(0, 0, ripple.width, ripple.height);
							
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
							
							dest.left = (dst.width() - (dst.width() >> 2) >> 1) + dst.left;
							dest.right = dest.left + (dst.width() >> 2);
							dest.top = (dst.height() - (dst.width() >> 2) >> 1) + dst.top;
							dest.bottom = dest.top + (dst.width() >> 2);
													
							m.reset();					
							m.setRectToRect(src, dest, Matrix.ScaleToFit.FILL);
							
							if (hardwareAcc)
							{
								BitmapShader rippleShader = new BitmapShader(ripple.bmp, TileMode.CLAMP, TileMode.CLAMP);
								rippleShader.setLocalMatrix(m);
								paint.setShader(rippleShader);
								canvas.drawRect(dest, paint);
							}
							else
								canvas.drawBitmap(ripple.bmp, m, paint);
							
							ripple.lock = false;
						}						
					}

					// Every cover gets a thin black border, whether a bitmap or the placeholder
					// was drawn.
					paint.setShader(null);
					paint.setColor(Color.BLACK);
					paint.setStyle(Style.STROKE);
					paint.setAntiAlias(true);
					canvas.drawRect(dst, paint);
					
					// If we try to draw the downloading button we need to have information on the current download
					if (current.downloading)
					{
						// While an issue downloads, its page count and lengths are refreshed from
						// the remote service on every frame; a RemoteException is logged and the
						// last values are kept.
						try
						{
							current.nbPages = controller.remoteService.getNbPages(current.contentId);
							current.totalFileLength = controller.remoteService.getFileLength(current.contentId, null);
							current.currentTotalLength = controller.remoteService.getCurrentLength(current.contentId, null);
						}
						catch (RemoteException e)
						{
							Log.e("MOZZO", "RemoteException caught when asking download service for status on issue (when drawing contents in store component)", e);
						}
						
						// draw download status
						if (GenericConsts.DRAW_DOWNLOAD_ON_COVER)
						{
							// The percent multiplies a pixel width, so it is a 0 to 1 fraction. A
							// 300 px cover has a 284 px track, and 0.5 fills 142 px, with a 2 px
							// inset highlight inside.
							float percent = current.getDownloadedPercent();
							
							paint.setAntiAlias(true);
							
							paint.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
							paint.setStyle(Style.FILL);
							canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16, dst.right - 8, dst.bottom - 8), 4, 4, paint);
							
							if (percent > 0)
							{
								paint.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
								canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16, dst.left + 8 + (float)((dst.right - dst.left - 16) * percent), dst.bottom - 8), 4, 4, paint);
								paint.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
								canvas.drawRoundRect(new RectF(dst.left + 10, dst.bottom - 14, dst.left + 10 + (float)((dst.right - dst.left - 20) * percent), dst.bottom - 12), 4, 4, paint);
							}
							
							paint.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
							paint.setStyle(Style.STROKE);
							canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16, dst.right - 8, dst.bottom - 8), 4, 4, paint);
						}
	
					}
				}
				
				// Advances by one page plus one gap, 450 px for 300 px pages, whether or not the
				// cover was drawn.
				currentX += pageW + interPage;
			}	

		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	public boolean isOver(float x, float y, boolean onPages)
	{
		// Hit test in screen coordinates: with onPages the full width of a vertical band of the
		// page area is tested, otherwise the whole view.
		int[] coord = new int[2];
		boolean res = false;
		
		getLocationOnScreen(coord);
		
		if (onPages)
		{
			int pageH = (getHeight() << 1) / 3;
			// For a 900 px tall view the band is 600 px high and starts 150 + padding below the
			// view's top.
			int pageTop = (getHeight() >> 1) - (pageH >> 1) + padding;			
			res = ((x >= coord[0])
				&& (x <= coord[0] + getWidth())
				&& (y >= coord[1] + pageTop)
				&& (y <= coord[1] + pageTop + pageH)
				);			
		}
		else
		{
			res = ((x >= coord[0])
				&& (x <= coord[0] + getWidth())
				&& (y >= coord[1])
				&& (y <= coord[1] + getHeight())
				);		
		}
		
		return res;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	public void onScroll(float dx, float dy)
	{
		// Dragging left gives a positive dx and makes shiftX more negative, which brings later
		// issues into view; clipShiftX then keeps the strip in range.
		scrolling = true;
		
		shiftX -= dx;
		clipShiftX();
		
		postInvalidate();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	private boolean clipShiftX()
	{
		// Bounds shiftX so the strip cannot be dragged more than a gap past either end, and
		// reports whether it had to adjust. The page height used here comes from
		// STORE_RATIO_PAGE_HEIGHT, not from pageHeight.
		int pageH = (int) (getHeight() * GenericConsts.STORE_RATIO_PAGE_HEIGHT);
		int pageW = (int) (GenericConsts.PAGE_W_OVER_H * pageH);
		int interPage = pageW >> 1;
		
		// Strip-space position of the scrolled view. With 300 px pages, 5 issues and currentIssue
		// 0, currentX is 150 - shiftX and maxX is 2400, so shiftX stays between -2250 and 300.
		int currentX = (currentIssue * (pageW + interPage)) - shiftX + interPage;
		int maxX;
		boolean changed = false;
		
		if (normalIssues)
			maxX = (contentStore.storeIssues.size() * (pageW + interPage)) + interPage;  
		else
			maxX = (contentStore.storeIssuesSpecial.size() * (pageW + interPage)) + interPage;
		
		if (currentX > maxX)
		{
			// Either correction moves currentX exactly onto the limit it crossed.
			shiftX += (currentX - maxX);
			changed = true;
		}
		else if (currentX < -interPage)
		{
			shiftX -= -interPage - (currentX);
			changed = true;
		}
		
		return changed;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	public void onSwipe(int direction, float velX, float velY)
	{
		// A fling replaces any running animation with one whose values are added to shiftX in
		// valueInterpolated.
		clearAnimation();
		
		animating = false;
		
		SimpleInterpolator interpolator = new SimpleInterpolator(this, velX, 0);
		// Duration in milliseconds grows with speed: a velocity of 2000 gives 1500 ms.
		interpolator.setDuration((int) Math.abs(0.75f * velX));
		interpolator.setAnimationListener(this);
		
		animationType = 2;
		startAnimation(interpolator);
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	public void stopScrolling()
	{
		// Snaps to the cover nearest the scrolled position, keeping the on-screen position
		// unchanged and leaving the remaining offset for unshiftAnimation.
		int pageW = (int) (GenericConsts.PAGE_W_OVER_H * pageHeight);
		int interPage = pageW >> 1;

		int currentX = (currentIssue * (pageW + interPage)) - shiftX + interPage;
		// Rounds to the nearest slot. With 300 px pages, currentIssue 0 and shiftX -500, currentX
		// is 650, so (650 + 75) / 450 gives target 1.
		int target = (currentX + (interPage >> 1)) / (pageW + interPage);
		
		if (target < 0)
            target = 0;
        else if (normalIssues && target >= contentStore.storeIssues.size())
            target = contentStore.storeIssues.size() - 1;
        else if (!normalIssues && target >= contentStore.storeIssuesSpecial.size())
            target = contentStore.storeIssuesSpecial.size() - 1;
		
		// Keeps currentIssue times the slot width, minus shiftX, constant: the example becomes
		// currentIssue 1 and shiftX -50, the same total offset of -500.
		shiftX = ((pageW + interPage) * target) - ((currentIssue * (pageW + interPage)) - shiftX);
		
		currentIssue = target;
		scrolling = false;
		
		unshiftAnimation();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	private void unshiftAnimation()
	{
		// A 500 ms type 1 animation built from the current shiftX and 0; each interpolated value
		// is assigned straight to shiftX.
		SimpleInterpolator interpolator = new SimpleInterpolator(this, shiftX, 0);
		interpolator.setDuration(500);
		interpolator.setAnimationListener(this);
		
		animationType = 1;
		startAnimation(interpolator);
	}

	//------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void valueInterpolated(float value)
	{
		// Type 1 sets the offset directly, while type 2 adds 4% of each value as fling momentum.
		if (animationType == 1)
			shiftX = (int) value;
		else if (animationType == 2)
			shiftX += (int) (0.04f * value);
		
		boolean clipped = clipShiftX();
		
		// A fling that hits either end of the strip snaps at once instead of running to its end.
		if (clipped && animationType == 2)
			stopScrolling();
		
		postInvalidate();
	}

	//------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onAnimationEnd(Animation animation)
	{		
		postInvalidate();
		
		// The end of a fling snaps to the nearest cover, which starts a snap animation; the end of
		// a snap only clears animating.
		if (animating && animationType == 2)
			stopScrolling();
		else
			animating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		// nothing to do
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onAnimationStart(Animation animation)
	{
		// Set on every start, so a snap started from stopScrolling is also marked as running.
		animating = true;
		
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Acceleration is re-checked on each layout, before the buttons are placed.
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		layoutButton(l,t,r,b);	
	}

	private void layoutButton(int l, int t, int r, int b)
	{
		// Picks the main button's label for the current issue in priority order: read,
		// downloading, download for owned, free or subscribed, otherwise buy.
		if (currentIssue >= 0 && 
				((normalIssues && currentIssue < contentStore.storeIssues.size())
				|| (!normalIssues && currentIssue < contentStore.storeIssuesSpecial.size())))
		{
			boolean checkSupplement = true;
			 
			hasSupplement = false;
			MozzoIssue issue;
			
			if (normalIssues)
				issue = contentStore.storeIssues.get(currentIssue);
			else
				issue = contentStore.storeIssuesSpecial.get(currentIssue);
			
			if (issue.isOnHDAndUpToDate(context))
				button.setText(GenericConsts.READ_TEXT);
			else if (issue.downloading)
				button.setText(GenericConsts.DOWNLOADING_TEXT);
			else if (issue.owned || issue.price == 0.0f || issue.subscribed)
				button.setText(GenericConsts.DOWNLOAD_TEXT);
			else
			{
				// Supplements are not checked for an issue that must still be bought, so
				// hasSupplement stays false.
				button.setText(GenericConsts.BUY_TEXT);
				checkSupplement = false;
			}
					
			if (checkSupplement)
			{
				// Supplements are keyed by the parent's contentId, and the button shows their
				// count, for example "3 " followed by SUPPL.
				ArrayList<MozzoIssue> supp = contentStore.supplements.get(issue.contentId);
				
				if (supp != null && supp.size() > 0)
				{
					supplementsButton.setText(supp.size() + " " + GenericConsts.SUPPL + " ");
					hasSupplement = true;
				}
			}
		}
		
		int buttonHeightFactor;
		
		if (controller.getHeight() < controller.getWidth())
			buttonHeightFactor = controller.getHeight();
		else
			buttonHeightFactor = controller.getWidth();
		
		buttonHeightFactor /= 15;
		
		if (buttonHeightFactor < 24)
			buttonHeightFactor = 24;
		
		// The button is measured at its natural size first; the buy branch below then widens it to
		// make room for the badge.
		button.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));	
				
		if (button.getText().equals(GenericConsts.BUY_TEXT))
		{
			MozzoBitmap bmpLanguette = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_PRICE);
			
			if (bmpLanguette != null)
			{
				// The badge is 1.5 times the button height with the price bitmap's aspect; a 60 px
				// button gives a 90 px tall badge.
				languetteH = (int) (button.getMeasuredHeight() * 1.5f);
				languetteW = (int) ((float) (bmpLanguette.width * languetteH) / (float) bmpLanguette.height);
				
				
				// The offsets are 10 and 11 bitmap pixels scaled to the badge size, and they
				// position the badge over the button's corner.
				languetteShiftX = languetteW * 10 / bmpLanguette.width;
				languetteShiftY = languetteH * 11 / bmpLanguette.height;
				
				// The button grows by the badge width minus three x offsets and its text is
				// left-aligned, leaving the right side free for the badge.
				button.measure(	MeasureSpec.makeMeasureSpec(languetteW + button.getMeasuredWidth() - (languetteShiftX * 3), MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(button.getMeasuredHeight(), MeasureSpec.EXACTLY));
				
				button.leftAlign = true;
				
				bmpLanguette.lock = false;
				languetteView.measure(	MeasureSpec.makeMeasureSpec(languetteW, MeasureSpec.EXACTLY),
										MeasureSpec.makeMeasureSpec(languetteH, MeasureSpec.EXACTLY));				
			}
		}
		else
			button.leftAlign = false;
		
		// Page height is what remains after the bottom button area, the header and three more
		// button heights. Another three are taken when both supplements and special issues exist,
		// making room for the supplements row under the tabs.
		pageHeight = getHeight() - (buttonHeightFactor * 2) - controller.header.getHeight();
		pageHeight -= buttonHeightFactor * 3;
		
		if (contentStore.supplements != null && contentStore.supplements.size() > 0)
			if (contentStore.storeIssuesSpecial != null && contentStore.storeIssuesSpecial.size() > 0)
				pageHeight -= buttonHeightFactor * 3;
		
		if (editorSubs == null)
		{
			// A lone main button is centred, with its top two button heights above the bottom.
			button.layout(	(r + l - button.getMeasuredWidth()) >> 1, 
							(getHeight() - (buttonHeightFactor * 2)),
							(r + l + button.getMeasuredWidth()) >> 1, 
							(getHeight() - (buttonHeightFactor * 2)) + button.getMeasuredHeight());
		}
		else{
			editorSubs.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
			
			// Both buttons get the wider of their two widths and sit on either side of centre, a
			// tenth of the spare width from it. An 800 px view with 200 px buttons gives inter 40:
			// 160 to 360 and 440 to 640.
			int max = editorSubs.getMeasuredWidth();
			
			if (button.getMeasuredWidth() > max)
			{
				max = button.getMeasuredWidth();
				editorSubs.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button.getMeasuredHeight(), MeasureSpec.EXACTLY));
			}
			else
				button.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button.getMeasuredHeight(), MeasureSpec.EXACTLY));
				
			int inter = (getMeasuredWidth() - (max << 1)) / 10;
			
			editorSubs.layout(	((r + l) >> 1) - max - inter, 
								(getHeight() - (buttonHeightFactor * 2)),
								((r + l) >> 1) - inter, 
								(getHeight() - (buttonHeightFactor * 2)) + button.getMeasuredHeight());
			
			button.layout(	((r + l) >> 1) + inter, 
							(getHeight() - (buttonHeightFactor * 2)),
							((r + l) >> 1) + max + inter, 
							(getHeight() - (buttonHeightFactor * 2)) + editorSubs.getMeasuredHeight());
		}
		
		// The badge's right edge is one eighth of the button height inside the button's right edge
		// plus the x offset, and its top rises languetteShiftY above the button's top.
		languetteView.layout(	languetteShiftX + button.getRight() - languetteView.getMeasuredWidth() - (button.getMeasuredHeight() >> 3),
								-languetteShiftY + button.getTop(), 
								languetteShiftX + button.getRight() - (button.getMeasuredHeight() >> 3), 
								-languetteShiftY+ button.getTop() + languetteH);
						
		libraryButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
		specialButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
		supplementsButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
		
		int max;
		
		// Both tabs share the wider width and split the spare width into fifths, two before the
		// first tab and one between them. An 800 px view with 200 px tabs gives 160 to 360 and 440
		// to 640.
		if (libraryButton.getMeasuredWidth() > specialButton.getMeasuredWidth())
			max = libraryButton.getMeasuredWidth();
		else
			max = specialButton.getMeasuredWidth();
		
		libraryButton.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(libraryButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
		specialButton.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(specialButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
		
		int inter = (getMeasuredWidth() - (max << 1)) / 5;

		libraryButton.layout(	inter << 1, 
								controller.header.getMeasuredHeight(), 
								(inter << 1) + max, 
								controller.header.getMeasuredHeight() + libraryButton.getMeasuredHeight());
		
		specialButton.layout(	(inter * 3) + max, 
								controller.header.getMeasuredHeight(),
								(inter * 3) + max + max, 
								controller.header.getMeasuredHeight() + specialButton.getMeasuredHeight());
		
		// With special issues the supplements button sits 16 px below the tab row; otherwise it
		// takes the tabs' place under the header.
		if (contentStore.storeIssuesSpecial != null && contentStore.storeIssuesSpecial.size() > 0)
			supplementsButton.layout(	(getWidth() - supplementsButton.getMeasuredWidth()) >> 1,
										controller.header.getMeasuredHeight() + specialButton.getMeasuredHeight() + 16,
										(getWidth() + supplementsButton.getMeasuredWidth()) >> 1, 
										controller.header.getMeasuredHeight() + specialButton.getMeasuredHeight() + 16 + supplementsButton.getMeasuredHeight());
		else
			supplementsButton.layout(	(getWidth() - supplementsButton.getMeasuredWidth()) >> 1,
										controller.header.getMeasuredHeight(),
										(getWidth() + supplementsButton.getMeasuredWidth()) >> 1, 
										controller.header.getMeasuredHeight() + supplementsButton.getMeasuredHeight());
		
		// max is reused here as the button height factor, so the info button starts a quarter of
		// it from the left edge, under the header.
		max = buttonHeightFactor;
		
		//Ajout de l'image pour le bouton info
		infoButtonBitmap = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_INFO);

		//  On redmension le bouton info 
		
		if(infoButtonBitmap != null){
			
			// The info button is laid out at the bitmap's pixel size; if the bitmap is missing, it
			// keeps its last layout.
			info.measure(MeasureSpec.makeMeasureSpec(infoButtonBitmap.bmp.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(infoButtonBitmap.bmp.getHeight(), MeasureSpec.EXACTLY));
			info.layout(max >> 2, controller.header.getHeight(), infoButtonBitmap.bmp.getWidth() + (max >> 2),  controller.header.getHeight() + infoButtonBitmap.bmp.getHeight());

		}
		
		info.postInvalidate();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	public void goToIssue(MozzoIssue firstFree)
	{
		// Jumps to the given issue in the normal list, at rest.
		normalIssues = true;
		
		shiftX = 0;
		// An issue not in the list gives -1, which the range checks treat as no current issue.
		currentIssue = contentStore.storeIssues.indexOf(firstFree);
		
		setButtonColor(libraryButton, specialButton);
		
		specialButton.postInvalidate();
		libraryButton.postInvalidate();
		
		postInvalidate();
	}
	
	public void setSubscription(boolean b)
	{
		// The flag changes at once, but the label update is posted. editorSubs must exist by the
		// time the runnable runs, which means initialize or showWebViewSubscription has already
		// added it.
		editorSubsLogged = b;
		
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (editorSubsLogged)
					editorSubs.setText(GenericConsts.SUBSOFF_TEXT);
				else
					editorSubs.setText(GenericConsts.SUBS_TEXT);
				
				postInvalidate();
			}
		});
	}
}
