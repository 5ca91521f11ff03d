/*
 * Shows a page zone at full HD-tile resolution in a centred popup over the magazine view, with a
 * soft shadow border, a close button and drag-to-pan. layout() sizes the view to the zone, capped
 * at 95% of the magazine view less the border, and centres it. onDraw() paints the border, then
 * the 256-pixel tiles overlapping the zone offset by shiftX/shiftY, then the close icon.
 * onScroll() moves those shifts and clipShifts() keeps them inside the zone, while onSingleTap()
 * closes the popup on a tap outside it or on the close corner. The border width, off, is
 * recomputed from the current size in each of these methods.
 */
package com.melvarex.mozzo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoHDLoadedListener;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

public class MozzoZoomPopupView extends View implements MozzoIACView, MozzoHDLoadedListener
{
	/**
	 * Largest popup size as a percentage of the magazine view's width and height.
	 */
	private static final float MAX_WIDTH = 95;
	private static final float MAX_HEIGHT = 95;
	/**
	 * Border width as a fraction of the view's shorter side; the close button is a square twice
	 * this wide.
	 */
	private static final float RATIO_FOR_CLOSE_BUTTON = .075f;

	/**
	 * Reused by every draw step, which is why the tile step clears the shader the gradients left
	 * on it.
	 */
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();

	/**
	 * Pan offset of the zone inside the popup in pixels, kept between minus the zone's overflow
	 * and 0 by clipShifts().
	 */
	private int shiftX;
	private int shiftY;
	
	public MozzoIAC_Popup component;
	public MozzoPage page;
	public MozzoMagView magView;

	public MozzoZoomPopupView(Context context) {
		super(context);
	}
	
	public MozzoZoomPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);        
	}
	
	public MozzoZoomPopupView(Context context, MozzoPage page, MozzoIAC_Popup component, MozzoMagView magView)
	{
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		   
		shiftX = 0;
		shiftY = 0;
	}

	@Override
	public void unload()
	{
		this.destroyDrawingCache();
	}
	
	@Override
	public void layout()
	{
	    // off comes from the current size, so on a view that has not been laid out yet it is 0.
	    int off = (int)((this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth()) * RATIO_FOR_CLOSE_BUTTON);    
	    
	    // Each side is the zone's size capped at 95% of the magazine view less both borders: a
	    // 1000px wide view with off 30 caps at 950-60 = 890, so a 1200px zone becomes 890 wide.
	    int finalWidth = (int)(component.zone.maskWidth > ((float)magView.getWidth() * MAX_WIDTH) / 100 - (off << 1) ? (float)magView.getWidth() * MAX_WIDTH / 100 - (off << 1) : component.zone.maskWidth);
	    int finalHeight = (int)(component.zone.maskHeight > ((float)magView.getHeight() * MAX_HEIGHT) / 100 - (off << 1) ? (float)magView.getHeight() * MAX_HEIGHT / 100 - (off << 1) : component.zone.maskHeight);
		
		// Centres the popup with the border included: with the numbers above left =
		// (1000-890-60)>>1 = 25 and right = 25+890+60 = 975.
		this.layout((magView.getWidth()-finalWidth-(off<<1))>>1, (magView.getHeight()-finalHeight-(off<<1))>>1, ((magView.getWidth()-finalWidth-(off<<1))>>1) + finalWidth+(off<<1), ((magView.getHeight()-finalHeight-(off<<1))>>1) + finalHeight+(off<<1));
		// The new size can change the pannable range, so the current shifts are clamped again.
		clipShifts();
	}
	
	@Override
	public MozzoIAComponent getComponent()
	{ return component; }

	@Override
	public MozzoPage getPage()
	{ return page; }

	@Override
	public void setEffectInterpolation(float factor)
	{}

	@Override
	public boolean acceptScroll()
	{ return true; }
	
	@Override
	public boolean acceptDoubleTap()
	{ return true;}

	@Override
	public boolean acceptScale()
	{ return true;}

	@Override
	public boolean acceptSwipe()
	{ return true;}

	/**
	 * Gradients are rebuilt on every draw because they depend on the current size.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas)
	{
	    int off = (int) ((this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth()) * RATIO_FOR_CLOSE_BUTTON);
	    int half = off>>1;
		LinearGradient lg;
	            
	    // Edge shadows: each strip is off wide, transparent on its outer half and darkening to
	    // 0x44 black at the inner edge; CLAMP keeps the outer half transparent.
	    lg = new LinearGradient(half, 0, off, 0, 0x00000000, 0x44000000, Shader.TileMode.CLAMP);
        paint.setShader(lg);
        canvas.drawRect(0, off, off, this.getHeight() - off, paint);

	    lg = new LinearGradient(this.getWidth()-off, 0, this.getWidth()-half, 0, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        paint.setShader(lg);
        canvas.drawRect(this.getWidth() - off, off, this.getWidth(), this.getHeight() - off, paint);
		            
	    lg = new LinearGradient(0, half, 0, off, 0x00000000, 0x44000000, Shader.TileMode.CLAMP);
        paint.setShader(lg);
        canvas.drawRect(off, 0, this.getWidth() - off, off, paint);
		            
	    lg = new LinearGradient(0, this.getHeight() - off, 0, this.getHeight()-half, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        paint.setShader(lg);
        canvas.drawRect(off, this.getHeight() - off, this.getWidth() - off, this.getHeight(), paint);
		          
	    // Corner shadows: radial gradients of radius half centred on the inner corners, filling
	    // the squares left between the strips.
	    RadialGradient rg = new RadialGradient(off, off, half, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        paint.setShader(rg);
        canvas.drawRect(0, 0, off, off, paint);
	      
	    rg = new RadialGradient(this.getWidth()-off, off, half, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        paint.setShader(rg);
        canvas.drawRect(this.getWidth()-off, 0, this.getWidth(), off, paint);
		            
	    rg = new RadialGradient(off, this.getHeight()-off, half, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        paint.setShader(rg);
        canvas.drawRect(0, this.getHeight()-off, off, this.getHeight(), paint);            

	    rg = new RadialGradient(this.getWidth()-off, this.getHeight()-off, half, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        paint.setShader(rg);
        canvas.drawRect(this.getWidth()-off, this.getHeight()-off, this.getWidth(), this.getHeight(), paint);
    
	    int nClipSaveCount;
	    // Tiles are clipped to the inner area so panned tiles don't cover the border;
	    // restoreToCount() removes the clip before the close icon.
	    nClipSaveCount = canvas.save();
                
	    canvas.clipRect(off, off, this.getWidth()-off, this.getHeight()-off);
			  
	    // hd_tiles is walked column by column: down counts rows and wraps at hd_rows, then right
	    // moves to the next column, so the list order must match.
	    Iterator<MozzoTile> i = page.hd_tiles.iterator();
	    
	    int right = 0;
	    int down = 0; 
		
	    while(i.hasNext())
	    {
	      MozzoTile currentTile = i.next();
				
	  	  // Only tiles whose 256px square overlaps the zone are drawn; the comparisons are
	  	  // inclusive, so a tile that just touches the zone's edge is drawn too.
	  	  if((component.zone.xInPage <= (right+1)*256) && ((component.zone.xInPage + component.zone.maskWidth) >= (right*256)))
	  	  {
	  		  if((component.zone.yInPage <= (down+1)*256) && (component.zone.yInPage + component.zone.maskHeight >= down*256))
	  		  {
	  			  Rect src = new Rect(0, 0, 256, 256);
	  			  // Tile position in page pixels minus the zone's origin, plus border and pan:
	  			  // with xInPage 300, off 30 and shiftX -100, column 1 starts at 256-300+30-100 =
	  			  // -114 and is partly clipped.
	  			  Rect dst = new Rect(right*256 - component.zone.xInPage+off+shiftX, down*256 - component.zone.yInPage+off+shiftY, (right+1)*256 - component.zone.xInPage+off+shiftX, (down+1)*256 - component.zone.yInPage+off+shiftY);
	  			  try 
	  			  { 
	  				  // A tile without a bitmap is requested from MozzoBitmapManager at hd_offset
	  				  // plus the tile's own offset before it is drawn.
	  				  if(currentTile.bmp == null)
	  				  {
   					    MozzoBitmapManager.instance.getFromMz(page.hd_offset + currentTile.offset, currentTile.size, currentTile, null, false);
	  				  }
	  				  // Clears the gradient shader left on the shared paint; the tile's lock is
	  				  // released right after drawing.
	  				  paint.setShader(null);
	  				  paint.setFilterBitmap(true);
	  				  canvas.drawBitmap(currentTile.bmp.bmp, src, dst, paint);
	  				  currentTile.bmp.lock = false;
	  				  
	  			  }catch (IOException e) {
	  					Log.e("MOZZO", "IOException caught while drawing zoom popup", e);
	  			  } 
	  		  }
         }
	  		  
	  	   down++;
	  	   if(down >= page.hd_rows)
	  	   {
	  		  down = 0;
	  		  right++;
	  	   }
	    }
	    canvas.restoreToCount(nClipSaveCount);
     
	    // The close icon is scaled into the top-right square of side 2*off; accelerated canvases
	    // draw it through a bitmap shader, others with drawBitmap, and it is unlocked afterwards.
	    MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
	    if(bmp != null)
	    {
	      RectF dst = new RectF(this.getWidth() - (off<<1), 0, this.getWidth(), off<<1);
	      matrix.reset();
	      
	      RectF src = new RectF(0, 0, bmp.width, bmp.height);
	      matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
	      if (MozzoHardwareAcc.isHardwareAccelerated(this))
	      {
	    	  BitmapShader shader = new BitmapShader(bmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	    	  shader.setLocalMatrix(matrix);
	    	  paint.setShader(shader);
	    	  canvas.drawRect(dst, paint);
	      } else {
	    	  paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP_DEFAULT);
	    	  canvas.drawBitmap(bmp.bmp, matrix, paint);
	      }
	      bmp.lock = false;
	    }
	}
	
	@Override
	public void hdLoaded()
	{
		// Redraws when HD data is reported loaded.
		this.postInvalidate();
	}
	
	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{ return true;}

	@Override
	public boolean onDoubleTap(float x, float y)
	{ return true;}

	@Override
	public boolean onScroll(float x, float y, float startX, float startY)
	{
		// Subtracts the scroll distance from the pan, clamps it and queues a redraw.
		shiftX -= x;
		shiftY -= y;
		clipShifts();
		this.postInvalidate();
			
		return true;
	}
	
	/**
	 * Keeps the pan between 0 and minus the zone's overflow past the inner area: a 1200px zone in
	 * a 950px view with off 30 has an inner width of 890 and a range of -310 to 0. Positive shifts
	 * are cut to 0 first.
	 */
	private void clipShifts()
	{
		int off = (int)((this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth()) * RATIO_FOR_CLOSE_BUTTON);  

		if(this.shiftX > 0) 
			this.shiftX = 0;
		
		if(this.shiftY > 0)
			this.shiftY = 0;

		if(this.shiftX < -(component.zone.maskWidth - this.getWidth() + (off<<1)))
			this.shiftX = -(component.zone.maskWidth - this.getWidth() + (off<<1));

		if(this.shiftY < -(component.zone.maskHeight - this.getHeight() + (off<<1)))
			this.shiftY = -(component.zone.maskHeight - this.getHeight() + (off<<1));
	}

	@Override
	public boolean onSingleTap(float x, float y)
	{
		 int off = (int) ((this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth()) * RATIO_FOR_CLOSE_BUTTON);
		 
		 // Tap coordinates are compared with getLeft(), getRight(), getTop() and getBottom(), i.e.
		 // in the parent's coordinates; a tap outside the popup closes it.
		 if((x < this.getLeft()) || (x > this.getRight()) || (y < this.getTop()) || (y > this.getBottom()))
		    magView.closeActivated(this, false);
		 else
		 {
			// Inside, only the top-right square of side 2*off, where the close icon is drawn,
			// closes it; the tap is consumed either way.
			Rect r = new Rect(this.getLeft() + this.getWidth() - (off<<1), this.getTop(), this.getLeft() + this.getWidth(), this.getTop() + (off<<1));
			if(r.contains((int)x, (int)y))
			 magView.closeActivated(this, false);
		 }
		 
		 return true;
	}

	@Override
	public boolean onScale(float x, float y, float factor)
	{return true;}
	
	@Override
	public boolean acceptTouchUp(){ return false;}
	
	@Override
	public boolean acceptTouchDown(){ return false; }

	@Override
	public boolean onTouchUp(){ return false; }
	
	@Override
	public boolean onTouchDown(float x, float y){return false; }

	/**
	 * The popup has no mask: getMasking() always returns null and setMasking() ignores its
	 * argument.
	 */
	@Override
	public MozzoBitmap getMasking() {
		return null;
	}
	
	@Override
	public void setMasking(MozzoBitmap mBmp) {
		
	}
	
	/**
	 * Clears the drawing cache, shows the picto again, detaches itself, stops event routing to the
	 * activated component and relays out the magazine view.
	 */
	@Override
	public void reverseEffect()
	{
		unload();
		component.hidePicto = false;
		this.magView.removeView(this);
		this.magView.routeEventsToActivated = false;
		this.magView.requestLayout();
	}

}
