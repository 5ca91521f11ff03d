package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.views.MozzoFlipAnimation;

import java.io.IOException;

/**
 * A view that displays the diaporama in fullscreen.
 * <p>This view is used by MozzoFullscreenDiapo.  The displayed diaporaman
 *    is the IAC component passed as argument to the constructor.</p>
 */
public class MozzoFullscreenDiapoView extends View 
                                      implements MozzoGestureListener,
                                                 Animation.AnimationListener {
   /** The number of the currently displayed picture.
    *  <p>This number starts at 0 for the first picture of the diaporama.</p> */
   private int currentPicture;
   /** The number of the picture shown when flipping.
    *  <p>This number starts at 0 for the first picture of the diaporama.</p> */
   private int flipPicture;
   /** A factor (in the range <tt>[-1 ; 1]</tt>) that represents the position of the two pictures when flipping. */
   public float flipFactor;
   /** A boolean telling whether we are flipping or not. */
   public volatile boolean flipping;
   /** Tells whether we must force the flip animation. */
   private boolean forceFlip = false;
   /** Tells whether we are scrolling. */
   private boolean scrolling = false;
   /** Tells whether we are animating. */
   private volatile boolean animating = false;
   /** The diaporama to display. */
   private MozzoIAC_Diapo component;
   /** A gesture filter that obtains swipe notifications. */
   public MozzoGestureFilter gestureFilter;
   
   /**
    * Constructs a new fullscreen diaporama viewer.
    * @param context  The current Android context.
    * @param comp     The diaporama to display.
    */
   public MozzoFullscreenDiapoView(Context context, MozzoIAC_Diapo comp) {
      // The gesture filter needs an Activity, so the context must be one or the cast fails.
      super(context);
      gestureFilter = new MozzoGestureFilter((Activity)context, this);
      component = comp;
      currentPicture = 0;
      flipFactor = 0;
      flipping = false;
   }
   
   /**
    * Draws the view.
    */
   @Override
   public void onDraw(Canvas canvas) {
      // The current picture is drawn shifted by flipFactor view widths. While flipping, the
      // neighbour is drawn one width further on the opposite side, so both slide together.
      try {
         int heightUsed = 0;
         // Reserves 32 px at the bottom for the credit line. credits and pictures are indexed
         // alike, so both lists must have the same size.
         if (!component.credits.get(currentPicture).equals("")) heightUsed = 32;
         // Find the picture to display (takes the dimensions into account)
         Matrix m = new Matrix();
         MozzoBitmap zbmp = MozzoBitmapManager.instance.getFromZip(component.pictures.get(currentPicture));
         Paint p = new Paint();
         p.setFilterBitmap(true);
         RectF r1, r2;
         if (zbmp!=null) {
            r1 = new RectF(0, 0, zbmp.bmp.getWidth(), zbmp.bmp.getHeight());
            int w = getWidth();
            // Fit to the view width, keeping the recorded aspect ratio: an 800x600 picture in a
            // 480-wide view gives h = 360. If that is taller than the room left, fit the height
            // instead. r1 uses the decoded bitmap size, so it is stretched to r2 either way.
            int h = w*zbmp.height/zbmp.width;
            if (h>getHeight()-heightUsed) {
               h = getHeight()-heightUsed;
               w = h*zbmp.width/zbmp.height;
               // Shift binds looser than minus, so this is (getWidth()-w)/2, which centres the
               // picture horizontally.
               r2 = new RectF(getWidth()-w>>1, 0, getWidth()+w>>1, getHeight()-heightUsed);
            }
            else r2 = new RectF(0, (getHeight()-h>>1)-heightUsed, getWidth(), 
                                (getHeight()+h>>1)-heightUsed);
            // A flipFactor of -0.5 on a 480 px view moves the picture 240 px left.
            r2.left+=flipFactor*getWidth();
            r2.right+=flipFactor*getWidth();
            m.setRectToRect(r1, r2, ScaleToFit.FILL);
            canvas.drawBitmap(zbmp.bmp, m, p);
            zbmp.lock = false;
         }
         if (flipping) {
            if (!component.credits.get(flipPicture).equals("")) heightUsed = 32;
            else heightUsed = 0;
            MozzoBitmap bmp = MozzoBitmapManager.instance.getFromZip(component.pictures.get(flipPicture));
            if (bmp!=null) {
               r1 = new RectF(0, 0, bmp.bmp.getWidth(), bmp.bmp.getHeight());
               int w = getWidth();
               int h = w*bmp.height/bmp.width;
               if (h>getHeight()-heightUsed) {
                  h = getHeight()-heightUsed;
                  w = h*bmp.width/bmp.height;
                  r2 = new RectF(getWidth()-w>>1, 0, getWidth()+w>>1, getHeight()-heightUsed);
               }
               else r2 = new RectF(0, (getHeight()-h>>1)-heightUsed, getWidth(), (getHeight()+h>>1)-heightUsed);
               m = new Matrix();
               // The neighbour sits one width away, opposite the sign of flipFactor. With -0.3 and
               // width 480, the current picture is at -144 and the next one at +336.
               r2.left+=flipFactor*getWidth()+(flipFactor>0?-1:1)*getWidth();
               r2.right+=flipFactor*getWidth()+(flipFactor>0?-1:1)*getWidth();
               m.setRectToRect(r1, r2, ScaleToFit.FILL);
               canvas.drawBitmap(bmp.bmp, m, p);
               bmp.lock = false;
            }
         }
         else {
            // Display the credits text if there is any
            if (!component.credits.get(currentPicture).equals("")) {
               Paint ftext = new Paint();
               ftext.setColor(Color.WHITE);
               ftext.setTextSize(16);
               // Right-aligns the credit in 16 px text, 8 px above the bottom. x is clamped to 0,
               // so a credit wider than the view starts at the left edge.
               float x = (float)getWidth() - ftext.measureText(component.credits.get(currentPicture));
               if (x>getWidth()) {
                  ftext.setTextScaleX(getWidth()/x);
                  x = (float)getWidth()-ftext.measureText(component.credits.get(currentPicture));
               }
               if (x<0) x = 0;
               canvas.drawText(component.credits.get(currentPicture), x, getHeight()-8, ftext);
            }
         }
         // Display a pageControl with a "dot diagram" indicating the number of the currently
         // displayed picture
         if (component.pageControl) {
            // Dots are 8 px wide with 8 px gaps, so each step is 16 px, and they sit at three
            // quarters of the height. For 3 pictures on 480 px the centres are 224, 240 and 256.
            int centerX = getWidth()>>1;
            int centerY = (int)((float)getHeight()*0.75);
            int startX = centerX-(((component.pictures.size()<<1)-1)*8>>1)+4;
            Paint pgc = new Paint();
            pgc.setAntiAlias(true);
            pgc.setStyle(Paint.Style.FILL);
            for (int i=0; i<component.pictures.size(); i++) {
               if (currentPicture==i) pgc.setColor(0xFFAAAAAA);
               else pgc.setColor(0xFF666666);
               canvas.drawCircle(startX, centerY, 4, pgc);
               startX+=8+8;
            }
         }
      } catch (IOException e) {
         // If a picture cannot be read, the error is logged and the frame stays partly drawn.
         Log.e("MOZZO", "IOException caught while drawing fullscreen diaporama", e);
      }
   }

   @Override
   public void onSingleTap(float x, float y) {
   }

   @Override
   public void onDoubleTap(float x, float y) {
      ((Activity)getContext()).finish();
   }

   @Override
   public void onTouchDown(float x, float y) {
   }

   @Override
   public void onTouchUp() {
      Log.i("MOZZO", "onTouchUp");
      // Does nothing while animating or when nothing needs settling. A drag under 0.2 of the width
      // clears flipping unless a swipe forced it, so onAnimationEnd keeps the current picture.
      if (!animating && (scrolling || flipFactor!=0)) {
         Log.i("MOZZO", "onTouchUp anim");
         if (Math.abs(flipFactor)<0.2 && !forceFlip) flipping = false;
         Log.i("MOZZO", "anim start factor "+Float.toString(flipFactor)+" ("+Boolean.toString(flipping)+")");
         forceFlip = false;
         MozzoFlipAnimation anim = new MozzoFlipAnimation(flipFactor<0?-1:1, flipFactor, this);
         anim.setAnimationListener(this);
         // Only the remaining share of 500 ms is used. A factor of 0.4 gives 300 ms.
         anim.setDuration((int)(500*(1-Math.abs(flipFactor))));
         startAnimation(anim);
      }
   }
   
   @Override
   public void onScroll(float distanceX, float distanceY, float startX, float startY) {
      // Ignored while animating. The drag moves flipFactor by its share of the width, clamped to
      // [-1, 1]. A negative factor shows the next picture and a positive one the previous.
      if (!animating) {
         Log.i("MOZZO", "onscroll");
         scrolling = true;
         flipping = true;
         flipFactor-=distanceX/(float)getWidth();
         if (flipFactor>1) flipFactor = 1;
         else if (flipFactor<-1) flipFactor = -1;
         if (flipFactor<0) flipPicture = currentPicture+1;
         else flipPicture = currentPicture-1;
         Log.i("MOZZO", "scroll to "+Integer.toString(flipPicture));
         // Past the first or last picture there is no neighbour, so the drag is dropped and all
         // flip state resets.
         if (flipPicture>=0 && flipPicture<component.pictures.size()) postInvalidate();
         else {
            flipping = false;
            flipFactor = 0;
            scrolling = false;
            Log.i("MOZZO", "not scrolling");
         }
      }
   }
   
   @Override
   public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
      Log.i("MOZZO", "onswipe");
      // A swipe during a flip animation is ignored, as drags are, so the flip keeps its target.
      if (animating) return;
      // A fling that ends a drag forces the flip even under the 0.2 threshold.
      if (scrolling) {
         Log.i("MOZZO", "onswipe with scrolling");
         forceFlip = true;
         flipping = true;
         onTouchUp();
      }
      else {
         // Direction 3 is a left swipe
         if (direction==3) {
            Log.i("MOZZO", "onswipe left");
            // A swipe without a drag starts from a small offset. Its sign picks the neighbour, and
            // onTouchUp then sees a nonzero factor.
            flipFactor = -0.05f;
            forceFlip = true;
            flipping = true;
         }
         // Direction 4 is a right swipe
         else if (direction==4) {
            Log.i("MOZZO", "onswipe right");
            flipFactor = 0.05f;
            forceFlip = true;
            flipping = true;
         }
         if (flipFactor<0) flipPicture = currentPicture+1;
         else flipPicture = currentPicture-1;
         // There is no neighbour in that direction, so the swipe is cancelled and nothing
         // animates.
         if (flipPicture<0 || flipPicture>=component.pictures.size()) {
            flipping = false;
            forceFlip = false;
            flipFactor = 0;
         }
         if (forceFlip) onTouchUp();
      }
   }
   
   @Override
   public void onScale(float x, float y, float factor) {
   }
   
   /**
    * The flip is committed only if it was not cancelled: the picture being left is unloaded and
    * the neighbour becomes current. Flags reset either way, so the next gesture starts at rest.
    */
   @Override
   public void onAnimationEnd(Animation animation) {
      animating = false;
      if (flipping) {
         MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
         if (bmp!=null) MozzoBitmapManager.instance.unload(bmp);
         currentPicture = flipPicture;
      }
      scrolling = false;
      flipping = false;
      flipFactor = 0;
   }

   @Override
   public void onAnimationRepeat(Animation animation) {
   }

   @Override
   public void onAnimationStart(Animation animation) {
      animating = true;
   }
   
   /**
    * Sets a new flip factor (for the flip animation).
    * @param v  The new flip factor.
    */
   public void setFlipFactor(float v) {
      // Only applies while animating, so a call arriving after onAnimationEnd cannot move the
      // picture off rest.
      if (animating) {
         flipFactor = v;
         postInvalidate();
      }
   }
   
   /**
    * Unloads the animation and the pictures.
    */
   public void unload() {
      // Cancels any flip animation, then unloads the current picture and the last flip neighbour,
      // if it is in range.
      if (getAnimation()!=null) {
         getAnimation().cancel();
         setAnimation(null);
      }
      MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
      if (bmp!=null) MozzoBitmapManager.instance.unload(bmp);
      if (flipPicture>=0 && flipPicture<component.pictures.size()) {
         bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(flipPicture));
         if (bmp!=null) MozzoBitmapManager.instance.unload(bmp);
      }
      destroyDrawingCache();
   }
   
}
