/*
 * Renders a custom button in one of two ways: an optional UIDrawer does all the painting, or the
 * button paints itself. Self-painting draws a gradient rounded body, an optional blurred shadow
 * below it, text scaled to fit, and an optional resource icon placed beside the text or centred.
 * init installs a background whose state changes only request a redraw, so onDraw can pick the
 * pressed gradient. When the parent does not fix the width exactly, onMeasure builds a width from
 * the text and icon. The public colour and alignment fields are read on each draw, so changes show
 * only after a redraw.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;

public class MelvarexButton extends Button {

	/**
	 * When non-null, onDraw passes the canvas, size and text to this drawer, and the colour,
	 * shadow, alignment and icon fields below are not used.
	 */
	public UIDrawer buttonDrawer;
	
	public boolean shadow = GenericConsts.BUTTON_SHADOW;
	public int shadowColor1 = GenericConsts.BUTTON_SHADOW_COLOR_1;
	public int shadowColor2 = GenericConsts.BUTTON_SHADOW_COLOR_2;
	public int pressColor1 = GenericConsts.BUTTON_PRESSED_COLOR_1;
	public int pressColor2 = GenericConsts.BUTTON_PRESSED_COLOR_2;
	public int color1 = GenericConsts.BUTTON_COLOR_1;
	public int color2 = GenericConsts.BUTTON_COLOR_2;
	public int textColor = GenericConsts.BUTTON_TEXT_COLOR;
	public boolean leftAlign = false;
	public boolean rightAlign = false;
	/**
	 * -1 means no icon; setResIcon changes the alignment flags only for other values.
	 */
	public int resIcon = -1;
	
	public MelvarexButton(Context context) {
		super(context);
		init();
	}

	public MelvarexButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MelvarexButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		
		// The background draws nothing itself. Each state change, such as a press, only posts an
		// invalidate so onDraw repaints with the right gradient. Returning false reports that the
		// drawable's own look did not change.
		StateListDrawable d = new StateListDrawable() {
			
			@Override
			protected synchronized boolean onStateChange(int[] stateSet) {
				postInvalidate();
				return false;
			}
		};
		
		setBackgroundDrawable(d);

		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		setLayoutParams(param);
	}
	
	/**
	 * For a real icon, exactly one of leftAlign and rightAlign ends up true. Passing -1 removes
	 * the icon but keeps the earlier flags, so the text still uses aligned placement.
	 */
	public void setResIcon(int iconId, boolean alignLeft) {
		resIcon = iconId;
		if (resIcon != -1) {
			leftAlign = alignLeft;
			rightAlign = !leftAlign;
		}
	}
	

	@Override
	public void onDraw(Canvas canvas) {

		if (buttonDrawer != null) {
			buttonDrawer.draw(canvas, true, getWidth(), getHeight(), getText().toString());
		} else {
			int height;
			
			// With a shadow, the body shrinks to BUTTON_HEIGHT_RATIO of the view height. The
			// blurred shadow starts halfway down the body and runs to the view bottom: for an 80
			// px body, it spans y=40 to getHeight() with corner radius 40.
			if (shadow) {
				height = (int) (getHeight() * GenericConsts.BUTTON_HEIGHT_RATIO);
				Paint shadowPaint = new Paint();
				LinearGradient gradientShadow = new LinearGradient(0.0f, height - (height >> 1), 0.0f, getHeight(), shadowColor1, shadowColor2, Shader.TileMode.REPEAT);
				shadowPaint.setAntiAlias(true);
				shadowPaint.setShader(gradientShadow);
				BlurMaskFilter blurFilter = new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL);
				shadowPaint.setMaskFilter(blurFilter);

				canvas.drawRoundRect(new RectF(0, height - (height >> 1), getWidth(), getHeight()), height >> 1, height >> 1, shadowPaint);
			} else {
				height = getHeight();
			}
			
			LinearGradient gradient;
			
			if (isPressed()) {
				gradient = new LinearGradient(0.0f, 0.0f, 0.0f, height, pressColor1, pressColor2, Shader.TileMode.REPEAT);
			} else {
				gradient = new LinearGradient(0.0f, 0.0f, 0.0f, height, color1, color2, Shader.TileMode.REPEAT);
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(gradient);
	
			// The corner radius is a quarter of the body height, for example 20 px for an 80 px
			// body.
			canvas.drawRoundRect(new RectF(0, 0, getWidth(), height), height >> 2, height >> 2, paint);
	
			Paint textPaint = new Paint();
			
			float textWidth;
			// Text is sized at half the body height and limited to 90% of the view width. A 200 px
			// view allows 180 px, so text measuring 240 px gets scaleX 0.75 and is measured again
			// at about 180.
			int maxWidth = 9 * getWidth() / 10;
			textPaint.setColor(textColor);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(height / 2.0f);
			textWidth = textPaint.measureText(getText().toString());
			if (textWidth > maxWidth) {
				textPaint.setTextScaleX(((float)maxWidth) / textWidth);
				textWidth = textPaint.measureText(getText().toString());
			}
			
			if (leftAlign || rightAlign) {
				if (leftAlign) {
					// The baseline sits at height/2 + height/6, two thirds down the body (about 53
					// px for 80). Left-aligned text starts a quarter of the body height from the
					// left edge.
					canvas.drawText(getText().toString(), height >> 2, height * 0.5f + (height / 6.0f), textPaint);
				}
				
				float x = 0.0f;
				float drawWidth = 0.0f;
				if (resIcon != -1) {
					// Here and in onMeasure, bitmap.lock is cleared as soon as the bitmap has been
					// used.
					MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromResources(resIcon);
					
					float drawHeight = 0.0f;
					if (bitmap != null) {
						Paint paintBitmap = new Paint();
						
						Matrix bitmapMatrix = new Matrix();
						// The icon is two thirds of the body height and keeps its aspect ratio.
						// With a 60 px body and a 32x16 bitmap, it draws 40 px high and 80 px
						// wide.
						float ratio = 2.0f / 3.0f;
						drawHeight = height * ratio;
						drawWidth = (bitmap.width * drawHeight) / bitmap.height;
						float y;
						
						// With text, a left-aligned icon goes 8 px after the text and a
						// right-aligned icon goes at x=8 before it. With no text, the icon is
						// centred on the view width.
						if (getText() != null && getText().toString().length() > 0) {
							if (leftAlign) {
								x = (height >> 2) + (textWidth == 0.0f ? 0.0f : textWidth + 8);
							} else {
								x = 8.0f;
							}
						} else {
							x = (getWidth() - (int) drawWidth) >> 1;
						}
						
						y = (height - drawHeight) * 0.5f;
						RectF src = new RectF(0, 0, bitmap.width, bitmap.height);
						RectF dst = new RectF(x, y, x + drawWidth, y + drawHeight);
						// The matrix maps the whole bitmap onto dst, and drawing dst with this
						// shader paints the bitmap scaled and filtered. CLAMP repeats edge pixels
						// for any sliver outside the mapped area.
						bitmapMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
						
						paintBitmap.setFilterBitmap(true);
						BitmapShader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						shader.setLocalMatrix(bitmapMatrix);
						paintBitmap.setShader(shader);
						
						canvas.drawRect(dst, paintBitmap);
						bitmap.lock = false;
					}
				}
				// Right-aligned text follows the icon, or starts at the left edge when there is none.
				if (rightAlign && !leftAlign) {
					// The text begins 4 px after the icon's right edge.
					canvas.drawText(getText().toString(), x + drawWidth + 4, height * 0.5f + (height / 6.0f), textPaint);
				}
			} else {
				// Without alignment, the text is centred horizontally in the full view width.
				canvas.drawText(getText().toString(), (getWidth() - textWidth) * 0.5f, height * 0.5f + (height / 6.0f), textPaint);
			}
		}
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Only an exact width goes through default measuring. Otherwise the width is computed
		// below, and the height is forced to the incoming height size.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {

			int height;
			int textWidth;
			
			height = (int) (MeasureSpec.getSize(heightMeasureSpec) * GenericConsts.BUTTON_HEIGHT_RATIO);
			textWidth = 0;
			
			if (getText() != null && getText().toString().length() > 0) {
				Paint textPaint = new Paint();
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(height / 2.0f);
				textWidth = (int) textPaint.measureText(getText().toString());
				// Example with a 60 px height spec: non-empty text narrower than 60 is widened to
				// 60, then 30 px of padding is added, giving 90. 100 px text gives 130, and empty
				// text gives 15.
				if ((textWidth < MeasureSpec.getSize(heightMeasureSpec)) && (textWidth > 0)) {
					textWidth = MeasureSpec.getSize(heightMeasureSpec);
				}
				textWidth += MeasureSpec.getSize(heightMeasureSpec) >> 1;
			} else {
				textWidth += MeasureSpec.getSize(heightMeasureSpec) >> 2;
			}
			// The icon adds its aspect-scaled width plus an 8 px gap. With a shadow it is scaled
			// to two thirds of the reduced height, as in onDraw; without one it uses the full
			// reduced height.
			if (resIcon != -1) {
				MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromResources(resIcon);
				if (bitmap != null) {
					if (shadow) {
						textWidth += 8.0f + ((bitmap.width * ((height * 2.0f) / 3.0f)) / bitmap.height);
					} else {
						textWidth += 8.0f + ((float) (bitmap.width * height) / bitmap.height);
					}
					bitmap.lock = false;
				}
			}
			
			super.onMeasure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
		}
	}
}
