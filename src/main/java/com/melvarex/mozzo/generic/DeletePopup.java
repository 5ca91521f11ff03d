/*
 * Shows an overlay that asks the user to confirm deleting a downloaded issue, with a centred
 * rounded panel holding the prompt and OK and Cancel buttons. OK removes the issue's .mz file, its
 * _1.zip archive and its folder named after contentId, then asks the content store to drop the
 * issue from the library. Both buttons close the popup by posting to closeHandler, which calls
 * controller.closeDeletePopup. The outer onLayout sizes and centres the panel, and the panel's own
 * onLayout places the buttons along its bottom edge.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;

import java.io.File;

public class DeletePopup extends ViewGroup
{
	private MozzoIssue issue;
	private LibraryController controller;
	
	private MelvarexButton cancelButton;
	private MelvarexButton okButton;
	
	private ViewGroup panel;

	/**
	 * The message is handled on the creating thread's queue, so closeDeletePopup runs after the
	 * click callback has returned, not inside it.
	 */
	private Handler closeHandler = new Handler()
	{	
		public void handleMessage(Message inputMessage)
		{
			controller.closeDeletePopup();
		}
	};
	
	public DeletePopup(Context context, MozzoIssue issue, LibraryController controller)
	{
		super(context);
		this.issue=issue;
		this.controller=controller;
		
		panel = new ViewGroup(context){
			public void onDraw(Canvas canvas)
			{
				int w = this.getWidth();
				int h = this.getHeight();
			
				Paint shadowPaint = new Paint();
				shadowPaint.setColor(Color.BLACK);
				shadowPaint.setStyle(Paint.Style.FILL);
				shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
				// The shadow is blurred and drawn 8 px lower than the panel, which stops 8 px
				// above its bottom, so the shadow shows beneath it.
				canvas.drawRoundRect(new RectF(4, 8, w-4, h-8), 16, 16, shadowPaint);	
				
				
				Paint gradientPaint = new Paint();
				LinearGradient gradient = new LinearGradient(0, 0, 0, h-8, 
						GenericConsts.DOWNLOAD_PANEL_COLOR_1, 
						GenericConsts.DOWNLOAD_PANEL_COLOR_2, 
						Shader.TileMode.REPEAT);
				gradientPaint.setAntiAlias(true);
				gradientPaint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4, 0, w-4, h-8), 16, 16, gradientPaint);	

				Paint textPaint = new Paint();
				// Text is a quarter of the panel height.
				int textSize = getHeight() / 4;
				Rect bound = new Rect();
				textPaint.setTextSize(textSize);
				textPaint.setAntiAlias(true);
				textPaint.setColor(GenericConsts.DOWNLOAD_TEXT_COLOR);
				textPaint.getTextBounds(GenericConsts.DELETE_PANEL_TEXT, 0, GenericConsts.DELETE_PANEL_TEXT.length(), bound);
				// bound.top is negative, so the glyph top lands at 16 minus the descent, e.g. top
				// -30 and bottom 8 give baseline 38 and glyph top 8.
				canvas.drawText(GenericConsts.DELETE_PANEL_TEXT, (this.getWidth() - bound.width()) * 0.5f, 16 - bound.top - bound.bottom, textPaint);
			}
			
			protected void onLayout(boolean changed, int l, int t, int r,int b)
			{
				// The button height is a fifteenth of the controller's smaller side but at least
				// 24 px, e.g. 720 px gives 48; UNSPECIFIED lets each button pick its own size.
				int screenSpace = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
				int buttonHeight = screenSpace / 15;
				if (buttonHeight < 24)
				{
					buttonHeight = 24;
				}
				
				okButton.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.UNSPECIFIED)
				);
				cancelButton.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.UNSPECIFIED)
				);
				
				int shiftButton = getWidth() / 20;
				// OK goes bottom-left and Cancel bottom-right, each inset by a twentieth of the
				// panel width and 12 px above the bottom; b-t is the panel height.
				okButton.layout(shiftButton, b-t - okButton.getMeasuredHeight() - 12, shiftButton + okButton.getMeasuredWidth(), b-t -12);
				
				cancelButton.layout(getWidth() - shiftButton - cancelButton.getMeasuredWidth(), b-t - cancelButton.getMeasuredHeight() - 12, getWidth() - shiftButton, b-t -12);
			}
		};
		
		cancelButton = new MelvarexButton(context);
		cancelButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		cancelButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		cancelButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		cancelButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		cancelButton.shadow =GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		cancelButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		cancelButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		cancelButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
		cancelButton.setText(GenericConsts.CANCEL_TEXT);
		cancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View cancelButton)
			{
				closeHandler.sendEmptyMessage(0);
			}
		});
		
		okButton = new MelvarexButton(context);
		okButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		okButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		okButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		okButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		okButton.shadow =GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		okButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		okButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		okButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
		okButton.setText(GenericConsts.OK_TEXT);
		okButton.setOnClickListener(new OnClickListener(){
			public void onClick(View okButton)
			{
				// The results of delete are not checked, so a missing file does not stop the rest
				// of the removal.
				File mzFile = MozzoFileProxy.getFile(DeletePopup.this.issue.contentId+".mz");
				File zipFile = MozzoFileProxy.getFile(DeletePopup.this.issue.contentId+"_1.zip");
				mzFile.delete();
				zipFile.delete();
				// RemoteService has already unpacked the interactive zip into <contentId>/
				delete(MozzoFileProxy.getFile(DeletePopup.this.issue.contentId));
				// The library entry is removed only after the files are gone.
				DeletePopup.this.controller.contentStore.removeFromLibrary(DeletePopup.this.issue);
				closeHandler.sendEmptyMessage(0);
			}
		});
		
		// ViewGroup skips drawing by default; clearing the flag lets the panel's onDraw run.
		panel.setWillNotDraw(false);
		panel.addView(okButton);
		panel.addView(cancelButton);
		panel.setWillNotDraw(false);
		
		this.setWillNotDraw(false);
		
		this.addView(panel);
	}
		
	/**
	 * Depth-first: children go first because File.delete fails on a non-empty directory, and
	 * listFiles is null for a plain file or a missing path, which ends the recursion.
	 */
	private static void delete(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		file.delete();
	}

	public void onDraw(Canvas canvas)
	{
		// Dims everything under the panel with a full-size fill when enabled.
		if(GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD)
		{
			Paint layerPaint = new Paint();
			layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			layerPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), layerPaint);
		}
	}
	
	/**
	 * Layout is redone only when the bounds change. Text is a twenty-fifth of the smaller side,
	 * the panel width is the prompt width plus 30%, and its height is four text sizes but at least
	 * three button heights, e.g. 720x1280 gives 28.8 px text and 115.2 px, raised to 144 with 48
	 * px buttons.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(changed)
		{
			float w = (r - l > b - t) ? b - t : r - l;
			Paint textPaint = new Paint();
			float textSize = w / 25f;
			textPaint.setTextSize(textSize);
			
			w = textPaint.measureText(GenericConsts.DELETE_PANEL_TEXT, 0, GenericConsts.DELETE_PANEL_TEXT.length()) * 1.3f;
			
			float h = textSize * 4f;
			int screenSpace = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
			int buttonHeight = screenSpace / 15;
			if (buttonHeight < 24)
			{
				buttonHeight = 24;
			}
			if (h < buttonHeight * 3)
			{
				h = buttonHeight * 3;
			}
			
			panel.measure(MeasureSpec.makeMeasureSpec((int)w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)h, MeasureSpec.EXACTLY));
			
			// Halving the size difference on each side centres the panel.
			panel.layout(
					(r - l - panel.getMeasuredWidth()) >>1, (b-t - panel.getMeasuredHeight()) >>1,
					(r - l + panel.getMeasuredWidth()) >>1, (b-t + panel.getMeasuredHeight()) >>1
			);
		}
	}
}
