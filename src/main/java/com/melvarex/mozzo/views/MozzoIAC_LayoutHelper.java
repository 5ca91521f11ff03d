/*
 * Builds a component's mask bitmap from the page's HD tiles and places a component's view on the
 * magazine view. generateMask draws every tile that overlaps the component's zone into a new
 * bitmap of the zone's mask size and hands that bitmap to the bitmap manager, linked to the view.
 * For hardware-accelerated web views, the tiles are composited over the zipped mask image with
 * Porter-Duff modes; other views use the zone's clipping. layout turns the zone's page coordinates
 * into screen pixels from the magazine view's ratios and shifts. It then enlarges the box for the
 * Bump effect or takes the rotated bounds for the Rotate effect.
 */
package com.melvarex.mozzo.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

public class MozzoIAC_LayoutHelper {
	static public void generateMask(MozzoPage page, MozzoMagView magview, MozzoIAComponent component, MozzoIACView component_view, boolean invert) throws IOException {
		MozzoBitmap masking = component_view.getMasking();
		// Nothing is generated when the view already holds a masking or the component has no zone.
		if(masking==null && component!=null && component.zone!=null) {
			try {
				// Asks the manager to free width * height * 4 bytes, since ARGB_8888 uses 4 bytes
				// per pixel. A 100x50 mask asks for 20000 bytes. Any failure here quietly abandons
				// the mask.
				MozzoBitmapManager.instance.freeUpSomeBmpSync(component.zone.maskWidth*component.zone.maskHeight<<2);
			}
			catch(Exception e) {
				return;
			}
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			Bitmap mask;
			try {
				mask = Bitmap.createBitmap(component.zone.maskWidth,component.zone.maskHeight,Bitmap.Config.ARGB_8888);
			} catch(OutOfMemoryError e) {
				System.out.println(e);
				return;
			}
			MozzoBitmapManager.instance.linkToComponent(mask, component_view);
			Canvas canv = new Canvas(mask);

			paint = new Paint();
			
			// Hardware-accelerated WebView components draw the zipped mask first and then
			// composite the tiles onto it. SRC_IN keeps tile pixels where the mask is opaque;
			// SRC_OUT, used when inverting, keeps them where it is transparent.
			if(WebView.class.isInstance(component_view) && MozzoHardwareAcc.isHardwareAccelerated((View)component_view)) { 
				MozzoBitmap masked = MozzoBitmapManager.instance.getFromZip(component.zone.maskName);
				if(masked!=null) {
					canv.drawBitmap(masked.bmp, 0,0, null);
					// The lock is cleared before the bitmap is given back to the manager.
					masked.lock=false;
					MozzoBitmapManager.instance.unload(masked);
				}
				if(invert) {
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
				}
				else {
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				}
			}

			int x = 0;
			int y = 0;
			// Tiles are 256x256 and the list runs column by column: y counts rows and wraps to the
			// next x after hd_rows. With hd_rows = 3, the fourth tile is at x = 1, y = 0.
			int tw = 256;
			int th = 256;

			//Finds all the tiles intersecting our component
			Iterator<MozzoTile> i = page.hd_tiles.iterator();
			while (i.hasNext()) {
				MozzoTile t = i.next();

				float xf = (x)*tw;
				float yf = (y)*th;

				// Rectangle overlap test in page pixels. A zone at x 300 with width 100 misses
				// column 0, because 300 < 256 is false, but hits column 1, because 300 < 512 and
				// 400 >= 256.
				if(component.zone.xInPage<xf+tw && component.zone.xInPage+component.zone.maskWidth>=xf &&
						component.zone.yInPage<yf+th && component.zone.yInPage+component.zone.maskHeight>=yf){
					try {
						// Tiles not yet loaded are read from the mz data at hd_offset plus the
						// tile offset; t.bmp is used right after this call.
						if (t.bmp==null) {
							MozzoBitmapManager.instance.getFromMz(page.hd_offset + t.offset, t.size, t, null, false);
						}

						paint.setFilterBitmap(true);

						//setClipping may be as expensive as other instructions using hw acc, so no need for clipping if using hw acc.
						if(!(WebView.class.isInstance(component_view) && MozzoHardwareAcc.isHardwareAccelerated((View)component_view))) {
							component.zone.setClipping(canv, 1, 1, false,0, invert, 0, 0);
						}
						// The tile is drawn at its page position minus the zone origin, so the
						// zone's top-left corner lands at (0,0) in the mask. Tile column 1 with
						// xInPage 300 is drawn at x = -44.
						canv.drawBitmap(t.bmp.bmp, -component.zone.xInPage+x*tw, -component.zone.yInPage+y*th, paint);
						t.bmp.lock=false;
					} catch (IOException e) {
						Log.e("MOZZO", "IOException caught while generating mask", e);
						// The error is logged and rethrown to the caller.
						throw e;
					} 
				}

				y++;
				if(y>=page.hd_rows) {y=0;x++;}
			} //while
		} //if
	}
	
	static public void layout(MozzoMagView magview, MozzoIACView component_view, View view, float bumpFactor) {
		MozzoIAComponent component = component_view.getComponent();
		MozzoPage page = component_view.getPage();
		if(component.zone != null) {
			// The magazine is centred, offset by shiftX, and the zone x is scaled. With width
			// 1000, magWidth 800, shiftX 0, ratio 0.5 and xInPage 200, the left edge is 100 + 100
			// = 200.
			int l = (int)((((magview.getWidth() - magview.magWidth)>>1)+magview.shiftX)+ magview.m_wRatioForPicto*component.zone.xInPage);
			int t = (int)((((magview.getHeight() - magview.magHeight)>>1)+magview.shiftY)+ magview.m_hRatioForPicto*component.zone.yInPage);
			int r = l + (int)(component.zone.maskWidth*magview.m_wRatioForPicto);
			int b = t + (int)(component.zone.maskHeight*magview.m_hRatioForPicto);
			if(magview.landscape) {
				MozzoPage rightPage;
				int pnum = magview.currentPage;
				// In landscape two pages are shown side by side. An even currentPage is itself the
				// right page; for an odd one the right page is pnum + 1. Components on the right
				// page move right by half the magazine width.
				if ((magview.currentPage&1)==0) {
					rightPage = magview.mzFile.getPage(pnum);
				}
				else {
					rightPage = magview.mzFile.getPage(pnum+1);
				}

				if(rightPage==page) {
					l+=magview.magWidth>>1;
					r+=magview.magWidth>>1;
				}
			}
			
			float w = component.zone.maskWidth*magview.m_wRatioForPicto;
			float h = component.zone.maskHeight*magview.m_hRatioForPicto;
			// Bump grows the box on each side by bumpFactor times its size. With w = 100 and
			// bumpFactor 0.06, 6 px are added left and right, giving 112 px. A bumpFactor of -1
			// turns both effect branches off.
			if(bumpFactor!=-1 && component.effect!=null && component.effect.equals("Bump")) {
				float bw = bumpFactor*w;
				float bh = bumpFactor*h;
				view.layout(l - (int)bw, t - (int)bh, (int)bw + l + (int)w, (int)bh + t + (int)h);
			}
			else if(bumpFactor!=-1 && component.effect!=null && component.effect.equals("Rotate")) {
				Matrix m = new Matrix();
				// bumpFactor 0..1 maps to -45..45 degrees about the zone centre. The view covers
				// the bounding box of the rotated rectangle, which can start before l and t.
				float angle=(bumpFactor-0.5f)*90;
				m.preTranslate(w*0.5f,h*0.5f);
				m.preRotate(angle);
				m.preTranslate(-w*0.5f,-h*0.5f);
				Path path = new Path();
				path.moveTo(0, 0);
				path.lineTo(w,0);
				path.lineTo(w,h);
				path.lineTo(0,h);
				path.transform(m);

				RectF bounds = new RectF();
				path.computeBounds(bounds, true);
				// The right edge works out to l + bounds.right, and the bottom to t + bounds.bottom.
				view.layout((int)bounds.left+l,(int)bounds.top+t, (int)w+l+(int)(bounds.right-w), (int)h+t+(int)(bounds.bottom-h));

				//Also layout the backgroundView
				if(view.isShown()) {
					if(MozzoMaskView.class.isInstance(view)) {
						MozzoMaskView maskView = (MozzoMaskView)view;
						if(maskView.backgroundView!=null) {
							maskView.backgroundView.setAdjustViewBounds(true);
							// The mask view's background stays unrotated over the zone box, and
							// the mask view is brought in front of it.
							maskView.backgroundView.layout(l, t, (int)w+l, (int)h+t);
							view.bringToFront();
						}
					}
				}
			}
			else {
				// With no effect, the view exactly covers the scaled zone.
				view.layout(l,t, r, b);
			}
		}
	}
}
