/*
 * Shows a sliding bookmarks panel over the reader, backed by the FCCS_Favoris table for the
 * current content id. The constructor builds the panel, its buttons and the scroller, and only
 * then loads the stored rows, because loading adds delete buttons to the scroller. The entries
 * list and scrollerShift are shared by FavScroll drawing and layout, by tap hit-testing and by
 * drag scrolling. The slide animation sends values to valueInterpolated, which sets slide and
 * requests layout, so onLayout moves the half-height panel. When a closing animation ends, the
 * view asks the controller to remove it.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class Favoris extends android.view.ViewGroup implements MozzoCmptOverController, SimpleInterpolatorListener, Animation.AnimationListener {

	/**
	 * One bookmark in memory: a zero-based page (shown plus one), its description, and the delete
	 * button placed in the scroller on that row; list order is row order.
	 */
	public class FavEntry {
		private String description;
		private int page;
		private MelvarexButton deleteButton;
	}

	private MozzoReaderController controller = null;
	private ViewGroup panel;
	/**
	 * Fraction of the panel height by which the panel is pushed below its open position: 0 is
	 * fully shown, 1 is fully below.
	 */
	private float slide = 0;
	/**
	 * True from onAnimationStart to onAnimationEnd; the close button ignores clicks while it is
	 * set.
	 */
	private boolean animating = false;
	/**
	 * Set to the target state when a slide starts, so onAnimationEnd knows whether the panel was
	 * closing.
	 */
	public boolean isOpen = false;
	/**
	 * Computed in the panel's onLayout and read by its onDraw; while it is 0 the divider lines are
	 * skipped.
	 */
	private int headerHeight = 0;
	private Button closeButton;
	private MelvarexButton addButton;
	private Paint paint = new Paint();
	/**
	 * The add form now shown, or null; the add button creates a form only when this is null, so at
	 * most one exists.
	 */
	private FavEntryEdit currentEntry = null;
	private ArrayList<FavEntry> entries = new ArrayList<FavEntry>();
	/**
	 * Vertical pixel offset of the first row, kept at 0 or below by onScroll; drawing, button
	 * layout and tap testing all start from it.
	 */
	private float scrollerShift = 0;
	private FavScroll scroller;
	private Context context = null;

	/**
	 * Reads the page and description of each stored bookmark for the current content, oldest Date
	 * first. It builds one entry and delete button per row; a null cursor leaves the list empty.
	 */
	private void initFromDB() {
		MozzoDatabase.init(getContext().getApplicationContext());

		String table = "FCCS_Favoris";
		String[] columns = { "PageNum", "Description" };
		String selection = "ContentID = ?";
		String[] selectionArgs = { String.valueOf(controller.magView.mzFile.contentId) };
		String groupBy = null;
		String having = null;
		String orderBy = "Date ASC";
		Cursor cursor = MozzoDatabase.selectIfExists(table, columns, selection, selectionArgs, groupBy, having, orderBy, false);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					final FavEntry entry = new FavEntry();
					entry.page = cursor.getInt(cursor.getColumnIndex("PageNum"));
					entry.description = cursor.getString(cursor.getColumnIndex("Description"));
					entry.deleteButton = new MelvarexButton(getContext());
					entry.deleteButton.shadow = false;
					entry.deleteButton.setResIcon(GenericConsts.RES_DRAW_POUBELLE, false);
					// Deletes the stored row first, then the list entry, then the button; rows
					// below move up one slot because rows are placed by list position.
					entry.deleteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							removeEntry(entry);
							entries.remove(entry);
							scroller.removeView(v);
						}
					});
					entries.add(entry);
					scroller.addView(entry.deleteButton);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	// Doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Content id and page are written as quoted SQL string literals, with quotes in the text
	 * doubled by escapeQuotes.
	 */
	private void saveEntry(FavEntry entry) {
		MozzoDatabase.insert("INSERT INTO FCCS_Favoris (ContentID, PageNum, Description) VALUES ('" + escapeQuotes(String.valueOf(controller.magView.mzFile.contentId)) + "', '" + entry.page + "', '" + escapeQuotes(entry.description) + "')");
	}

	private void removeEntry(FavEntry entry) {
		// The DELETE matches on content, page and description, and removes one stored row, as only
		// this one entry leaves the list.
		MozzoDatabase.delete("DELETE FROM FCCS_Favoris WHERE rowid = (SELECT rowid FROM FCCS_Favoris WHERE ContentID = '" + escapeQuotes(String.valueOf(controller.magView.mzFile.contentId)) + "' AND PageNum = '" + entry.page + "' AND Description = '" + escapeQuotes(entry.description) + "' LIMIT 1)");
	}

	/**
	 * Suppresses the deprecation warning for setBackgroundDrawable used below.
	 */
	@SuppressWarnings("deprecation")
	public Favoris(final Context context, final MozzoReaderController controller) {
		super(context);
		this.controller = controller;
		this.context = context;
		// The visible sheet: it paints the background, the header divider and the centered title,
		// and positions the buttons, the optional form and the scroller.
		this.panel = new ViewGroup(context) {
			@Override
			public void onDraw(Canvas canvas) {
				paint.setAntiAlias(true);
				paint.setColor(0xFF222222);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				if (headerHeight > 0) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(0xFF111111);
					canvas.drawLine(0, headerHeight, getWidth(), headerHeight, paint);
					paint.setColor(0xFF666666);
					canvas.drawLine(0, headerHeight + 1, getWidth(), headerHeight + 1, paint);
				}

				// Text size is half the header; the baseline at (headerHeight + text height) / 2
				// centers the title vertically.
				paint.setTextSize(headerHeight >> 1);
				paint.setColor(0xFFFFFFFF);
				paint.setStyle(Paint.Style.FILL);
				Rect bounds = new Rect();
				paint.getTextBounds(GenericConsts.FAVORIS, 0, GenericConsts.FAVORIS.length(), bounds);
				canvas.drawText(GenericConsts.FAVORIS, (getWidth() - bounds.width()) * 0.5f, (headerHeight + bounds.height()) * 0.5f, paint);
			}
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// The header is a tenth of the controller's shorter side, clamped to 24..48. For
				// example, 720x1280 gives 72, clamped to 48; 200x300 gives 20, raised to 24.
				int h = controller.getHeight();
				int w = controller.getWidth();
				if (h > w) {
					headerHeight = w / 10;
				} else {
					headerHeight = h / 10;
				}
				if (headerHeight < 24)
					headerHeight = 24;
				else
					if (headerHeight > 48)
						headerHeight = 48;
				closeButton.measure(View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY));
				closeButton.layout(r - headerHeight, 0, r, headerHeight);
				// The add button is three quarters of the header high at natural width; with a 48
				// header it is 36 high at top 6, leaving 6 below.
				addButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec((headerHeight * 3) >> 2, View.MeasureSpec.EXACTLY));
				addButton.layout(8, headerHeight >> 3, 8 + addButton.getMeasuredWidth(), (headerHeight >> 3) + addButton.getMeasuredHeight());
				// Header, optional 80dip form and a 4-pixel gap are taken from the panel height,
				// and the scroller fills the bottom. For example, 600 high with a 48 header and no
				// form gives 548, so the scroller starts at 52.
				int remainingHeight = getHeight() - headerHeight;
				if (currentEntry != null) {
					currentEntry.measure(View.MeasureSpec.makeMeasureSpec(getWidth() - 32, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Utils.convertDIPToDeviceMeasurement(context, 80), View.MeasureSpec.EXACTLY));
					currentEntry.layout(16, headerHeight + 4, getWidth() - 16, headerHeight + Utils.convertDIPToDeviceMeasurement(context, 80));
					remainingHeight -= Utils.convertDIPToDeviceMeasurement(context, 80);
				}
				remainingHeight -= 4;
				scroller.measure(View.MeasureSpec.makeMeasureSpec(getWidth() - 32, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(remainingHeight, View.MeasureSpec.EXACTLY));
				scroller.layout(16, getHeight() - remainingHeight, getWidth() - 16, getHeight());
			}
		};

		// Draws the close icon stretched to the button bounds.
		this.closeButton = new Button(context) {
			@Override
			public void onDraw(Canvas canvas) {
				MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
				Paint paint = new Paint();
				if (isPressed()) {
					// When pressed, the matrix subtracts 50 from red, green and blue, so the icon
					// is darker while held.
					ColorMatrix cm = new ColorMatrix();
					float[] n = new float[] {
							1, 0, 0, 0, -50,
							0, 1, 0, 0, -50,
							0, 0, 1, 0, -50,
							0, 0, 0, 1, 0
					};
					cm.set(n);
					paint.setColorFilter(new ColorMatrixColorFilter(cm));
				}
				Rect src = new Rect(0, 0, bmp.width, bmp.height);
				Rect dst = new Rect(0, 0, getWidth(), getHeight());
				paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				canvas.drawBitmap(bmp.bmp, src, dst, paint);
				bmp.lock = false;
			}
		};
		// The background only invalidates on each state change, so the pressed darkening in onDraw
		// is redrawn.
		this.closeButton.setBackgroundDrawable(new StateListDrawable() {
			@Override
			protected synchronized boolean onStateChange(int[] stateSet) {
				postInvalidate();
				return false;
			}
		});
		// Closing starts only when no animation runs, but the keyboard is hidden either way.
		this.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!animating)
					slide(false);
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(Favoris.this.getWindowToken(), 0);
			}
		});

		this.addButton = new MelvarexButton(context);
		this.addButton.setResIcon(GenericConsts.RES_DRAW_ADD_FAV_STAR, false);
		this.addButton.setText(GenericConsts.ADD_TO_FAVORITES);
		this.addButton.shadow = false;
		this.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The form is created for the reader's current page; adding it to the panel
				// triggers a relayout that reserves its 80dip below the header.
				if (currentEntry == null) {
					currentEntry = new FavEntryEdit(getContext(), Favoris.this.controller.magView.currentPage);
					panel.addView(currentEntry);
				}
			}
		});

		// The scroller must exist before initFromDB, which adds delete buttons to it.
		this.scroller = new FavScroll(context);
		this.panel.addView(this.addButton);
		this.panel.addView(closeButton);
		this.panel.addView(this.scroller);
		this.addView(this.panel);
		this.panel.setWillNotDraw(false);
		// The outer view paints nothing itself; all drawing is done by the panel and the scroller.
		this.setWillNotDraw(true);
		this.initFromDB();
	}

	/**
	 * Opening jumps slide to 1 and animates it to 0; closing animates it from 0 to 1. Both take
	 * 750 ms and report to this object.
	 */
	public void slide(boolean up) {
		SimpleInterpolator slider;
		if (up) {
			slide = 1;
			slider = new SimpleInterpolator(this, 1, 0);
		} else {
			slider = new SimpleInterpolator(this, 0, 1);
		}
		isOpen = up;
		slider.setDuration(750);
		slider.setAnimationListener(this);
		this.startAnimation(slider);
	}

	/**
	 * Only after a closing slide is the view removed from the controller.
	 */
	public void onAnimationEnd(Animation animation) {
		animating = false;
		if (!isOpen)
			controller.removeExtraComponent(this);
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	/**
	 * Each value moves the panel through requestLayout, which runs onLayout with the new slide.
	 */
	public void valueInterpolated(float value) {
		slide = value;
		requestLayout();
	}

	/**
	 * Inline form for adding a bookmark to a given page: a page label, a description field, and
	 * cancel and OK buttons from an inflated layout.
	 */
	public class FavEntryEdit extends RelativeLayout {
		public TextView goPage;
		public EditText descriptionEdit;
		public ViewGroup descriptionGroup;
		public ImageButton cancelButton;
		public MelvarexButton okButton;

		public int page = -1;
		public String description = "";

		public FavEntryEdit(Context context, int page) {
			super(context);
			this.page = page;
			inflate(getContext(), GenericConsts.RES_FAVORITE_ENTRY_LAYOUT, this);
			goPage = (TextView)findViewById(GenericConsts.RES_ID_FAVORITE_ENTRY_GO_TO_PAGE_TEXT_VIEW);
			goPage.setText(GenericConsts.RES_STRING_GO_TO_PAGE + " " + (page + 1));
			descriptionEdit = (EditText)findViewById(GenericConsts.RES_ID_FAVORITE_ENTRY_DESCRIPTION_EDIT_TEXT);
			cancelButton = (ImageButton)findViewById(GenericConsts.RES_ID_FAVORITE_ENTRY_CLOSE_BUTTON);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// currentEntry is cleared before the relayout so the panel stops reserving the
					// form's height.
					currentEntry = null;
					panel.removeView(FavEntryEdit.this);
					panel.requestLayout();
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
				}
			});
			okButton = (MelvarexButton)findViewById(GenericConsts.RES_ID_FAVORITE_ENTRY_OK_BUTTON);
			okButton.shadow = false;
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds an entry the same way initFromDB does and saves it before adding it.
					// Appending keeps the list in the same oldest-first order as the database
					// query.
					final FavEntry entry = new FavEntry();
					entry.description = descriptionEdit.getText().toString();
					entry.description = entry.description.replaceAll("'", "'");
					entry.page = page;
					entry.deleteButton = new MelvarexButton(getContext());
					entry.deleteButton.shadow = false;
					entry.deleteButton.setResIcon(GenericConsts.RES_DRAW_POUBELLE, false);
					entry.deleteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							removeEntry(entry);
							entries.remove(entry);
							scroller.removeView(v);
						}
					});
					saveEntry(entry);
					entries.add(entry);
					currentEntry = null;
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
					scroller.addView(entry.deleteButton);
					panel.removeView(FavEntryEdit.this);
				}
			});
		}
	}

	/**
	 * Draws the bookmark rows itself from the entries list, 64 pixels each starting at
	 * scrollerShift, and positions each row's delete button.
	 */
	public class FavScroll extends ViewGroup {
		public FavScroll(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		@Override
		public void onDraw(Canvas canvas) {
			Iterator<FavEntry> iter = entries.iterator();
			int pos = (int)scrollerShift;
			while (iter.hasNext()) {
				FavEntry entry = iter.next();
				// Only rows overlapping the visible range from -64 to the height are drawn, but
				// pos still advances for every row.
				if (pos > -64 && pos < getHeight()) {
					Paint paint = new Paint();
					LinearGradient gradient = new LinearGradient(0, pos, 0, pos + 64, 0xFF444444, 0x00222222, Shader.TileMode.REPEAT);
					paint.setAntiAlias(true);
					paint.setShader(gradient);
					paint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
					canvas.drawRect(0, pos, getWidth(), pos + 64, paint);
					Paint line = new Paint();
					line.setColor(0xFF666666);
					line.setAntiAlias(true);
					canvas.drawLine(0, pos + 64, getWidth(), pos + 64, line);
					Paint text = new Paint();
					text.setTextSize(28);
					text.setAntiAlias(true);
					text.setColor(0xFFFFFFFF);
					// Description baseline at pos+32, page label at pos+56, both 4 pixels from the
					// left.
					canvas.drawText(entry.description, 4, pos + 32, text);
					text.setTextSize(16);
					text.setColor(0xFF999999);
					canvas.drawText(GenericConsts.RES_STRING_GO_TO_PAGE + " " + (entry.page + 1), 4, pos + 56, text);
				}
				pos += 64;
			}
		}

		protected void onLayout(boolean change, int l, int t, int r, int b) {
			Iterator<FavEntry> iter = entries.iterator();
			int pos = (int)scrollerShift;
			int width = r - l;
			while (iter.hasNext()) {
				FavEntry entry = iter.next();
				// Each delete button is 48 high, 8 pixels from the right edge and centered on the
				// row middle; with shift 0 the third row (pos 128) puts it at 136..184.
				entry.deleteButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
				entry.deleteButton.layout(width - entry.deleteButton.getMeasuredWidth() - 8, pos + 32 - (entry.deleteButton.getMeasuredHeight() >> 1), width - 8, pos + 32 + (entry.deleteButton.getMeasuredHeight() >> 1));
				pos += 64;
			}
		}
	}

	/**
	 * Fits this view to the controller's current bounds.
	 */
	public void layout(MozzoReaderController controller) {
		layout(controller.getLeft(), controller.getTop(), controller.getRight(), controller.getBottom());
	}

	/**
	 * Measures this view at exactly the given width and height.
	 */
	public void measure(MozzoReaderController controller, int w, int h) {
		measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
	}

	public void destroy() {

	}

	public View getView() {
		return this;
	}

	/**
	 * Converts the screen tap into scroller coordinates; taps at or above the scroller's top do
	 * nothing. A tap inside a row jumps the reader to that page and closes the panel, unless it
	 * falls within the row's delete-button span. Every path returns true.
	 */
	public boolean onSingleTap(float x, float y) {
		if (scroller != null) {
			int[] coord = new int[2];
			scroller.getLocationOnScreen(coord);
			float fx = x - coord[0];
			float fy = y - coord[1];
			if (fy > 0) {
				Iterator<FavEntry> iter = entries.iterator();
				int pos = (int)scrollerShift;
				while (iter.hasNext()) {
					FavEntry entry = iter.next();
					if (fy > pos && fy < pos + 64) {
						if (fx > entry.deleteButton.getLeft() && fx < entry.deleteButton.getRight())
							continue;
						controller.magView.goToPage(entry.page, false);
						slide(false);
						return true;
					}
					pos += 64;
				}
			} else
				return true;
		}
		return true;
	}

	/**
	 * Double taps, pinches and swipes are accepted with no action.
	 */
	public boolean onDoubleTap(float x, float y) {
		return true;
	}

	public boolean onScale(float x, float y, float factor) {
		return true;
	}

	/**
	 * Only drags that start below the scroller's top move the list. Layout is requested so the
	 * delete buttons follow the drawn rows.
	 */
	public boolean onScroll(float distX, float distY, float startX, float startY) {
		if (scroller != null) {
			int[] coord = new int[2];
			scroller.getLocationOnScreen(coord);
			if (startY > coord[1]) {
				scrollerShift -= distY;
				// The shift stays between 0 (first row at the top) and -(n-1)*64 (last row at the
				// top), and at 0 with no entry. For example, 5 entries allow values from 0 down to
				// -256.
				if (scrollerShift > 0 || entries.isEmpty())
					scrollerShift = 0;
				else
					if (scrollerShift <= -((entries.size() - 1) * 64))
						scrollerShift = -((entries.size() - 1) * 64);
				scroller.requestLayout();
				scroller.postInvalidate();
			}
		}
		return true;
	}

	public boolean onSwipe(int dir, float startX, float startY, float velX, float velY) {
		return true;
	}

	/**
	 * The panel takes the full width and half the height, with its top at the vertical midpoint
	 * plus slide times its height. For example, with t=0 and b=1000: slide 0 places it at
	 * 500..1000, and slide 1 at 1000..1500, below the view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		panel.measure(View.MeasureSpec.makeMeasureSpec(r - l, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((b - t) >> 1, View.MeasureSpec.EXACTLY));
		panel.layout(l, ((t + b) >> 1) + (int)(panel.getMeasuredHeight() * slide), r, (int)(panel.getMeasuredHeight() * slide) + b);
	}

}
