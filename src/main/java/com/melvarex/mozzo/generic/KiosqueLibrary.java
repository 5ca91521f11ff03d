package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class KiosqueLibrary extends ViewGroup implements SimpleInterpolatorListener, Animation.AnimationListener, View.OnClickListener {
    
    /**
     * The ContentStore object used to get the differents resources used to
     * display library
     */
    public ContentStore contentStore	= null;
    
    /**
     * The main controller of the Kiosque
     */
    public KiosqueController controller	= null;
    
    /**
     * Is the Kiosque loaded or not
     */
    public boolean kiosqueLoaded		= false;
    
    /**
     * The current offset of the library
     */
    public float offset					= 0;
    
    /**
     * The offset used for drawing operation (so it's set to -1 when no drawing
     * is active)
     */
    public float offsetForDrawing		= -1;
    
    /**
     * The offset used during drawing operation (set by offsetForDrawing and
     * default value is offset)
     */
    public float offsetInDrawing			= 0;
    
    /**
     * Last offset used. Saved to store the last drawing operation offset
     */
    public float lastOffset		= 0;
    
    /**
     * Contains the page height of the library
     */
    private int pageMaxHeight;
    
    /**
     * Contains the page width of the library
     */
    private int pageMaxWidth;
    
    /**
     * Contains the number of page per shelf
     */
    private int pagePerShelf;
    
    /**
     * Contains the height of the shelf
     */
    private int shelfHeight;
    
    /**
     * Contains the shelf base height in the view
     */
    private int shelfBase;
    
    /**
     * Defines the shelf base height for the Button (which foot is at height
     * down the shelf)
     */
    private int shelfButtonBase;
    
    /**
     * Defines the shelf thickness (which foot is at height down the shelf)
     */
    private int shelfThickness;
    
    /**
     * The x positions for the pages. If pagePerShelf == 2, there are 4 entries,
     * if pagePerShelf == 3, there are 6...
     */
    private int[] xPositions;
    
    /**
     * Is the view currently using HardwareAcc or not
     */
    private boolean hardwareAcc			= false;
    
    /**
     * Used for drawing the ripple index
     */
    private int nCurrentRipple			= 17;
    /**
     * Direction of the ripple frame index, +1 or -1. It flips at 17 and 69, so the frames go back
     * and forth.
     */
    private int rippleSens				= 1;

    /**
     * Is the kiosque currently animating
     */
    public boolean animating				= false;
    
    /**
     * Is the user currently scrolling view
     */
    public boolean scrolling				= false;
    
    /**
     * The thread which invalidate the View when the offset is changed. Then,
     * it needs to be re-drawn
     */
    public Thread updateThread					= null;
    
    /**
     * The list of KiosqueIssueButton
     */
    public ArrayList<KiosqueIssueButton> buttons		= new ArrayList<KiosqueIssueButton>();
    
    /**
     * The list of trash icon buttons
     */
    public ArrayList<Button> deleteButtons	= new ArrayList<Button>();

    /**
     * For drawing progress ripple, used in onDraw() and avoid repeated
     * allocation to the heap
     */
    private Paint paint				= new Paint();
    
    /**
     * Used to get intermediary matrix used to rescale bitmaps
     */
    private Matrix m = new Matrix();
    
    /**
     * Used to get intermediary rect used to rescale bitmaps
     */
    private RectF dstRect = new RectF();
    
    /**
     * Creates a new KiosqueLibrary, which inherits ViewGroup
     * @param context The context of the Activity which where there KiosqueLibrary
     * 			is created
     * @param controller The controller which will permits us to communicate with
     * 			the current Kiosque
     */
    public KiosqueLibrary(Context context, KiosqueController controller) {
		super(context);
		
		this.controller = controller;
		
		// Hardware acceleration detection
	    this.hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

	    // Creating the update thread used to redraw library
		updateThread = new Thread() {
			// Called when thread start
			public void run() {
				// Runs until interrupted, redrawing about every 30 ms (roughly 33 frames per
				// second). postInvalidate is used because this is not the UI thread.
				while(true) {
					try { sleep(30); }
					catch(InterruptedException e) {
						// Thread is killed
						break;
					}
					
					postInvalidate();
					
					// Only schedules a new layout once onDraw has consumed the previous snapshot,
					// so layouts and frames alternate instead of piling up on the UI thread.
					if(offsetForDrawing == -1)
						layoutButtons();
				}
			}
		};
		
		updateThread.start();
		
		// A ViewGroup skips onDraw unless this flag is cleared.
		setWillNotDraw(false);
	}

    /**
     * Stops the update thread with the view, and readies a new one that runs the same loop
     */
    @Override
    protected void onDetachedFromWindow() {
    	updateThread.interrupt();
    	updateThread = new Thread(updateThread);
    	super.onDetachedFromWindow();
    }

    /**
     * Starts the update thread readied when the view was detached
     */
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	if(updateThread.getState() == Thread.State.NEW)
    		updateThread.start();
    }
    
    /*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
    @Override
    public void onDraw(Canvas canvas) {
    	// -1 means no button layout has snapshotted an offset since the last frame. In that case
    	// the previous frame's offset is reused, so covers never move ahead of the buttons.
    	if(offsetForDrawing == -1)
			offsetInDrawing = lastOffset;
		else
			offsetInDrawing = offsetForDrawing;
    	
    	// If the Kiosque isn't loaded, drawing the loading shelf
    	if(!kiosqueLoaded) {
    		// Getting the Bitmap
			MozzoBitmap backImage = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_BACK_KIOSQUE);

			// If backImage is not null
			if(backImage != null) {
				// Setting destination rectangle
				dstRect.set(0, 0, getWidth(), getHeight());
				m.reset();
				// START keeps the aspect ratio and aligns the image to the top-left corner.
				m.setRectToRect(new RectF(0, 0, backImage.width, backImage.height), dstRect, Matrix.ScaleToFit.START);
				paint.setFilterBitmap(true);

				// If hardwareAcc is enabled, we should provide an other Shader
				if(MozzoHardwareAcc.isHardwareAccelerated(this)) {
					// With hardware acceleration, the bitmap is drawn through a clamped shader
					// whose local matrix maps it into dstRect.
					BitmapShader shader = new BitmapShader(backImage.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					shader.setLocalMatrix(m);
					paint.setShader(shader);
					canvas.drawRect(dstRect, paint);
				}
				else {
					paint.setShader(null);
					canvas.drawBitmap(backImage.bmp, m, paint);
				}
				
				// Each bitmap fetched for the frame has its lock flag cleared after its last use.
				backImage.lock = false;
			}
    	}
    	else {
    		// Drawing shelf for each page
    		MozzoBitmap shelf = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_SHELF);
    		
    		// Getting the Bitmap
			if(shelf.bmp != null) {
				// Calculating height
				int shelfHeight = (shelf.height * getWidth()) / shelf.width;
				
				// Drawing
				for(int currentY = -(int) offsetInDrawing % shelfHeight; currentY < getHeight(); currentY += shelfHeight) {
					// Setting destination rectangle
					dstRect.set(0, currentY, getWidth(), currentY + shelfHeight);
					// Tiles start at -(offset mod tile height), which lies in (-tile height, 0],
					// so the first tile may sit partly above the view. For example, offset 500
					// with tile height 215 gives -70, then 145, 360 and so on.
					m.reset();
					paint.setFilterBitmap(true);
					m.setScale(dstRect.width() / shelf.width, dstRect.height() / shelf.height);
					m.postTranslate(dstRect.left, dstRect.top);

					// If hardwareAcc is enabled, we should provide an other Shader
					if(hardwareAcc) {
						BitmapShader shader = new BitmapShader(shelf.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						shader.setLocalMatrix(m);
						paint.setShader(shader);
						canvas.drawRect(dstRect, paint);
					}
					else {
						paint.setShader(null);
						canvas.drawBitmap(shelf.bmp, m, paint);
					}
				}
				
				shelf.lock = false;
			}
			
			// If the content manager aint ready, drawing ripple effect
			if(!contentStore.ready) {
				// Drawing the loading
				MozzoBitmap ripple = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_RIPPLE_1 + nCurrentRipple);
				// Steps the ripple frame once per frame. The index must stay within 17..69 and
				// move by 1, otherwise the equality tests below never reverse the direction.
				nCurrentRipple += rippleSens;
				
				if(nCurrentRipple == 17)
					rippleSens = 1;
				else if(nCurrentRipple == 69)
					rippleSens = -1;
				
				// Getting the Bitmap
				if(ripple != null) {
					// Setting destination rect
					m.reset();
					paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
			        // Centers the frame in the view; a frame larger than the view gets a negative
			        // offset.
			        m.postTranslate((this.getWidth() - ripple.width) >> 1, (this.getHeight() - ripple.height) >> 1);
			        
			        // If hardwareAcc is enabled, we should provide an other Shader
					if(hardwareAcc) {
						BitmapShader rippleShader = new BitmapShader(ripple.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						rippleShader.setLocalMatrix(m);
						paint.setShader(rippleShader);
						canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
					}
			        else {
			        	paint.setShader(null);
			        	canvas.drawBitmap(ripple.bmp, m, paint);
			        }
			        
			        ripple.lock = false;
				}
			}
			else
				drawContents(canvas);
    	}
		
		lastOffset = offsetInDrawing;
		offsetForDrawing = -1;
    }
    
    /**
     * Draws a grey cover with the title and a ripple
     * @param dstRect The destination rectangle
     * @param canvas The canvas on which we will draw cover
     * @param oIssue The issue which is drawn
     */
    private void drawGreyCover(Rect dstRect, Canvas canvas, MozzoIssue oIssue) {
    	// Drawing background	
		Paint backPaint = new Paint(); // TODO : optimisation = global paint + color
		backPaint.setColor(Color.DKGRAY);
		backPaint.setStyle(Style.FILL);
		canvas.drawRect(dstRect, backPaint);
    	
		// Drawing ripple
		MozzoBitmap ripple = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_RIPPLE_1 + nCurrentRipple);
		
		// Getting the Bitmap
		if(ripple != null) {
			// Setting destination rect
			Paint rPaint = new Paint();
			Matrix m = new Matrix();
			RectF dstRectR = new RectF();
			RectF srcRectR = new RectF(0, 0, ripple.width, ripple.height);
			rPaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
			// A square of side width/4 centered in the cover. A 160x240 cover gives side 40 at
			// offset (60, 100).
			dstRectR.left = ((dstRect.width() - (dstRect.width() / 4)) >> 1) + dstRect.left;
			dstRectR.right = dstRectR.left + (dstRect.width() / 4);
			dstRectR.top = (dstRect.height() - ((dstRect.width() / 4)) >> 1) + dstRect.top;
			dstRectR.bottom = dstRectR.top + (dstRect.width() / 4);
			m.setRectToRect(srcRectR, dstRectR, Matrix.ScaleToFit.FILL);
	        
	        // If hardwareAcc is enabled, we should provide an other Shader
			if(hardwareAcc) {
				BitmapShader rippleShader = new BitmapShader(ripple.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				rippleShader.setLocalMatrix(m);
				rPaint.setShader(rippleShader);
				canvas.drawRect(dstRectR, rPaint);
			}
	        else
	        	canvas.drawBitmap(ripple.bmp, m, rPaint);
	        
	        ripple.lock = false;
		}
		
		// Drawing headerTitle
		drawHeaderTitle(canvas, dstRect, (dstRect.height() >> 3), oIssue);
    }
    
    private void drawDownloadBar(MozzoIssue currentIssue, Rect dstRect, Canvas canvas) {
    	// Lengths are queried from the download service on every frame. On RemoteException the
    	// previous values are kept.
    	if(currentIssue.downloading) {
			try {
				// Getting file length for this issue
				currentIssue.totalFileLength = controller.remoteService.getFileLength(currentIssue.contentId, null);
				currentIssue.currentTotalLength = controller.remoteService.getCurrentLength(currentIssue.contentId, null);
			} catch (RemoteException e) {
				Log.e("MOZZO", "RemoteException caught when asking download service for status on issue (when drawing contents in store component)", e);
			}

			if(GenericConsts.DRAW_DOWNLOAD_ON_COVER) {
				// If the issue is downloading, drawing the download status
				float percent = currentIssue.getDownloadedPercent();
				
				Paint dPaint = new Paint();
				dPaint.setAntiAlias(true);
				dPaint.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
				dPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(
						new RectF(dstRect.left + 8,
								dstRect.bottom - 16,
								dstRect.right - 8,
								dstRect.bottom - 8),
								4, 4, dPaint);

				// The fill spans the full track when percent is 1. For a 160px cover at 0.5, the
				// track runs 8..152 and the fill runs 8..80.
				if(percent > 0) {
					// TODO : optimisation : externalize
					dPaint.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
					canvas.drawRoundRect(
							new RectF(dstRect.left + 8,
									dstRect.bottom - 16,
									dstRect.left + 8 + ((dstRect.right - dstRect.left - 16) * percent),
									dstRect.bottom - 8),
									4, 4, dPaint);

					dPaint.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
					canvas.drawRoundRect(
							new RectF(dstRect.left + 10,
									dstRect.bottom - 14,
									dstRect.left + 10 + (((dstRect.right - dstRect.left) - 20) * percent),
									dstRect.bottom - 12),
									4, 4, dPaint);
				}

				// The border is stroked last so it sits on top of the fill.
				dPaint.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
				dPaint.setStyle(Style.STROKE);
				canvas.drawRoundRect(
						new RectF(dstRect.left + 8,
								dstRect.bottom - 16,
								dstRect.right - 8,
								dstRect.bottom - 8),
								4, 4, dPaint);
			}
		}
    }
    
    private void drawContents(Canvas canvas) {
		// Advancing the ripple animation
		nCurrentRipple += rippleSens;

		if(nCurrentRipple == 17)
			rippleSens = 1;
		else if(nCurrentRipple == 69)
			rippleSens = -1;

		// Drawing content
		// Locking access
		synchronized(contentStore.LOCK_LIBRARY) {
			// The same lock guards storeIssues in setButtons and clipOffset.
			Iterator<MozzoIssue> i = contentStore.storeIssues.iterator();
			int shelfPage = 0;
			// currentY is the bottom edge of the covers on the current shelf. Covers are drawn
			// only if some part lies inside the view. The loop returns at the first row whose top
			// is below the view, since later rows are further down.
			int currentY = shelfBase - (int) offsetInDrawing;
			int h = getHeight();

			while(i.hasNext()) {
				MozzoIssue currentIssue = i.next();

				// If we need to draw this page
				if(currentY > 0 && (currentY - pageMaxHeight) < h) {
					// Setting dst rect
					Rect dstRect = new Rect(xPositions[(shelfPage << 1)],
							currentY - pageMaxHeight,
							xPositions[(shelfPage << 1) + 1],
							currentY);

					// Trying to get the cached bitmap
					MozzoBitmap bitmap = null;

					try {
						// Covers are cached as contentId + ".png". A missing file leaves bitmap
						// null, and a grey cover is drawn instead.
						bitmap = MozzoBitmapManager.instance.getFromHD(currentIssue.contentId + ".png");
					}
					catch(FileNotFoundException e) {
						// No cached cover: a grey cover is drawn instead
					}
					
					// If the bitmap is on the device
					if(bitmap != null)
						drawRectKeepRatio(canvas, bitmap, dstRect, currentIssue);
					else {
						// Drawing a generic cover
						drawGreyCover(dstRect, canvas, currentIssue);
					}

					// If needed, drawing the download progress bar
					drawDownloadBar(currentIssue, dstRect, canvas);
				} else if((currentY - pageMaxHeight) >= h) {
					// If we are no longer in the view, stopping the draw loop
					return;
				}

				// Changing page position
				shelfPage++;

				if(shelfPage == pagePerShelf) {
					// On change de ligne
					currentY += shelfHeight;

					shelfPage = 0;
				}
			}
		}
    }
    
    /**
     * Draws a Bitmap in a full Rect without changing the ratio
     * @param a_oCanvas The Canvas on which we draw the Bitmap
     * @param a_oBitmap The Bitmap which we want to draw
     * @param a_oDst The dst rect
     * @param a_oIssue The issue whose title is drawn above the cover
     */
    public void drawRectKeepRatio(Canvas a_oCanvas, MozzoBitmap a_oBitmap, Rect a_oDst, MozzoIssue a_oIssue) {
    	Paint oPaint = new Paint();
        Matrix oM = new Matrix();
        Rect oDst;
        
        // Resizing a_oDst to keep bounds
    	float fResizeRatio = (float) a_oBitmap.width / (float) a_oDst.width();
        
        // Optimisation to reduce "shift" during scroll
        if(!scrolling && !animating)
        	oPaint.setFilterBitmap(true);
        
        // Determine if we should resize height or width depending
        // on the real bitmap size / a_oDst rect size ratio
        if(((float) a_oBitmap.height / fResizeRatio) > (float) a_oDst.height())
        	fResizeRatio = (float) a_oBitmap.height / (float) a_oDst.height();
    	
        // Resizing a_oDst
    	int nNewWidth = (int) ((float) a_oBitmap.width / fResizeRatio);
        // Example: a 600x800 bitmap in a 150x241 slot gives ratio 4 and a 150x200 image. If the
        // scaled height overflowed, the height ratio would be used instead.
        int nNewHeight = (int) ((float) a_oBitmap.height / fResizeRatio);
        oDst = new Rect(
        		(a_oDst.width() - nNewWidth) >> 1,
        		(a_oDst.height() - nNewHeight) >> 1,
        		(a_oDst.width() + nNewWidth) >> 1,
        		(a_oDst.height() + nNewHeight) >> 1);
        
        // Setting the Matrix for rescaling
        oM.setScale((float) oDst.width() / (float) a_oBitmap.width, (float) oDst.height() / (float) a_oBitmap.height);
        // Slot left plus horizontal centering, and slot bottom minus image height, so the cover
        // stands on the shelf line instead of being vertically centered.
        oM.postTranslate(a_oDst.left + oDst.left, a_oDst.bottom - oDst.height());
        
        // Adapting the "rect" representation to fit in the
        // ViewGroup instead of being centered to focus on
        // the bottom line (like in 2D texture-mapping)
        oDst.left += a_oDst.left;
        oDst.right += a_oDst.left;
        oDst.top = a_oDst.bottom - oDst.height();
        oDst.bottom = a_oDst.bottom;
        
        // If hardwareAcc is enabled, we should provide an other Shader
        if(hardwareAcc) {
            BitmapShader oShader = new BitmapShader(a_oBitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            oShader.setLocalMatrix(oM);
            oPaint.setShader(oShader);
            a_oCanvas.drawRect(oDst, oPaint);
        } else
        	a_oCanvas.drawBitmap(a_oBitmap.bmp, oM, oPaint);
        
        // Drawing headerTitle
        drawHeaderTitle(a_oCanvas, oDst, (a_oDst.height() >> 3), a_oIssue);
        
        a_oBitmap.lock = false;
    }
    
    private void drawHeaderTitle(Canvas canvas, Rect coverRect, int headerHeight, MozzoIssue issue) {
    	// Getting title for the magazine
		String sDescription;

		// If we need to create a default name
		if(issue.description == null || issue.description.length() == 0) {
			// Parsing
			int year = Integer.parseInt(issue.publicationDate.substring(0,4));
			// publicationDate must hold year at chars 0-3, month at 5-6 and day at 8-9. A shorter
			// string or non-digits there throws. The month is decremented because
			// GregorianCalendar months start at 0.
			int month = Integer.parseInt(issue.publicationDate.substring(5,7));
			int day = Integer.parseInt(issue.publicationDate.substring(8, 10));

			// Creating the GregorianCalendar which will permit to do back the name of the magazine
			GregorianCalendar date = new GregorianCalendar(year, month - 1, day);
			// Days are added before months. A month step clamps the day to the month's length, for
			// example Jan 31 plus one month gives the last day of February.
			date.add(GregorianCalendar.DAY_OF_YEAR, GenericConsts.DAY_DELAY);
			date.add(GregorianCalendar.MONTH, GenericConsts.MONTH_DELAY);

			// Creating the name in function of the parse
			if(issue.periodicity.equals("Monthly")) {
				// Getting the name of the month
				sDescription = DateFormat.format("MMMM yyyy", date).toString();
				// Getting the name of the magazine
				sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));
			} else if(issue.periodicity.equals("Weekly") || issue.periodicity.startsWith("Daily")) {
				// Getting the name of the day / month
				sDescription = DateFormat.format("dd MMMM yyyy", date).toString();
				// Getting the name of the magazine
				sDescription = String.format("%s%s%s", sDescription.substring(0, 3), Character.toUpperCase(sDescription.charAt(3)), sDescription.substring(4));
			} else {
				// Other periodicities
				sDescription = DateFormat.format("MMMM yyyy", date).toString();
				sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));
			}
		} else {
			sDescription = issue.description;
		}
		
		// Capitalizing the name
		sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));
		
		// Drawing the name on the gray background
		Paint backPaint = new Paint();
		backPaint.setColor(Color.DKGRAY); // TODO : optimisation: global variable to store color
		backPaint.setStyle(Style.FILL);
		// Moves coverRect.top up by the header height. Callers only use left, right and bottom
		// afterwards, so the download bar is unaffected.
		coverRect.top -= headerHeight;
		canvas.drawRect(new Rect(coverRect.left, coverRect.top, coverRect.right, coverRect.top + headerHeight), backPaint);

		// Drawing the name centered in the header
		Paint tPaint = new Paint();
		tPaint.setColor(Color.WHITE); // TODO : otpimisation = color to store
		tPaint.setTextSize((headerHeight >> 1));
		tPaint.setAntiAlias(true);

		float textWidth = tPaint.measureText(sDescription);

		// Centered using the measured text width. The baseline sits at three quarters of the
		// header: a 30px header gives text size 15 and a baseline 22px below its top.
		canvas.drawText(sDescription, coverRect.left + (coverRect.width() >> 1) - (textWidth * 0.5f), coverRect.top + (headerHeight >> 2) + (headerHeight >> 1), tPaint); 
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// If the dimension have been changed, we need to resize relative size
		if(changed) {
			// Calculating pageMaxHeight
			pageMaxHeight = (int) ((241.5f * (float) (r - l)) / 768.0f);
			
			// Calculating shelfHeight
			shelfHeight = (int) ((345.0f * (r - l)) / 768.0f);
			
			// Calculating the shelf top position
			shelfBase = (int) ((298.0f * (r - l)) / 768.0f);
			
			// Calculating the shelf top position for buttons
			shelfButtonBase = (int) ((326.0f * (r - l)) / 768.0f);
			
			// Calculating shelf thickness
			shelfThickness = (int) ((42.0f * (r - l)) / 768.0f);
			
			// Calculating pageMaxWidth (needed to evaluate pagePerShelf
			pageMaxWidth = (r - l) >> 2;
			
			// Calculating pagePerShelf
			pagePerShelf = 0;
			
			// Using 3 pages per shelf if possible
			if(pageMaxWidth >= 100)
				pagePerShelf = 3;
			else {
				// Widths under 400 cannot fit three quarter-width covers, so two covers of 35%
				// width are used.
				pageMaxWidth = ((r - l) * 35) / 100;
				pagePerShelf = 2;
			}
			
			// Calculating xPositions
			if(pagePerShelf == 2) {
				// Left and right edges per column: 7.5-42.5% and 57.5-92.5%, each 35% wide.
				xPositions = new int[4];
				xPositions[0] = (((r - l) * 75) / 1000);
				xPositions[1] = (((r - l) * 425) / 1000);
				xPositions[2] = (((r - l) * 575) / 1000);
				xPositions[3] = (((r - l) * 925) / 1000);
			} else {
				// Three columns of 25% width (pageMaxWidth): 5-30%, 37.5-62.5% and 70-95%.
				xPositions = new int[6];
				xPositions[0] = (((r - l) * 5) / 100);
				xPositions[1] = (((r - l) * 30) / 100);
				xPositions[2] = (((r - l) * 375) / 1000);
				xPositions[3] = (((r - l) * 625) / 1000);
				xPositions[4] = (((r - l) * 700) / 1000);
				xPositions[5] = (((r - l) * 95) / 100);
			}
		}
	}
	
	/**
	 * Layout the KiosqueIssueButton on the view
	 */
	public void layoutButtons() {
		// Posted to the UI thread because the update thread calls this method, and views may only
		// be measured and laid out on the UI thread.
		post(new Runnable() {
			public void run() {
				synchronized(buttons) {
					// Snapshots offset so the next onDraw draws the covers at the same offset the
					// buttons were just placed at. onDraw resets this to -1, which lets the update
					// thread schedule the next layout.
					offsetForDrawing = offset;
					Iterator<KiosqueIssueButton> i = buttons.iterator();
					Iterator<Button> j = deleteButtons.iterator();
					int currentY = (int) (shelfButtonBase - offsetForDrawing);
					int pageCount = 0;

					while(i.hasNext()) {
						// Getting the button represented on the shelf
						KiosqueIssueButton current = i.next();
						// Assumes deleteButtons holds one entry per issue button, as setButtons
						// always adds them in pairs.
						Button currentDelete = j.next();
						
						// Setting the Text
						if(current.issue.isOnHDAndUpToDate(getContext())) {
							current.setText(GenericConsts.READ_TEXT);
							currentDelete.setVisibility(VISIBLE);
						} else {
							if(current.issue.downloading) {
								current.setText(GenericConsts.DOWNLOADING_TEXT);
								currentDelete.setVisibility(INVISIBLE);
							} else if(current.issue.owned || current.issue.price == 0 || current.issue.subscribed) {
								current.setText(GenericConsts.DOWNLOAD_TEXT);
								currentDelete.setVisibility(INVISIBLE);
							} else {
								current.setText(GenericConsts.BUY_TEXT);
								currentDelete.setVisibility(INVISIBLE);
							}
						}
						
						// First we measure the button
						current.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(shelfThickness, MeasureSpec.EXACTLY));

						// A readable issue gets a wider button to leave room for the delete button
						if(current.issue.isOnHDAndUpToDate(getContext())) {
							// We need to adapt its width
							current.measure(
									MeasureSpec.makeMeasureSpec(current.getMeasuredWidth() + (current.getMeasuredHeight() << 1), MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(current.getMeasuredHeight(), MeasureSpec.EXACTLY));
						}
						
						// Layout the button
						current.layout((xPositions[pageCount << 1] + xPositions[(pageCount << 1) + 1] - current.getMeasuredWidth()) >> 1,
								currentY - (current.getMeasuredHeight() >> 1),
								(xPositions[pageCount << 1] + xPositions[(pageCount << 1) + 1] + current.getMeasuredWidth()) >> 1,
								(current.getMeasuredHeight() >> 1) + currentY);

						// Setting the layout for the delete button
						int delT = current.getTop() + shelfThickness / 6;
						int delB = current.getBottom() - shelfThickness / 4;
						int delH = delB - delT;
						// A square delete button, inset by thickness/6 at the top and thickness/4
						// at the bottom, with its right edge delH/4 inside the issue button.
						// Thickness 26 gives insets 4 and 6, side 16 and margin 4.
						currentDelete.layout(current.getRight() - delH - (delH / 4), delT, current.getRight() - (delH / 4), delB);
						
						// Changing page position
						pageCount++;

						// If we need to change row if needed
						if(pageCount == pagePerShelf) {
							// On change de ligne
							currentY += shelfHeight;

							pageCount = 0;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Tests whether a screen position is inside this view
	 */
	public boolean isOver(float x, float y) {
		// Getting the screen position of this View and test
		int[] coord = new int[2];
		// Edges are inclusive, in screen coordinates.
		getLocationOnScreen(coord);
		
		// Returning test result
		return (x >= coord[0] && x <= coord[0] + getWidth() && y >= coord[1] && y <= coord[1] + getHeight());
	}
	
	/**
	 * Starts an inertial scroll animation from the swipe velocity
	 */
	public void onSwipe(int direction, float velX, float velY) {
		// Getting duration for animation
		if(kiosqueLoaded) {
			// Cancels any running scroll animation before starting the new one.
			clearAnimation();
			animating = false;
			SimpleInterpolator interp = new SimpleInterpolator(this, -velY, 0);
			// Duration is 0.75 ms per unit of vertical velocity, so 2000 gives 1500 ms.
			int dur = (int) Math.abs(0.75f * velY);
			interp.setDuration(dur);
			interp.setAnimationListener(this);
			startAnimation(interp);
		}
	}
	
	/**
	 * Test if the offset is correct (the offset should be greater or equals to
	 * 0 and shouldn't be greater than shelfCount * shelfHeight - getHeight())
	 * @return always false
	 */
	private boolean clipOffset() {
		if(kiosqueLoaded) {
			int issueCount = 0;
			
			// Locking access
			synchronized(contentStore.LOCK_LIBRARY) {
				issueCount = contentStore.storeIssues.size();
			}
			
			// How many pages are there ?
			int shelvesCount = issueCount / pagePerShelf;
			
			// Rounds the shelf count up, so 7 issues at 3 per shelf give 3 shelves. The upper
			// clamp is applied before the lower one, so content shorter than the view yields
			// offset 0 rather than a negative value.
			if(issueCount % pagePerShelf != 0)
				shelvesCount++;
			
			// If offset is too high
			if(offset > (shelfHeight * shelvesCount) - getHeight())
				offset = (shelfHeight * shelvesCount) - getHeight();
			
			// If offset is too low
			if(offset < 0)
				offset = 0;
		}
		
		return false;
	}

	public void stopScrolling() {
		scrolling = false;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.melvarex.mozzo.generic.SimpleInterpolatorListener#valueInterpolated(float)
	 */
	public void valueInterpolated(float interpolation) {
		// Adds 4% of the interpolated value, truncated toward zero. Values under 25 in magnitude
		// move nothing, and 30 moves 1.
		offset += (int) (0.04f * interpolation);
		
		if(clipOffset())
			stopScrolling();
	}
	
	/**
	 * Scrolls the library by the given vertical distance
	 */
	public void onScroll(float relX, float relY) {
		// Changing the offset
		if(kiosqueLoaded) {
			// While scrolling is true, drawRectKeepRatio skips bitmap filtering.
			scrolling = true;
			offset += relY;
			clipOffset();
		}
	}

	/**
	 * Finds the issue under the tapped screen position and acts on it
	 */
	public void onSingleTap(float x, float y) {
		// Converting screen coordinates to view coordinates
		int[] coord = new int[2];
		getLocationOnScreen(coord);
		float relX = x - coord[0];
		float relY = y - coord[1];
		
		// Finding the column
		int i;
		
		// Bounds are strict, so taps on the gaps between columns or exactly on an edge leave i ==
		// pagePerShelf and are ignored.
		for(i = 0; i < pagePerShelf; i++)
			if(relX > xPositions[(i << 1)] && relX < xPositions[(i << 1) + 1])
				break;
		
		if(i < pagePerShelf) {
			// Now that we have the column, we need to find line
			int yInLibrary = (int) (offset + relY);
			// A tap counts only strictly inside the cover band of a shelf, between shelfBase -
			// pageMaxHeight and shelfBase. The index (row * pagePerShelf + column) follows the
			// same order as buttons and storeIssues.
			int yInShelf = yInLibrary % shelfHeight;
			
			// If the click is in a "between" the two last lines
			if((yInShelf < shelfBase) && (yInShelf > shelfBase - pageMaxHeight)) {
				// Getting the current shelf
				int currentShelf = yInLibrary / shelfHeight;
				
				// So, we get the selected cell number
				int selectedIssueIndex = (pagePerShelf * currentShelf) + i;
				
				// If we have a cell for the click
				if(!buttons.isEmpty() && (buttons.size() > selectedIssueIndex))
					onClick(buttons.get(selectedIssueIndex));
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	public void onAnimationEnd(Animation a) {
		if(animating)
			stopScrolling();
		animating = false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	public void onAnimationRepeat(Animation a) {}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	public void onAnimationStart(Animation a) {
		animating = true;
	}
	
	public void setButtons() {
		// Rebuilds all buttons on the UI thread, one issue button and one delete button per issue,
		// in storeIssues order. Locks are taken buttons first, then LOCK_LIBRARY.
		post(new Runnable() {
			public void run() {
				synchronized(buttons) {
					// First, we remove the number of buttons from the view
					Iterator<KiosqueIssueButton> i = buttons.iterator();
					Iterator<Button> ii = deleteButtons.iterator();

					while(i.hasNext()) {
						// Getting each issue button
						KiosqueIssueButton current = i.next();
						Button currentDelete = ii.next();
						
						// Removing the current buttons from view
						removeView(current);
						removeView(currentDelete);
					}

					// Clearing the list of buttons
					buttons.clear();
					deleteButtons.clear();

					// Locking access to storeIssues
					synchronized(contentStore.LOCK_LIBRARY) {
						// Now, we create new buttons
						Iterator<MozzoIssue> j = contentStore.storeIssues.iterator();
						// One drawable is shared by every delete button.
						BitmapDrawable deleteButtonDrawable = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), GenericConsts.RES_DRAW_POUBELLE));

						while(j.hasNext()) {
							// Getting current MozzoIssue which will be represented by button
							MozzoIssue current = j.next();

							// Create a new button
							KiosqueIssueButton btn = new KiosqueIssueButton(getContext(), current);
							Button btnDelete = new Button(getContext());

							// Setting text for this next button
							if(current.isOnHDAndUpToDate(getContext()))
								btn.setText(GenericConsts.READ_TEXT);
							else
								btn.setText(GenericConsts.DOWNLOAD_TEXT);
							
							// Setting background for delete button
							btnDelete.setBackgroundDrawable(deleteButtonDrawable);

							// Setting listeners
							btnDelete.setOnClickListener(KiosqueLibrary.this);
							btn.setOnClickListener(KiosqueLibrary.this);
							
							// Adding buttons to the list
							deleteButtons.add(btnDelete);
							buttons.add(btn);
							
							// Adding the button to this ViewGroup
							addView(btn);
							addView(btnDelete);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Reads, downloads or buys the given issue depending on its state
	 * @param issue The issue
	 */
	private void interactWithIssue(MozzoIssue issue) {
		// Re-check that there is no download popup
		if(controller.downloadPopup == null) {		
			// Check if issue is already on device
			boolean issueIsOnDevice = issue.isOnHDAndUpToDate(getContext().getApplicationContext());

			// If the issue is already on device, we open it
			if(issueIsOnDevice)
				controller.readIssue(issue);
			else {
				// If the issue is downloading, we switch to download view
				if(issue.downloading)
					controller.downloadIssue(issue);
				else {
					// If the content couldn't be bought (a transaction is in progress or content is free or already bought), we download it
					if(!controller.buyIssue(issue)) {
						// Else : we are subscribed to this issue
						if(issue.subscribed && !issue.owned) {
							// Are we subscribed to this issue but not owned ?
							if(issue.subscribed && !issue.owned && issue.price != 0.0f)
								contentStore.getBySubscription(issue);

							// A subscribed issue that is not owned is marked owned so that the
							// download below starts. getBySubscription is called only for non-free
							// issues.
							issue.owned = true;
							issue.paymentInProgress = false;
						}

						// If the issue is free or the issue is paid, we can download it
						if(issue.owned) {
							// Starting a new thread
							Thread oDownloadIssueThread = new Thread() {
								// Runs the download off the calling thread.
								public void run() {
									controller.downloadIssue(issue);
								}
							};

							oDownloadIssueThread.start();
						}
					}
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// If the View is a KiosqueIssueButton
		if(v.getClass() == KiosqueIssueButton.class) {
			// Exact class match: any other view, including a subclass, is treated as a delete
			// button.
			KiosqueIssueButton button = (KiosqueIssueButton) v;
			interactWithIssue(button.issue);
		} else {
			// Else : this is a delete button
			Iterator<Button> i = deleteButtons.iterator();
			
			while(i.hasNext()) {
				Button current = i.next();
				
				// The delete button is found by identity. Its index matches its issue button
				// because setButtons adds both lists in pairs.
				if(current == v) {
					// Getting the issue corresponding to it
					int indexOfIssue = deleteButtons.indexOf(current);
					KiosqueIssueButton buttonOfIssue = buttons.get(indexOfIssue);
					
					// Deleting this issue
					controller.deleteIssue(buttonOfIssue.issue);
				}
			}
		}
	}
	
	/**
	 * This class inherit MelvarexButton, and permits us to keep
	 * issue data near button data
	 */
	private class KiosqueIssueButton extends MelvarexButton {
		/**
		 * Contains all the data about the current issue
		 */
		public MozzoIssue issue	= null;
		
		/**
		 * Creates a new KiosqueIssueButton
		 * @param context The Activity
		 * @param issue The issue which the button is based on
		 */
		public KiosqueIssueButton(Context context, MozzoIssue issue) {
			// Keeps the issue next to its button so clicks and layout can read its state.
			super(context);
			
			this.issue = issue;
		}
	}
}
