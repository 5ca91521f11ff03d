/*
 * Header bar for the library screen, drawn either wholly by a pluggable UIDrawer or in three
 * layers: background, title logo, then an optional overlay. When the library has kiosks, a
 * kiosk-login button is placed at the top right, and its click starts a fresh KiosqueLogger login
 * with the LibraryController given to the constructor. The logo is centred unless it would run
 * into that button, in which case it moves to the left edge, so its placement depends on the
 * button's layout.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class LibraryHeader extends ViewGroup 
{
	/**
	 * When set, drawer paints the whole header, and the three drawers below and the built-in
	 * background and logo are skipped.
	 */
	public UIDrawer drawer = null;
	public UIDrawer backDrawer = null;
	public UIDrawer titleDrawer = null;
	public UIDrawer postDrawer = null;
	public boolean landscape;
	public MelvarexButton kiosqueLogin = null;
	private LibraryController libraryController;
	private Context context = null;
	
	public LibraryHeader(Context context, final LibraryController libraryController, boolean hasKiosques) {
		
		super(context);
		this.context = context;
		this.libraryController = libraryController;

		if (hasKiosques) {
	
			kiosqueLogin = new MelvarexButton(context);
			kiosqueLogin.setResIcon(GenericConsts.RES_DRAW_LOGIN_ICON,true);
			kiosqueLogin.setText(GenericConsts.RES_STRING_ACCESS_TO_KIOSQUE_USERS);
			kiosqueLogin.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
			kiosqueLogin.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
			kiosqueLogin.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
			kiosqueLogin.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
			kiosqueLogin.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
			kiosqueLogin.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
			kiosqueLogin.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
			kiosqueLogin.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
			kiosqueLogin.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Each click creates a new logger that keeps the dialog and preferences in its
					// own fields, so nothing carries over between clicks except what it saved in
					// SharedPreferences.
					KiosqueLogger kiosqueLogger = new KiosqueLogger();
					kiosqueLogger.loginForKiosque(libraryController, LibraryHeader.this.context);
				}
			});

			addView(kiosqueLogin);
		}
		
		// Needed for onDraw to run on a ViewGroup.
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if(drawer != null)
		{
			drawer.draw(canvas, landscape, getWidth(), getHeight());
		}
		else
		{
			// Each layer falls back to the built-in bitmap only when its drawer is null; the
			// layers paint in order, so postDrawer ends up on top.
			if(backDrawer != null)
				backDrawer.draw(canvas,landscape,getWidth(),getHeight());
			else
			{
				Paint backpaint = new Paint();
				MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_HEADER_BACK);
				if(back != null)
				{
					// bitmap
					Matrix m = new Matrix();
					BitmapShader backshader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					// The bitmap is stretched only vertically, to the header height, and
					// horizontal CLAMP repeats its last column past the bitmap width.
					m.setScale(1, (float)getHeight()/(float)back.height);
					backpaint.setFilterBitmap(true);
					backshader.setLocalMatrix(m);
					backpaint.setShader(backshader);
					canvas.drawRect(0, 0, getWidth(), getHeight(), backpaint);
					back.lock = false;
				}
			}

			if(titleDrawer != null)
				titleDrawer.draw(canvas,landscape,getWidth(), getHeight());
			else
			{
				MozzoBitmap title = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_NAVBAR);
				if(title != null)
				{
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					// Logo height is 70% of the header, computed in int first, and the width
					// follows the bitmap's aspect ratio.
					float mozzoheight = getHeight() * 70 / 100;
					float mozzowidth = title.width * mozzoheight / title.height;
					RectF dstTitleRect = new RectF((getWidth() - mozzowidth) * 0.5f, 0, (getWidth() + mozzowidth) * 0.5f,	mozzoheight);
					
					if (kiosqueLogin != null) {
						// Example: a 480 px header and a 200 px logo give 140..340; with the
						// button's left edge at 300 they overlap, so the logo moves to 8..208.
						if (dstTitleRect.right > kiosqueLogin.getLeft()) {
							dstTitleRect.left =  8f;// align left
							dstTitleRect.right =  8f + mozzowidth;
						}
					}
					
					Matrix m = new Matrix();
					m.setScale(dstTitleRect.width() / title.width, dstTitleRect.height() / title.height);
					m.postTranslate(dstTitleRect.left, dstTitleRect.top);

					if(MozzoHardwareAcc.isHardwareAccelerated(this)){
						BitmapShader shader = new BitmapShader(title.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						shader.setLocalMatrix(m);
						paint.setShader(shader);
						canvas.drawRect(dstTitleRect, paint);
					} else {
						canvas.drawBitmap(title.bmp, m, paint);
					}

					title.lock = false;
				}
			}

			if(postDrawer != null)
				postDrawer.draw(canvas,landscape,getWidth(), getHeight());
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		if (kiosqueLogin != null) {
			int height = getHeight() * 60 / 100;
			if (height < 24) {
				height = 24;
			}
			// Unlike KiosqueHeader, the height is also passed as UNSPECIFIED, so the computed
			// height (60%, at least 24) is only a hint and the button reports its own preferred
			// size.
			kiosqueLogin.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			// The button is right-aligned 8 px from the edge and 4 px from the top; onDraw reads
			// its left edge to place the logo.
			kiosqueLogin.layout(getWidth() - 8 - kiosqueLogin.getMeasuredWidth(), 4, getWidth() - 8, kiosqueLogin.getMeasuredHeight() + 4);
		}
	}

}
