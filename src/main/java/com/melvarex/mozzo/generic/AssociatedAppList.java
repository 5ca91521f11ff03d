/*
 * Draws a titled, rounded box that lists the associated applications held in
 * controller.contentStore.associatedApplications, one row each with an icon, a label and a
 * description, and scrolls them vertically. onMeasure must run before drawing or scrolling,
 * because it sets appWidth, appHeight, outerRect and the title metrics that onDraw, drawApp and
 * the scroll code read. onScroll, onSwipe and onTouchUp all change the shared shift offset, and
 * the SimpleInterpolator animations feed it through valueInterpolated, with animationType
 * recording which animation runs. onSingleTap maps a tap to a row and opens the app, a store page
 * or a website; icons load asynchronously and bitmapLoaded repaints.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapLoadListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;

import org.json.JSONObject;

public class AssociatedAppList extends View implements MozzoBitmapLoadListener,SimpleInterpolatorListener, Animation.AnimationListener
{
	private LibraryController controller; //contient la list des apps
	private Paint rectPaint; //le styleo de dessin du rectangle autour de la liste
	private Context context;
	private float textWidth; //la longueur encombrée du titre.
	private float textHeight;
	/**
	 * Border of the whole view, rebuilt in onMeasure from the measured size minus one pixel so the
	 * stroke stays inside the bounds.
	 */
	private RectF outerRect;
	private int appWidth;//L'escpace en horizontal ou est dessiné une app de la liste.
    private int appHeight; //la hauteur d'une de ces cellules
    /**
     * Positive values move rows down; clipShift allows at most half a row of over-scroll at either
     * end, and onTouchUp animates back inside the strict range.
     */
    private int shift=0; //le shift en Y correspondant au scrool
    /**
     * 0 when idle, 1 for the spring-back started by onTouchUp (values replace shift), 2 for the
     * swipe inertia started by onSwipe (values add to shift); onAnimationEnd and valueInterpolated
     * branch on it.
     */
    private int animationType;
	
	public AssociatedAppList(Context context, LibraryController controller)
	{
	super(context);
	this.controller=controller;
	this.context=context;
	// Clears the skip-drawing flag so onDraw is called.
	this.setWillNotDraw(false);
	
	rectPaint= new Paint();
	rectPaint.setAntiAlias(true);
	rectPaint.setColor(0xFF666666);
	rectPaint.setStyle(Paint.Style.STROKE);
	}
	
	public void onDraw(Canvas canvas)
	{
		Paint textPaint;
		
		textPaint = getTextPaint();
		
		// textWidth and textHeight were just refreshed by getTextPaint, so the title is centred
		// for the current width.
		canvas.drawText(GenericConsts.ASSOCIATED_APPS_TITLE, (this.getWidth()-textWidth)*0.5f, textHeight+4, textPaint);
		canvas.drawRoundRect(outerRect, 8, 8, rectPaint);
		
		// The clip matches the inner list frame, 8 px inset and starting 12 px under the title
		// height, so rows moved by shift are cut at the frame instead of covering the title.
		int saveId = canvas.save();//le rectangle ou  seront dessinées les icones
		canvas.clipRect(8, textHeight+12, this.getMeasuredWidth()-9, this.getMeasuredHeight()-9);
		
		try
		{
			// Every entry goes to drawApp, which skips rows outside the visible band; a JSON error
			// stops the remaining rows, but the clip is still restored below.
			int appNum=controller.contentStore.associatedApplications.length();
			for(int a=0;a<appNum;a++)
			{
			    JSONObject currentApp=controller.contentStore.associatedApplications.getJSONObject(a);
				drawApp(canvas, currentApp, a);
			}
		}
		catch(Exception e)
		{
			Log.e("MOZZO", "Exception caught " + e.toString());
			e.printStackTrace();
		}
		
		canvas.restoreToCount(saveId);
		
		// Stroked after the restore so the frame is not clipped and lies over the row edges.
		canvas.drawRect(8, textHeight+12, this.getMeasuredWidth()-9, this.getMeasuredHeight()-9, rectPaint);
	}
	
	
	
	//Crer le style de lit d'écrire le titre de la liste.
	//Si le titre est trop large cela réduit la largeur (horizontale) de la fonte
	private Paint getTextPaint()
	{
		Paint textPaint;
		float maxTextWidth;
		
		textPaint = new Paint();
		// The title may use 90% of the width and is a twentieth of the width tall; e.g. 400 px
		// wide gives 20 px text and a 360 px limit.
		maxTextWidth = this.getMeasuredWidth() * 9 / 10;
		this.textHeight = this.getMeasuredWidth() /20f;
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(textHeight);
		textPaint.setAntiAlias(true);
		this.textWidth = textPaint.measureText(GenericConsts.ASSOCIATED_APPS_TITLE);
		if(textWidth > maxTextWidth)//Resize the text according to the width made available
		{
			// Squeezes glyphs horizontally by the overflow ratio, e.g. 450 px measured against 360
			// gives a scale of 0.8, then remeasures so onDraw centres the narrower text.
			textPaint.setTextScaleX(maxTextWidth / textWidth);
			this.textWidth = textPaint.measureText(GenericConsts.ASSOCIATED_APPS_TITLE);
		}
		return textPaint;
	}
	
	/**
	 * Paints row index offset by shift: a gradient background, an icon square of 80% of the row
	 * height and two text lines beside it; JSON access errors propagate to onDraw.
	 */
	private void drawApp(final Canvas canvas, final JSONObject currentApp, final int index)throws Exception
	{
		// The icon sits a fifth of a row height past the frame. Example: appHeight 95, textHeight
		// 20, shift -50, index 2 gives x 27 and y 190+32-50 = 172.
		int x=appHeight/5+8;
		int y=(int) (appHeight*index+textHeight+12)+shift;
		int yEnd=y+appHeight;
		
		// Only rows overlapping the band between the title and the bottom frame are painted.
		if(y<this.getMeasuredHeight()-9 && yEnd>textHeight+12)
		{
		LinearGradient gradient = new LinearGradient(0, y, 0, yEnd, 
				GenericConsts.DOWNLOAD_PANEL_COLOR_1, 
				GenericConsts.DOWNLOAD_PANEL_COLOR_2, 
				Shader.TileMode.REPEAT);
		Paint gradientPaint = new Paint();
		gradientPaint.setAntiAlias(true);
		gradientPaint.setShader(gradient);
		canvas.drawRect(8, y, this.getMeasuredWidth()-9, yEnd, gradientPaint);	
	
		MozzoBitmap bmp;
		int yIcon=y+(appHeight/10);
		
		boolean drawEmpty = true;
		
		if(currentApp.has("picture"))
		{
	    	String imageURL=currentApp.getString("picture");
	    	if(imageURL!=null && imageURL.length()>0)
	    	{
	    		// This view is passed as the load listener, and bitmapLoaded answers with a
	    		// repaint; when no bitmap comes back, the grey placeholder below is drawn instead.
	    		bmp=MozzoBitmapManager.instance.getBitmapFromURLAsync(imageURL, this);
	    		if(bmp!=null)//l'image est dans mozzo bitmanager
	    		{
	    			Matrix m= new Matrix();
	    			Paint paint = new Paint();
	    			paint.setFilterBitmap(true);
	    			// Maps the whole bitmap onto the icon square of side appHeight*8/10,
	    			// stretching it to fill whatever its aspect ratio.
	    			m.setRectToRect(new RectF(0f, 0f, bmp.width, bmp.height), new RectF(x, yIcon, x+appHeight*8/10, yIcon+appHeight*8/10),Matrix.ScaleToFit.FILL);	
	    			canvas.drawBitmap(bmp.bmp,m,paint);
	    			bmp.lock=false;
	    			drawEmpty = false;
	    		}
	    	}
		}
		
		
		if(drawEmpty)
		{
			Paint emptyIconPaint = new Paint();
			emptyIconPaint .setAntiAlias(true);
			emptyIconPaint .setStyle(Paint.Style.FILL);
			emptyIconPaint .setColor(0xFF999999);
			canvas.drawRoundRect(new RectF(x, yIcon, x+appHeight*8/10, yIcon+appHeight*8/10),8,8, emptyIconPaint );
		}
		
		Paint textPaint = new Paint();
		// The text runs from after the icon column to the row's end: with appWidth 380, appHeight
		// 95 and x 27 that leaves 258 px.
		float maxTextWidth = (float)appWidth-(float)appHeight-(float)x;
		textPaint.setAntiAlias(true);
		
		if(currentApp.has("label"))
		{
			String label=currentApp.getString("label");
			float textHeight=(float) (appHeight / 4);
			textPaint.setColor(0xFFFFFFFF);
			textPaint.setTextSize(textHeight);
			float textWidth =textPaint.measureText(label);
			if(textWidth > maxTextWidth)//Resize the text according to the width made available
			{
				textPaint.setTextScaleX(maxTextWidth / textWidth);
				textWidth =textPaint.measureText(label);
			}
			// The text starts appHeight + x from the left, clear of the icon, with the label
			// baseline one text height below the icon top.
			canvas.drawText(label, (float)appHeight+(float)x, (float)yIcon+textHeight, textPaint);
		}
		
		if(currentApp.has("description"))
		{
			String label=currentApp.getString("description");
			float textHeight=(float)(appHeight / 5);
			textPaint.setColor(0xFF999999);
			textPaint.setTextSize(textHeight);
			float textWidth =textPaint.measureText(label);
			if(textWidth > maxTextWidth)//Resize the text according to the width made available
			{
				textPaint.setTextScaleX(maxTextWidth / textWidth);
				textWidth =textPaint.measureText(label);
			}
			// The description is a fifth of a row high and grey, with its baseline at 60% of a row
			// below the icon top.
			canvas.drawText(label, (float)appHeight+(float)x, (float)(yIcon+(appHeight*6/10)), textPaint);
		}
		}
	}
	
	/**
	 * Sets the values that drawing and scrolling read: title metrics via getTextPaint, a row width
	 * of the measured width minus 20, and a row height of a quarter of that, e.g. 400 px wide
	 * gives rows 380 by 95.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	getTextPaint();
	appWidth=getMeasuredWidth()-20;
	appHeight=appWidth/4;
	this.outerRect=new RectF(0, 0, getMeasuredWidth()-1, getMeasuredHeight()-1);
	}

	/**
	 * postInvalidate may be called from any thread, so the repaint is queued whichever thread
	 * delivers the bitmap.
	 */
	public void bitmapLoaded(MozzoBitmap oBitmap) {
		postInvalidate();
	}
	
	
	
	/**
	 * Tests against the view's bounds in parent coordinates, edges excluded, the same space in
	 * which onSwipe and onSingleTap compare y with getTop().
	 */
	public boolean contains(float x, float y)
	{
		return((x>this.getLeft())&&(x<this.getRight())&&(y>this.getTop())&&(y<this.getBottom()));
	}
	
	/**
	 * Only directions 1 and 2 starting in the list band below the title start inertia; its
	 * duration is three quarters of the vertical speed in ms, e.g. speed 800 lasts 600 ms.
	 */
	public void onSwipe(int direction, float x, float y, float speedX, float speedY)
	{
		if((direction==2 || direction==1) && y>this.getTop()+textHeight+12 && y<this.getTop()+this.getMeasuredHeight()-9)
		{
			// Built with speedY as start and 0 as end; valueInterpolated adds 4% of each value to
			// shift.
			SimpleInterpolator interp = new SimpleInterpolator(this, speedY, 0);
        	interp.setDuration((long)Math.abs(speedY * 0.75f));
        	interp.setAnimationListener(this);
        	animationType=2;
        	this.startAnimation(interp);
		}
	}
	
	/**
	 * After swipe inertia, onTouchUp springs back if shift was left in the over-scroll zone; a
	 * finished spring-back only returns to idle.
	 */
	public void onAnimationEnd(Animation animation)
	{
        if(animationType==1)
        {
        	animationType=0;
        }
        else if(animationType==2)
        {
        	animationType=0;
        	onTouchUp();
        }
    }
    public void onAnimationRepeat(Animation animation){}
    public void onAnimationStart(Animation animation){}
	public void valueInterpolated(float value)
    {
    	if(animationType==1)
    	{
    		shift=(int)value;
    	}
    	else if(animationType==2)
    	{
    		shift+=value*0.04f;
    		int bakShift=shift;
    		// If clipShift had to clamp, the inertia has hit the over-scroll limit, so the
    		// animation is cancelled and onTouchUp springs back from there.
    		clipShift();
    		if(shift!=bakShift)
    		{
    			getAnimation().cancel();
    			setAnimation(null);
    			onTouchUp();
    		}
    	}
    	this.postInvalidate();
    }
	
	/**
	 * Top limit is half a row; the bottom limit is the content height minus the visible band plus
	 * half a row, e.g. 5 rows of 95 in a 300 px band give 475-300+47 = 222, so shift stays at -222
	 * or above. When everything fits, the limit is half a row.
	 */
	private void clipShift()
	{
		if(shift>appHeight>>1)
		{
			shift=appHeight>>1;
		}
		else
		{
			int scrollHeight=(int)(this.getMeasuredHeight()-9-(textHeight+12));
			int entryNum=controller.contentStore.associatedApplications.length();
			int max = (appHeight*entryNum) -scrollHeight;
			max+=(appHeight>>1);
			if(appHeight*entryNum<scrollHeight)
        	{
        		max=appHeight>>1;
        	}
			
			if(shift<-max)
			{
				shift=-max;
			}
		}
	}
	
	/**
	 * A positive shift animates to 0 over 500 ms; otherwise a shift past the strict limit (content
	 * height minus band, 0 if all fits) animates to that limit, e.g. -222 back to -175. Inside the
	 * range, nothing happens.
	 */
	public void onTouchUp()
	{
		if(shift>0)
    	{
    		SimpleInterpolator interp = new SimpleInterpolator(this, shift, 0);
        	interp.setDuration(500);
        	interp.setAnimationListener(this);
        	this.animationType=1;
        	this.startAnimation(interp);
    	}
		else
		{
			int scrollHeight=(int)(this.getMeasuredHeight()-9-(textHeight+12));
			int entryNum=controller.contentStore.associatedApplications.length();
			int max = (appHeight*entryNum) -scrollHeight;
        	if(appHeight*entryNum<scrollHeight)
        	{
        		max=0;
        	}
			if(shift<-max)
			{
				SimpleInterpolator interp = new SimpleInterpolator(this, shift, -max);
		        interp.setDuration(500);
		        interp.setAnimationListener(this);
		        this.animationType=1;
		        this.startAnimation(interp);
			}
		}
	}
	
	public void onScroll(float dx, float dy, float x, float y)
	{
		// dy is subtracted from shift, then clamped to the over-scroll limits before the repaint.
		shift-=dy;
		clipShift();
		postInvalidate();
	}

	public void onSingleTap(float x, float y)
	{
		if(y>this.getTop()+textHeight+12 && y<this.getTop()+this.getMeasuredHeight()-9)
		{
			// Removes the list top and the scroll offset, e.g. getTop 100, textHeight 20, shift
			// -50, y 300 gives yLocal 218, row 2 with appHeight 95. A tap in the gap above the
			// first row gives a small negative yLocal, which integer division rounds to row 0.
			int yLocal = (int)( y-(this.getTop()+textHeight+12)) - shift;
			int index = yLocal / appHeight;
			int length=controller.contentStore.associatedApplications.length();
			try
			{
				if(index<length)
				{
					JSONObject currentApp=controller.contentStore.associatedApplications.getJSONObject(index);
					if(currentApp.has("websiteBool"))
					{
						// A websiteBool other than 1 launches the package named by
						// openApplicationLink; 1 opens websiteLink. Entries without websiteBool
						// are ignored.
						if(currentApp.getInt("websiteBool")!=1)
						{
							if(currentApp.has("openApplicationLink"))
							{
								// Analytics events are sent before the launch is tried, so they
								// count the attempt, not its outcome.
								if(MozzoConsts.XITI_IS_ACTIVATED)
								{
									ATParams atp = new ATParams();
							        atp.setPage("Lancement_application");
							        atp.xt_sendTag();
								}
								if(!MozzoConsts.FLURRY_APP_KEY.isEmpty())
								{
									FlurryAgent.logEvent("Lancement_application");
								}
								
					            String openLink=currentApp.getString("openApplicationLink");
					            Intent launchIntent        = null;
					            try
					            {
					            	// A null intent or a thrown exception both lead to the store
					            	// branch below.
					            	launchIntent=getContext().getPackageManager().getLaunchIntentForPackage(openLink);
					            }
					            catch(Exception e)
					            {
					            	
					            }
					            
					            if(launchIntent!=null)
					            {
					            	getContext().startActivity(launchIntent);
					            }
					            else
					            {
									if (currentApp.has("downloadApplicationLink"))
									{
										// Colons and slashes are stripped from openLink to form
										// the store id; only the presence of
										// downloadApplicationLink is checked, never its value.
										String appID = openLink.replace(":", "").replace("/", "");
										// Amazon devices get the Amazon store scheme; other
										// devices use the Amazon web link, or the market link when
										// Amazon is off. Web and market intents start only if some
										// activity resolves them.
										if(GenericConsts.ACTIVATE_AMAZON)
										{
											if(Build.MANUFACTURER.equals("Amazon"))
											{
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setData(Uri.parse("amzn://apps/android?p=" + appID));
												getContext().startActivity(intent);
											}
											else
											{
												Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appID);
										        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
										        if(getContext().getPackageManager().queryIntentActivities(appStoreIntent, 0).size() > 0)
										        {
													getContext().startActivity(appStoreIntent);
										        }
											}
										}
										else
										{
											Uri uri = Uri.parse("market://details?id=" + appID);
									        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
									        if(getContext().getPackageManager().queryIntentActivities(appStoreIntent, 0).size() > 0)
									        {
												getContext().startActivity(appStoreIntent);
									        }
										}
									}
					            }
							}
						}
						else if(currentApp.has("websiteLink"))
						{
							String openWebSiteLink=currentApp.getString("websiteLink");
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openWebSiteLink));
							getContext().startActivity(browserIntent);
						}
					}
				}
			}
			catch(Exception e)
			{
				Log.e("MOZZO", "exception " + e.toString());
				e.printStackTrace();
			}	
		}
	}
}
