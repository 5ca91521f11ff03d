/*
 * Header bar for the kiosk screen. It lays out a back/info button and a kiosk-list button at the
 * top left, then paints a stretched background bitmap, a logo near the right edge and, when
 * kiosqueName is set, a title between the button and the logo. Button clicks go to the
 * KiosqueController given to the constructor, except the back action, which finishes the hosting
 * Activity. Logo and title placement in onDraw read kiosquesButton's right edge, so they depend on
 * onLayout having run first.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class KiosqueHeader extends ViewGroup 
{

	public MelvarexButton kiosquesButton = null;
	private MelvarexButton backButton = null;
	private KiosqueController controller = null;
	public String kiosqueName = null;
	
	public KiosqueHeader(Context context, KiosqueController _controller) 
	{
		super(context);
		controller = _controller;
		
		backButton = new MelvarexButton(context);
		backButton.setText("");
		backButton.shadow = false;
		// When KIOSQUE_HOME_BUTTON_IS_HIDDEN is 1, the same button becomes an info button, and the
		// click handler checks the flag again so the icon and the action stay matched.
		if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN==1){
			backButton.setResIcon(GenericConsts.RES_DRAW_KIOSQUE_SHOW_INFOS, false);
		}else{
			backButton.setResIcon(GenericConsts.RES_DRAW_BACK_FROM_KIOSQUE, false);
		}
		backButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The finish branch casts getContext() to Activity, so this header must be created
				// with an Activity context.
				if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN==1){
					controller.showInfo();
				}else{
					((Activity)getContext()).finish();
				}
			}
		});
		
		addView(backButton);
		
		kiosquesButton = new MelvarexButton(context);
		kiosquesButton.setText(GenericConsts.RES_STRING_KIOSQUES);
		kiosquesButton.shadow = false;
		kiosquesButton.setResIcon(GenericConsts.RES_DRAW_KIOSQUES_ICON,true);
		kiosquesButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				controller.showKiosqueList();
			}
		});
		addView(kiosquesButton);
		// ViewGroup skips onDraw by default; without this the background, logo and name would not
		// be painted.
		setWillNotDraw(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Buttons take 60% of the header height, at least 24 px: an 80 px header gives 48, and a
		// 30 px one gives 18, which is raised to 24.
		int height = getHeight() * 60 / 100;
		if(height < 24)
			height = 24;
		
		// Width is left UNSPECIFIED so each button sizes itself to its icon and text, while the
		// height is forced.
		backButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		kiosquesButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// Both buttons sit 4 px from the top, and the kiosk button starts 4 px after the back
		// button, so a 60 px wide back button puts it at x 68.
		backButton.layout(4, 4, backButton.getMeasuredWidth() + 4, backButton.getMeasuredHeight() + 4);
		kiosquesButton.layout(backButton.getMeasuredWidth() + 8, 4, backButton.getMeasuredWidth() + 8 + kiosquesButton.getMeasuredWidth(), kiosquesButton.getMeasuredHeight() + 4);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		Paint backpaint = new Paint();
		MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_HEADER_BACK);
		if(back != null)
		{
			// bitmap
			Matrix m = new Matrix();
			BitmapShader backshader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Only the vertical axis is scaled, so the bitmap is stretched to the header height at
			// its native width; CLAMP then repeats its last column across any remaining width.
			m.setScale(1, (float)getHeight()/(float)back.height);
			backpaint.setFilterBitmap(true);
			backshader.setLocalMatrix(m);
			backpaint.setShader(backshader);
			canvas.drawRect(0, 0, getWidth(), getHeight(), backpaint);
			back.lock = false;
		}

		MozzoBitmap title = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_NAVBAR);
		if(title != null)
		{
			Paint paint = new Paint();
			paint.setFilterBitmap(true);

			// The product is computed in int before conversion, so a 95 px header gives 66, not
			// 66.5. Width keeps the bitmap's aspect ratio, so a 200x50 logo at height 66 becomes
			// 264 wide.
			float mozzoheight = getHeight() * 70 / 100;
			float mozzowidth = title.width * mozzoheight / title.height;
			// The logo is right-aligned 8 px from the edge; if that would overlap the kiosk
			// button, it is recentred on the point at 75% of the width instead.
			RectF dstTitleRect = new RectF(getWidth() - mozzowidth -8,0,getWidth() -8,mozzoheight);
			if (dstTitleRect.left < kiosquesButton.getRight() ) {
				dstTitleRect.left = getWidth() * 0.75f -0.5f * mozzowidth;
				dstTitleRect.right = getWidth() * 0.75f +0.5f * mozzowidth;
			}
			
			Matrix m = new Matrix();
			// The same matrix maps the bitmap into dstTitleRect in both branches below, so the
			// hardware and software paths place the logo identically.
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
			
           
			if( kiosqueName != null && kiosqueName.length() > 0) {
				Paint textPaint = new Paint();
				// Text is half the logo height, and the baseline at 0.75 of the logo height puts
				// it roughly centred in the logo's band.
				textPaint.setTextSize(0.5f * mozzoheight);
				textPaint.setColor(Color.WHITE);
				textPaint.setAntiAlias(true);
				float textWidth = textPaint.measureText(kiosqueName.toString());
				int xPos=(int) ((getWidth()-textWidth)*0.5f);
				// when the centered name would overlap the button or the logo, center it between them instead
				if ( ( ( getWidth() - textWidth )*0.5f < kiosquesButton.getRight() ) || ( ( getWidth() + textWidth )*0.5f > dstTitleRect.left ) ) {
					// A name wider than the gap between button and logo is squeezed horizontally:
					// a 250 px name in a 200 px gap gets scale 0.8 and is re-measured at the new
					// width before centring.
					if (textWidth > dstTitleRect.left-kiosquesButton.getRight()) {
						textPaint.setTextScaleX( (dstTitleRect.left-kiosquesButton.getRight()) / textWidth );
						textWidth = textPaint.measureText(kiosqueName.toString());
					}
					xPos =  (int) ((kiosquesButton.getRight() +dstTitleRect.left -textWidth)*0.5f);
				}
				Rect bounds = new Rect();
				textPaint.getTextBounds(kiosqueName, 0, kiosqueName.length(), bounds);
				canvas.drawText(kiosqueName.toString(), xPos, 0.25f * mozzoheight + 0.5f * mozzoheight, textPaint);
			}
		}
	}
}
