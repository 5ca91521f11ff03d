/*
 * Draws a shelf of issue covers over a background and turns touch gestures into scrolling,
 * snapping and read or delete actions on a controller. In portrait the covers sit in one
 * horizontal row; in landscape they sit in two columns that scroll vertically. onDraw paints the
 * background, through a drawer or a resource bitmap, then determinePageSize computes the page
 * geometry and drawContents walks the issue list under the content store's lock, drawing each
 * visible cover with its corner tab, trash icon and date label. Scroll position is one shared
 * pixel offset, shift, measured from the rest position of currentIssue. onScroll and
 * valueInterpolated move shift and clipShift keeps it in bounds; stopScrolling snaps to an issue
 * and unshiftAnimation then animates shift back to 0. onSingleTap repeats the drawing geometry and
 * uses the corner sizes cached by the last draw.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Registers itself as listener on every animation it starts, so interpolated values reach
 * valueInterpolated and animation ends reach onAnimationEnd.
 */
public class Library extends ViewGroup implements Animation.AnimationListener, SimpleInterpolatorListener {

	// Le bouton (Documents Offerts)
	public MelvarexButton freeButton;

	// Le/La bibliothèque
	private LibraryController controller;
	/**
	 * Must be assigned before the first draw, because onDraw and clipShift synchronize on its
	 * LOCK_LIBRARY before touching libraryIssues.
	 */
	public ContentStore contentStore;
	/**
	 * Selects the two-column vertical layout (true) or the single horizontal row (false) for
	 * drawing, clipping, snapping and hit-testing.
	 */
	public boolean landscape = false;
	public int headerHeight = 0;
	/**
	 * Set only by the landscape default background path; with a drawer it keeps its last value,
	 * which starts at 0.
	 */
	private int titleHeight = 0;
	public UIDrawer drawer = null;
	/**
	 * Called for each cover with the cover's fitted rectangle, before the cover itself, so
	 * whatever it paints lies underneath.
	 */
	public UIDrawer backPageDrawer = null;
	/**
	 * Page geometry in pixels stays -1 until determinePageSize runs; pagePerScreen counts columns
	 * in portrait and rows in landscape.
	 */
	private int pageWidth = -1;
	private int interPage = -1;
	private int interPageV = -1;
	private int pagePerScreen = -1;
	private int pageHeight = -1;
	/**
	 * In landscape only currentIssue >> 1 (its row) is used for positions, and stopScrolling only
	 * stores even values there.
	 */
	private int currentIssue = 0;
	public boolean animating = false;
	/**
	 * 1 means shift is set directly to the interpolated value (snap-back); 2 means each value is
	 * added as a small increment (fling).
	 */
	private int animationType = -1;
	/**
	 * Positive values move content right in portrait and down in landscape, away from
	 * currentIssue's rest position.
	 */
	public int shift = 0;
	public boolean scrolling = false;
	/**
	 * Corner tab and trash sizes are reset at the start of each drawContents and computed from the
	 * first cover drawn; onSingleTap reads the tab values for its delete zone.
	 */
	private int languetteHeight = -1;
	private int languetteWidth = -1;
	private int languetteXBorder = -1;
	private int languetteYBorder = -1;
	private int trashWidth = -1;
	private int trashHeight = -1;
	private int trashX = -1;
	private int trashY = -1;

	// Hardware acceleration?
	private boolean hardwareAcc = false;

	public Library(Context context, LibraryController controller)
	{
		super(context);

		this.controller = controller;

		// The button stays hidden until onDraw finds the store ready, with free issues and not
		// everything free; a click opens the store's first free issue.
		freeButton = new MelvarexButton(context);
		freeButton.setVisibility(View.INVISIBLE);
		freeButton.setText(GenericConsts.FREE_ISSUE);
		freeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Library.this.controller.store.goToIssue(Library.this.controller.contentStore.firstFree);
			}
		});

		addView(freeButton);

		// A ViewGroup skips onDraw by default; without this the library would paint nothing.
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Nothing to do if the size of the view is null
		if(getWidth() <= 0 || getHeight() <= 0) return;

		// Is the "show free issue" button visible?
		if(controller.contentStore.ready && controller.contentStore.notFree && controller.contentStore.hasFree)
			freeButton.setVisibility(View.VISIBLE);

		// Hardware acceleration?
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

		// If the views are scrolling, don't filter (it needs a lot of resources)
		// On the other hand, if the view is static, filter the bitmaps (better rendering)
		if(shift != 0)
			GenericConsts.FILTER_BITMAP_LIBRARY = false;
		else
			GenericConsts.FILTER_BITMAP_LIBRARY = GenericConsts.FILTER_BITMAP_LIBRARY_DEFAULT;

		// Has a drawer been defined to draw the library?
		if(drawer != null)
		{
			drawer.draw(canvas, landscape, getWidth(), getHeight());
		}else
		{
			// No drawer was found, draw the default background
			if(landscape)
			{
				// The bitmap's lock flag is cleared once it has been drawn, the same as every
				// bitmap draw in this class.
				MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LIBRARY_LANDSCAPE_BACK);

				if(back != null)
				{
					Paint paint = new Paint();
					RectF source = new RectF(0, 0, back.width, back.height);
					RectF dest = new RectF(0, 0, getWidth(), getHeight());
					Matrix matrix = new Matrix();

					// FILL stretches the background to the view's exact size, ignoring the
					// bitmap's aspect ratio.
					matrix.setRectToRect(source, dest, Matrix.ScaleToFit.FILL);
					
					if(hardwareAcc)
					{
						// With hardware acceleration, this works
						BitmapShader shader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						shader.setLocalMatrix(matrix);
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
						paint.setShader(shader);
						canvas.drawRect(dest, paint);
					}else
					{
						canvas.drawBitmap(back.bmp, matrix, paint);
					}
					
					back.lock = false;
				}

				// The title band is the part of the page container height not used by pages, i.e.
				// titleMaxHeight = containerHeight * (1 -
				// PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT).
				float pageContainerHeight = ((float)getWidth() * GenericConsts.PORTRAIT_RATIO_LIBRARY_HEIGHT) / GenericConsts.LANDSCAPE_RATIO_LIBRARY_WIDTH;
				int titleMaxHeight = (int)(pageContainerHeight - GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT * pageContainerHeight);

				Paint paint = new Paint();
				Rect bounds = new Rect();

				paint.setColor(GenericConsts.LIBRARY_HEADER_TITLE_COLOR);
				paint.setAntiAlias(true);
				paint.setTextSize(titleMaxHeight >> 1);
				paint.getTextBounds(GenericConsts.LIBRARY_HEADER_TITLE, 0, GenericConsts.LIBRARY_HEADER_TITLE.length(), bounds);
				// The x offset falls back to 16 before geometry exists (interPage is still -1).
				// The baseline puts the text's top edge half its height below headerHeight.
				canvas.drawText(GenericConsts.LIBRARY_HEADER_TITLE, (interPage > 0 ? interPage : 16), headerHeight + (bounds.height() * 0.5f) - bounds.top, paint);

				// Used by drawContents as the clip top and the first row's origin, and by isOver
				// and onSingleTap.
				titleHeight = headerHeight + titleMaxHeight;
			}else
			{
				// A drawer has not been found, so draw the default portrait layout
				MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LIBRARY_PORTRAIT_BACK);
				if(back != null)
				{
					Paint paint = new Paint();
					RectF source = new RectF(0, 0, back.width, back.height);
					RectF dest = new RectF(0, 0, getWidth(), getHeight());
					Matrix matrix = new Matrix();

					matrix.setRectToRect(source, dest, Matrix.ScaleToFit.FILL);
					
					if(hardwareAcc)
					{
						// With hardware acceleration, this works
						BitmapShader shader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
						shader.setLocalMatrix(matrix);
						paint.setShader(shader);
						canvas.drawRect(dest, paint);
					}else
					{
						canvas.drawBitmap(back.bmp, matrix, paint);
					}
					
					back.lock = false;
				}

				Paint paint = new Paint();
				// The title band is the top fraction of the view above the page container; for
				// example, a 1000 px view with a 0.7 ratio gives a 300 px band and a 150 px text
				// size.
				int titleMaxHeight = (int) (getHeight() - getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
				Rect bounds = new Rect();

				paint.getTextBounds(GenericConsts.LIBRARY_HEADER_TITLE, 0, GenericConsts.LIBRARY_HEADER_TITLE.length(), bounds);
				paint.setAntiAlias(true);
				paint.setColor(GenericConsts.LIBRARY_HEADER_TITLE_COLOR);
				paint.setTextSize(titleMaxHeight >> 1);
				canvas.drawText(GenericConsts.LIBRARY_HEADER_TITLE, (interPage > 0 ? interPage : 16), (titleMaxHeight - bounds.top) * 0.5f + bounds.bottom, paint);
			}
		}

		boolean bHasIssues = false;

		// Only checks for issues under the lock; drawContents takes the lock again for its walk.
		synchronized(contentStore.LOCK_LIBRARY)
		{
			if(contentStore != null && contentStore.libraryIssues != null && !contentStore.libraryIssues.isEmpty())
			{
				bHasIssues = true;
			}
		}

		if(bHasIssues)
		{
			// Geometry is refreshed right before each content pass, so it follows size and
			// orientation changes.
			determinePageSize();
			drawContents(canvas);
		}
	}

	private void drawContents(Canvas c)
	{
		// Forces drawLanguette to recompute the corner sizes from this frame's page size.
		languetteHeight = -1;
		languetteWidth = -1;
		languetteXBorder = -1;
		languetteYBorder = -1;
		trashWidth = -1;
		trashHeight = -1;
		trashX = -1;
		trashY = -1;

		synchronized(contentStore.LOCK_LIBRARY)
		{
			Iterator<MozzoIssue> it = contentStore.libraryIssues.iterator();
			boolean bOdd = false;

			if(landscape)
			{
				// Keeps rows that scroll upward from painting over the title band.
				c.clipRect(new Rect(0, titleHeight, getWidth(), getHeight()));

				// Rows start above the view by currentIssue's row count. With currentIssue 4,
				// pageHeight 300, interPageV 20, shift 0 and titleHeight 100: -2*320+100 = -540,
				// so issues 4 and 5 land at y 100.
				int currentY = -(currentIssue >> 1) * (pageHeight + interPageV) + shift + titleHeight;

				while(it.hasNext())
				{
					MozzoIssue current = it.next();

					// If the current contentview is in the screen, we draw it...
					if(currentY < getHeight() && (currentY + pageHeight + interPageV) >= 0)
					{
						try
						{
							// Recherche de la bonne image à afficher dans la bitmap manager
							MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromHD(current.contentId + ".png");

							if(bitmap != null)
							{
								Paint paint = new Paint();
								Rect dstRect;

								// Even positions go to the left column; odd positions go to the
								// right column, one interPage past the first.
								if(!bOdd)
									dstRect = new Rect(interPage, currentY + interPageV, interPage + pageWidth, currentY + pageHeight + interPageV);
								else
								dstRect = new Rect(interPage + pageWidth + interPage, currentY + interPageV, interPage + pageWidth + interPage + pageWidth, currentY + pageHeight + interPageV);

								// Keeps the full slot before fitting, because drawLanguette sizes
								// the corner from the slot rather than from the fitted cover.
								Rect orgRect = new Rect(dstRect);

								float ratio = ((float)bitmap.width / bitmap.height);

								// Fits the cover into the slot by width first, then by height if
								// it overflows. The result is bottom-aligned and centered
								// horizontally. A 200x300 slot with ratio 0.5 gives height 400 >
								// 300, so 150x300 with left moved by 25.
								if(ratio != GenericConsts.PAGE_W_OVER_H)
								{
									int newWidth = dstRect.width();
									int newHeight = (int)(newWidth / ratio);

									if(newHeight > dstRect.height())
									{
										newHeight = dstRect.height();
										newWidth = (int)(newHeight * ratio);
									}

									dstRect.top = dstRect.bottom - newHeight;
									dstRect.left += (pageWidth - newWidth) >> 1;
									dstRect.right = dstRect.left + newWidth;
								}

								// set an appropriate matrix filter
								paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);

                                if(backPageDrawer != null)
                                    backPageDrawer.draw(c, landscape, getWidth(), getHeight(), dstRect);

								Matrix matrix = new Matrix();
								// Scaling then translating maps the whole bitmap onto dstRect in
								// both draw paths.
								matrix.setScale((float)dstRect.width() / bitmap.width, (float)dstRect.height() / bitmap.height);
								matrix.postTranslate(dstRect.left, dstRect.top);
								
								if(hardwareAcc)
								{
									// With hardware acceleration, this works
									BitmapShader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
									shader.setLocalMatrix(matrix);
									paint.setShader(shader);
									c.drawRect(dstRect, paint);
								}else
								{
									c.drawBitmap(bitmap.bmp, matrix, paint);
								}

								bitmap.lock = false;

								// Draw the corner
								drawLanguette(c, dstRect, orgRect);

								// We have to draw the label
								drawDate(c, dstRect, current);
							}
						}catch(FileNotFoundException e)
						{
							Log.e("MOZZO", "FileNotFoundException caught while drawing library contents", e);
						}

					}

					// y only advances after a right-column cover, so each pair of issues shares a
					// row.
					if(bOdd)
					{
						currentY += pageHeight + interPageV;
					}

					if(!bOdd)
						bOdd = true;
					else
						bOdd = false;
				}

				c.clipRect(new Rect(0, 0, getWidth(), getHeight()));
			}else
			{
				// On calcule la hauteur du conteneur bitmap
				int pageContainerHeight = (int)((float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
				// With currentIssue 3, pageWidth 450, interPage 126 and shift 0, the first cover
				// starts at -1728, so issue 3 starts at x 0 and gets drawn at interPage.
				int currentX = -currentIssue * (pageWidth + interPage) + shift;
				int currentY = getHeight() - pageContainerHeight + ((pageContainerHeight - pageHeight) >> 1);

				while(it.hasNext())
				{
					MozzoIssue current = it.next();

					// If the current contentview is in the screen, we draw it...
					if(currentX < getWidth() && (currentX + pageWidth + interPage) >= 0)
					{
						try
						{
							// Recherche de la bonne image à afficher dans la bitmap manager
							MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromHD(current.contentId + ".png");

							if(bitmap != null)
							{
								Rect dstRect = new Rect(interPage + currentX, currentY, interPage + (currentX + pageWidth), currentY + pageHeight);
								Rect orgRect = new Rect(dstRect);
								Paint paint = new Paint();

								float ratio = ((float)bitmap.width / bitmap.height);
								
								if(ratio != GenericConsts.PAGE_W_OVER_H)
								{
									int newWidth = dstRect.width();
									int newHeight = (int)(newWidth / ratio);

									if(newHeight > dstRect.height())
									{
										newHeight = dstRect.height();
										newWidth = (int)(newHeight * ratio);
									}

									dstRect.top = dstRect.bottom - newHeight;
									dstRect.left += (pageWidth - newWidth) >> 1;
									dstRect.right = dstRect.left + newWidth;
								}

                                if(backPageDrawer != null)
                                    backPageDrawer.draw(c, landscape, getWidth(), getHeight(), dstRect);

								Matrix matrix = new Matrix();
								matrix.setScale((float)dstRect.width() / bitmap.width, (float)dstRect.height() / bitmap.height);
								matrix.postTranslate(dstRect.left, dstRect.top);

								if(hardwareAcc)
								{
									// With hardware acceleration, this works
									BitmapShader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
									shader.setLocalMatrix(matrix);
									paint.setShader(shader);
									c.drawRect(dstRect, paint);
								}else
								{
									c.drawBitmap(bitmap.bmp, matrix, paint);
								}

								bitmap.lock = false;

								// We draw a flipping corner
								drawLanguette(c, dstRect, orgRect);

								// We have to draw the label
								drawDate(c, dstRect, current);
							}
						}catch(FileNotFoundException e)
						{
							Log.e("MOZZO", "FileNotFoundException caught while drawing library contents", e);
						}
					}

					// Advances even for covers that were not drawn, so positions stay tied to list
					// indices.
					currentX += pageWidth + interPage;
				}
			}
		}
	}

	private void drawDate(Canvas c, Rect dstRect, MozzoIssue issue)
	{
		String sDate = "";

		// A non-empty description replaces the date label entirely.
		if(issue.description != null && issue.description.length() > 0)
		{
			sDate = issue.description;
		}else
		{
			// Expects yyyy-MM-dd style text with digits at indices 0-3, 5-6 and 8-9; any other
			// length draws no label.
			if(issue.publicationDate.length() != 10)
				return;

			GregorianCalendar date = null;

			int year = Integer.parseInt(issue.publicationDate.substring(0, 4));
			int month = Integer.parseInt(issue.publicationDate.substring(5, 7));
			int day = Integer.parseInt(issue.publicationDate.substring(8, 10));

			// GregorianCalendar months are zero-based, hence month - 1.
			date = new GregorianCalendar(year, month - 1, day);

			// Monthly issues and unknown periodicities both get "MMMM yyyy" with the month's first
			// letter capitalized.
			if(issue.periodicity.equals("Monthly"))
			{
				sDate = DateFormat.format("MMMM yyyy", date).toString();
				sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
			}else
			{
				// Weekly or daily editions
				if(issue.periodicity.equals("Weekly") || issue.periodicity.startsWith("Daily"))
				{
					sDate = DateFormat.format("dd MMMM yyyy", date).toString();
					// In "dd MMMM yyyy" the day and a space fill indices 0-2, so index 3 is the
					// month's first letter, which gets capitalized.
					sDate = String.format("%s%s%s", sDate.substring(0, 3), Character.toUpperCase(sDate.charAt(3)), sDate.substring(4));
				}else
				{
					sDate = DateFormat.format("MMMM yyyy", date).toString();
					sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
				}
			}
		}

		Paint paint = new Paint();

		paint.setColor(Color.WHITE);

        // Text size follows the measured height: 2% in landscape, 5% in portrait.
        if(landscape)
		    paint.setTextSize(getMeasuredHeight() * 0.02f);
        else
            paint.setTextSize(getMeasuredHeight() * 0.05f);

		paint.setAntiAlias(true);

		// Labels of 18 or more characters keep 18 and get "..." added, so an exactly 18-character
		// label is also marked.
		if(sDate.length() >= 18)
			sDate = sDate.substring(0, 18) + "...";

		// The label sits 8 px above the fitted cover's top edge.
		c.drawText(sDate, dstRect.left, dstRect.top - 8, paint);
	}

	private void drawLanguette(Canvas c, Rect dstRect, Rect orgRect)
	{
		Paint paint = new Paint();
		MozzoBitmap languette = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LANGUETTE);

		// Computed once per pass from the first slot: half the slot width, with height keeping the
		// bitmap's aspect. The borders are fixed source-pixel offsets scaled to the drawn size.
		// For slot width 200 and a 50x60 bitmap: 100x120, XBorder 12, YBorder 18.
		if(languetteWidth == -1)
		{
			languetteWidth = (orgRect.right - orgRect.left) >> 1;
			languetteHeight = (int)(((float)languette.height / languette.width) * languetteWidth);
			languetteXBorder = (int)(((float)languetteWidth / languette.width) * 6);
			languetteYBorder = (int)(((float)languetteHeight / languette.height) * 9);
		}

		// Anchored to the fitted cover's bottom-right corner and pushed outward by the borders, so
		// the tab overhangs the cover.
		Rect dstLanguette = new Rect(dstRect.right - languetteWidth + languetteXBorder, dstRect.bottom - languetteHeight + languetteYBorder, dstRect.right + languetteXBorder, dstRect.bottom + languetteYBorder);
		Matrix matrix = new Matrix();

		// Draw the corner
		matrix.setScale((float)dstLanguette.width() / languette.width, (float)dstLanguette.height() / languette.height);
		matrix.postTranslate(dstLanguette.left, dstLanguette.top);
 
		paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
		
		if(hardwareAcc)
		{
			// With hardware acceleration, this works
			BitmapShader shader = new BitmapShader(languette.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			c.drawRect(dstLanguette, paint);
		}else
		{
			c.drawBitmap(languette.bmp, matrix, paint);
		}

		languette.lock = false;

		MozzoBitmap trash = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_POUBELLE);

		if(trashWidth == -1)
		{
			// The trash icon uses the same scale factor as the tab; its fixed source offsets are
			// scaled the same way.
			trashWidth = (int)(trash.width * ((float)languetteWidth / languette.width));
			trashHeight = (int)(((float)trash.height / trash.width) * trashWidth);
			trashX = (int)(24 * ((float)trashWidth / trash.width));
			trashY = (int)(30 * ((float)trashHeight / trash.height));
		}

		// Placed left of and above the cover corner by trashX/trashY, then shifted by the tab
		// borders so it moves with the tab.
		Rect dstTrash = new Rect(dstRect.right - trashX + languetteXBorder, dstRect.bottom - trashY + languetteYBorder, dstRect.right - trashX + languetteXBorder + trashWidth, dstRect.bottom - trashY + languetteYBorder + trashHeight);

		matrix = new Matrix();
		matrix.setScale((float)dstTrash.width() / trash.width, (float)dstTrash.height() / trash.height);
		matrix.postTranslate(dstTrash.left, dstTrash.top);

		paint = new Paint();
		paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
		
		if(hardwareAcc)
		{
			// With hardware acceleration, this works
			BitmapShader shader = new BitmapShader(trash.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			c.drawRect(dstTrash, paint);
		}else
		{
			c.drawBitmap(trash.bmp, matrix, paint);
		}
		
		trash.lock = false;
	}

	// Fonction qui va calculer à la volée les tailles de pages.
	private void determinePageSize()
	{
		// Portrait geometry is recomputed only when the derived page height changes; landscape
		// geometry is recomputed on every call.
		if(!landscape)
		{
			int h = (int)(GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_HEIGHT * getHeight());

			// On ne recalcule la taille que si la hauteur a changé depuis le dernier appel.
			if(pageHeight != h)
			{
				pageHeight = h;
				pageWidth = (int)(pageHeight * GenericConsts.PAGE_W_OVER_H);
				pagePerScreen = getWidth() / pageWidth;
				// The leftover width is split into pagePerScreen + 1 gaps. For example, width 1280
				// and pageWidth 450 give 2 pages and (1280-900)/3 = 126; below the minimum, one
				// page is dropped and the gap recomputed.
				interPage = (getWidth() - (pagePerScreen * pageWidth)) / (pagePerScreen + 1);

				// Must we change the number of issue displayed?
				if(interPage < GenericConsts.PORTRAIT_LIBRARY_MIN_INTERPAGE)
				{
					pagePerScreen--;
					interPage = (getWidth() - (pagePerScreen * pageWidth)) / (pagePerScreen + 1);
				}
			}
		}else
		{
			interPage = (int)(GenericConsts.LANDSCAPE_RATIO_LIBRARY_INTERPAGE_H * getWidth());
			// Two columns with three gaps: with width 1280 and interPage 64, pageWidth =
			// (1280-192)/2 = 544; pageHeight follows the fixed page aspect.
			pageWidth = (getWidth() - (3 * interPage)) >> 1;
			pageHeight = (int)(pageWidth / GenericConsts.PAGE_W_OVER_H);
			pagePerScreen = (getHeight() - headerHeight - titleHeight) / pageHeight;
			// Spreads the leftover height over pagePerScreen + 1 vertical gaps, falling back to
			// one row fewer if the gap would be below the minimum.
			interPageV = (getHeight() - titleHeight - (headerHeight >> 1) - (pagePerScreen * pageHeight)) / (pagePerScreen + 1);

			if(interPageV < GenericConsts.LANDSCAPE_LIBRARY_MIN_INTERPAGE)
			{
				pagePerScreen--;
				interPageV = (getHeight() - titleHeight - (headerHeight >> 1) - (pagePerScreen * pageHeight)) / (pagePerScreen + 1);
			}
		}
	}

	public boolean isOver(float x, float y)
	{
		boolean bIsOver = false;

		// Returns false until geometry exists; x and y are screen coordinates, compared against
		// the view's on-screen origin.
		if(pageHeight > 0)
		{
			if(landscape)
			{
				int[] loc = new int[2];

				getLocationOnScreen(loc);

				// IsOver est appelée avec des coordonnées "coordonnées d'écran",
				// getLocationOnScreen "sur une vue" cela renvoi les coordonnés relatives à l'écran

				if(y <= loc[1] + titleHeight)
				{
					bIsOver = false;
				}else
				{
					// In landscape a point counts only below the title and between the outer edges
					// of the two columns.
					if(x < loc[0] + interPage || x > loc[0] + interPage + interPage + pageWidth + pageWidth)
					{
						bIsOver = false;
					}else
					{
						bIsOver = true;
					}
				}
			}else
			{
				int[] loc = new int[2];

				// On calcule la hauteur du conteneur bitmap
				int pageContainerHeight = (int)((float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
				int currentY = getHeight() - pageContainerHeight + ((pageContainerHeight - pageHeight) >> 1);

				getLocationOnScreen(loc);

				// isOver est appelée avec des coordonnées "coordonnées d'écran",
				// getLocationOnScreen "sur une vue" cela renvoi les coordonnés relatives à l'écran

				if(y < loc[1] + currentY || y > loc[1] + currentY + pageHeight)
				{
					bIsOver = false;
				}else
				{
					bIsOver = true;
				}
			}
		}

		return bIsOver;
	}

	public void onSwipe(int direction, float velocityX, float velocityY)
	{
		// Cancels any running animation before the fling replaces it.
		this.clearAnimation();
		animating = false;

		SimpleInterpolator anim = new SimpleInterpolator(this, landscape ? velocityY : velocityX, 0.0f);

		// The fling interpolates the velocity along the scroll axis down to 0, lasting half its
		// magnitude in ms (2000 px/s gives 1000 ms).
		anim.setDuration((int)Math.abs(0.5f * (!landscape ? velocityX : velocityY)));
		anim.setAnimationListener(this);

		animationType = 2;

		startAnimation(anim);
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// A fling that ends snaps via stopScrolling, which starts the snap-back; the end of a
		// snap-back only clears animating.
		if(animating && animationType == 2)
		{
			stopScrolling();
		}else
		{
			// stop animation request
			animating = false;
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
	@Override
	public void onAnimationStart(Animation animation)
	{
		// Locking the library page while it's animating
		animating = true;
	}
	@Override
	public void valueInterpolated(float value)
	{
		// Type 1 interpolates shift straight to 0. Type 2 adds 2% of the current velocity each
		// callback, e.g. 1500 adds 30 px.
		if(animationType == 1)
			shift = (int)value;
		else if(animationType == 2)
			shift += (int)(value * 0.02f);

		// Hitting a bound during a fling ends it early by snapping at once.
		if(clipShift())
		{
			if(animationType == 2)
			{
				// stopScrolling es called to make the shift goes back to normal, and stop the animation.
				stopScrolling();
			}
		}

		// postInvalidate schedules the redraw and works from any thread.
		postInvalidate();
	}

	private boolean clipShift()
	{
		boolean bClipped = false;
		// si on est à fond à gauche ou à droite on ne peut pas dépasser les bords
		if(landscape)
		{
			// The distance scrolled past the first row: currentIssue's row offset minus shift.
			int currentY = (currentIssue >> 1) * (pageHeight + interPageV) - shift;

			int maxY = 0;

			synchronized(contentStore.LOCK_LIBRARY)
				{
				if((contentStore.libraryIssues.size() >> 1) >= pagePerScreen)
				{
					// The largest offset shows the last full screen of rows plus one gap. With 7
					// issues (4 rows), 2 rows per screen, pitch 320 and gap 20: 4*320 - 640 + 20 =
					// 660.
					maxY = (((contentStore.libraryIssues.size() - 1) >> 1) + 1) * (pageHeight + interPageV) - (pagePerScreen * (pageHeight + interPageV)) + interPageV;
				}else
					maxY = interPageV;
				}

			if(currentY < -interPageV)
			{
				// Changes shift by exactly the overshoot, so currentY lands on the bound.
				shift -= (-interPageV) - currentY;
				bClipped = true;
			}else if(currentY > maxY)
			{
				shift += currentY - (maxY);
				bClipped = true;
			}
		}else
		{
			int currentX = currentIssue * (pageWidth + interPage) - shift;

			int maxX = 0;

			synchronized(contentStore.LOCK_LIBRARY)
			{
				if(contentStore.libraryIssues.size() >= pagePerScreen)
					maxX = (contentStore.libraryIssues.size()) * (pageWidth + interPage) - (pagePerScreen * (pageWidth + interPage)) + interPage;
				else
					maxX = interPage;
			}

			if(currentX < -interPage)
			{

				shift -= (-interPage) - currentX;
				bClipped = true;
			}else if(currentX > maxX)
			{
				shift += currentX - (maxX);
				bClipped = true;
			}
		}

		return bClipped;
	}

	public void stopScrolling()
	{
		if(landscape)
		{
			// The row index truncates toward zero and is doubled into an even issue index, then
			// clamped to the list.
			int currentY = (currentIssue >> 1) * (interPageV + pageHeight) - shift;

			int issue = currentY / (interPageV + pageHeight);

			issue <<= 1;

			synchronized(contentStore.LOCK_LIBRARY)
			{
				if(issue >= contentStore.libraryIssues.size())
					issue = contentStore.libraryIssues.size() - 1;

				if(issue < 0)
					issue = 0;
			}

			// Re-expresses the same on-screen offset relative to the new currentIssue, so nothing
			// jumps. With currentIssue 0, shift -500 and pitch 320: issue 2, new shift 320-500 =
			// -180, then animated to 0.
			shift = (((issue >> 1) * (pageHeight + interPageV))) - (((currentIssue >> 1) * (pageHeight + interPageV)) - shift);

			currentIssue = issue;

			scrolling = false;
			unshiftAnimation();
		}else
		{
			int currentX = currentIssue * (interPage + pageWidth) - shift;

			int issue = currentX / (interPage + pageWidth);

			synchronized(contentStore.LOCK_LIBRARY)
			{
				// Clamped so the last screen is full of issues; the 0 floor covers lists shorter
				// than pagePerScreen.
				if(issue > contentStore.libraryIssues.size() - pagePerScreen)
					issue = contentStore.libraryIssues.size() - pagePerScreen;

				if(issue < 0)
					issue = 0;
			}

			shift = ((pageWidth + interPage) * issue) - ((currentIssue * (pageWidth + interPage) - shift));

			currentIssue = issue;

			scrolling = false;
			unshiftAnimation();
		}
	}

	private void unshiftAnimation()
	{
		// Animates shift from its current value to 0 over 500 ms, sliding onto currentIssue's rest
		// position.
		SimpleInterpolator anim = new SimpleInterpolator(this, shift, 0.0f);

		anim.setDuration(500);
		anim.setAnimationListener(this);

		animationType = 1;

		startAnimation(anim);
	}

	public void onScroll(float x, float y)
	{
		scrolling = true;

		// Subtracts the gesture distance along the active axis; currentIssue stays unchanged until
		// stopScrolling.
		if(landscape)
			shift -= y;
		else
			shift -= x;

		clipShift();

		postInvalidate();
	}

	public void onSingleTap(float x, float y)
	{
		boolean bOdd = false;

		// Taps are ignored whenever the view is scrolled off its rest position, which includes
		// drags and animations.
		if(shift != 0)
			return;

		int[] loc = new int[2];

		// y + sliding est toujours compare à la première page du tableau.
		getLocationOnScreen(loc);

		if(landscape)
		{
			// Repeats drawContents' geometry, with shift known to be 0, so hit rectangles match
			// the drawn slots.
			int currentY = -(currentIssue >> 1) * (pageHeight + interPageV) + shift + titleHeight;

			Iterator<MozzoIssue> it;

			// The walk goes over a copy taken under the library lock, as other threads change the list.
			synchronized(contentStore.LOCK_LIBRARY)
			{
				it = new ArrayList<MozzoIssue>(contentStore.libraryIssues).iterator();
			}

			while(it.hasNext())
			{
				MozzoIssue current = it.next();

				if(currentY < getHeight() && (currentY + pageHeight + interPageV) >= 0)
				{
					Rect dstRect;

					if(!bOdd)
						dstRect = new Rect(interPage, currentY + interPageV, interPage + pageWidth, currentY + pageHeight + interPageV);
					else
						dstRect = new Rect(interPage + pageWidth + interPage, currentY + interPageV, interPage + pageWidth + interPage + pageWidth, currentY + pageHeight + interPageV);

					if(dstRect.contains((int)(x - loc[0]), (int)(y - loc[1])))
					{
						if(!bOdd)
						{
							// A tap right of and below the tab's inner edge, measured on the
							// unfitted slot with the sizes cached by the last draw, deletes; any
							// other tap inside the slot reads.
							if((x - loc[0]) > (interPage + pageWidth) - languetteWidth + languetteXBorder && (y - loc[1]) > ((currentY + interPageV) + pageHeight) - languetteHeight + languetteYBorder)
							{
								controller.deleteIssue(current);
							}else
							{
								controller.readIssue(current);
							}
						}else
						{
							if((x - loc[0]) > (interPage + pageWidth + interPage + pageWidth) - languetteWidth + languetteXBorder && (y - loc[1]) > ((currentY + interPageV) + pageHeight) - languetteHeight + languetteYBorder)
							{
								controller.deleteIssue(current);
							}else
							{
								controller.readIssue(current);
							}
						}

						return;
					}
				}

				if(bOdd)
					currentY += pageHeight + interPageV;

				if(!bOdd)
					bOdd = true;
				else
					bOdd = false;
			}
		}else
		{
			// On calcule la hauteur du conteneur bitmap
			int pageContainerHeight = (int)((float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
			int currentX = -currentIssue * (pageWidth + interPage) + shift;
			int currentY = getHeight() - pageContainerHeight + ((pageContainerHeight - pageHeight) >> 1);

			Iterator<MozzoIssue> it;

			synchronized(contentStore.LOCK_LIBRARY)
			{
				it = new ArrayList<MozzoIssue>(contentStore.libraryIssues).iterator();
			}

			while(it.hasNext())
			{
				MozzoIssue current = it.next();

				if(currentX < getWidth() && (currentX + pageWidth + interPage) >= 0)
				{
					// Hits are tested against the full slot, not the fitted cover.
					Rect dstRect = new Rect(interPage + currentX, currentY, interPage + (currentX + pageWidth), currentY + pageHeight);

					if(dstRect.contains((int)(x - loc[0]), (int)(y - loc[1])))
					{
						// cell clicked
						if((x - loc[0]) > (interPage + currentX + pageWidth) - languetteWidth + languetteXBorder && (y - loc[1]) > (currentY + pageHeight) - languetteHeight + languetteYBorder)
						{
							controller.deleteIssue(current);
						}else
						{
							controller.readIssue(current);
						}

						break;
					}
				}

				currentX += pageWidth + interPage;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The button height is 1/15 of the controller's smaller side, but at least 24 px; for
		// example, 800x1280 gives 53.
		int buttonHeightFactor = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();

		buttonHeightFactor /= 15;

		if(buttonHeightFactor < 24) buttonHeightFactor = 24;

		if(landscape)
		{
			freeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));

			// In landscape the button is centered horizontally, with half the factor as bottom
			// margin.
			freeButton.layout((getWidth() - freeButton.getMeasuredWidth()) >> 1, getHeight() - (buttonHeightFactor >> 1) - freeButton.getMeasuredHeight(), (getWidth() + freeButton.getMeasuredWidth()) >> 1, getHeight() - (buttonHeightFactor >> 1));
		}else
		{
			int titleMaxHeight = (int)(getHeight() - getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);

			freeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));

			// In portrait it is right-aligned with half the factor as margin and centered
			// vertically in the title band.
			freeButton.layout((getWidth() - freeButton.getMeasuredWidth()) - (buttonHeightFactor >> 1), (titleMaxHeight - buttonHeightFactor) >> 1, getWidth() - (buttonHeightFactor >> 1), (titleMaxHeight + buttonHeightFactor) >> 1);
		}
	}
}
