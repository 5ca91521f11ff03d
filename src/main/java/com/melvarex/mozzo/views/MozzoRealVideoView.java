/*
 * Plays a video inline over one zone of a page shown by MozzoMagView, reusing a single shared view
 * that getInstance rebinds to a page, component and magView. layout builds everything once per
 * activation. It adds a VideoView that keeps its frames off screen until shortly after playback
 * starts. For zones that are not rectangles, it also adds a SurfaceView kept on top that repaints
 * the page around the zone, from a generated mask bitmap or from the page image or its tiles. The
 * source is a local file, a direct http(s) link, or a stream URL fetched on a background thread.
 * unload clears the flags at once and removes the children on the UI thread, so callbacks that
 * arrive later see loaded false and do nothing.
 */
package com.melvarex.mozzo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MozzoRealVideoView extends RelativeLayout implements MozzoIACView {

	/**
	 * Shared view; getInstance creates a new one only while this is null.
	 */
	static public MozzoRealVideoView instance = null;
	
	public MozzoPage page;
	public MozzoIAC_Video component;
	public MozzoMagView magView;
	public VideoView video = null;
	public SurfaceView drawOver = null;
	private MediaController mediaController;
	/**
	 * True once layout has set the video source; cleared by getInstance and unload, and checked by
	 * the deferred prepared and stream callbacks.
	 */
	private boolean loaded;
	private File tmpFile = null;
    public MozzoBitmap masking = null;
    /**
     * Set in layout from MozzoHardwareAcc; chooses between the generated mask bitmap and the
     * software clip-and-redraw path in drawOver.
     */
    private boolean hardwareAcc = false;
    /**
     * Set on the UI thread after video.start(); until then the VideoView draws only into a
     * throwaway canvas.
     */
    public boolean ready = false;
    /**
     * Time ready was set; while positive, frames still go off screen, and after 500 ms it becomes
     * -1 so later frames reach the real canvas.
     */
    public long readyStart = 0;
	/**
	 * Guards layout so the children and source are built once per activation; only unload clears
	 * it.
	 */
	private boolean videoIsPlaying;
	

	private MozzoRealVideoView(Context context) {
		super(context);
	}

	/**
	 * Rebinding resets loaded, but layout reloads the source only if unload has since cleared
	 * videoIsPlaying.
	 */
	public static MozzoRealVideoView getInstance(Context context, MozzoPage page, MozzoIAC_Video component, MozzoMagView magView) {
		if (instance == null ) {
			instance = new MozzoRealVideoView(context);
		}
	
		instance.page = page;
		instance.component = component;
		instance.magView = magView;
		instance.loaded = false;
		
		return instance;
	}

	@Override
	public void setEffectInterpolation(float factor) {
		// nothing to do here
	}
	
	@Override
	public boolean acceptScroll() {
		return false;
	}

	@Override
	public boolean onScroll(float x, float y, float startX, float startY) {
		return false;
	}

	@Override
	public boolean acceptDoubleTap() {
		return !component.eventsDisabled;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		// close the inline video and play it fullscreen
		this.unload();
		// unload runs first so the inline playback is torn down before the fullscreen player is
		// opened.
		magView.closeActivated(this, false);
		this.component.toFullscreen(page, getContext(), magView.controller, null);
		return true;
	}

	@Override
	public boolean onSingleTap(float x, float y) {
		// toggle the control bar
		if (this.component.controlBar && this.mediaController != null) {
			if (!this.mediaController.isShowing())
				this.mediaController.show();
			else
				this.mediaController.hide();
		}
		// The tap is consumed only when events are enabled and the component is not permanent; the
		// control bar toggle above does not depend on this result.
		return (!this.component.eventsDisabled && !component.permanent);
	}

	@Override
	public boolean acceptScale() {
		// do not scale the picto 
		return false;
	}

	@Override
	public boolean onScale(float x, float y, float factor) {
		//do not zoom on the picto
		return false;
	}

	@Override
	public boolean acceptTouchDown() {
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
		// nothing to do
		return false;
	}

	@Override
	public void unload() {
		// Flags are cleared synchronously so any callback already queued sees loaded false; the
		// view removal below is posted to run on the UI thread.
		this.loaded = false;
		this.ready = false;
		this.readyStart = 0;
		this.videoIsPlaying = false;
		post(new Runnable() {
			@Override
			public void run() {
				if (video != null) {
					video.setVisibility(View.GONE);
					// Playback stops before the view is detached, and the field is nulled so the
					// next layout builds a fresh VideoView.
					video.stopPlayback();
					removeView(video);
					video = null;
				}
		
				if (drawOver != null) {
					removeView(drawOver);
					drawOver = null;
				}
				
				MozzoBitmap foreground = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
				if (foreground != null)
					MozzoBitmapManager.instance.unload(foreground);			
			}
		});
	}

	@Override
	public void layout() {
		// Without this guard, every layout pass would rebuild listeners and reset the source; the
		// first pass sets it and later passes skip all of this.
		if (! this.videoIsPlaying) {
			
			this.videoIsPlaying = true;
			MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
	
			this.hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
			// Rectangular zones need no mask; for other shapes under hardware acceleration the
			// mask is generated here, so drawOver can paint it on its first pass.
			if (this.hardwareAcc && !this.component.zone.maskType.equals("rectangle")) {
				try {
					MozzoIAC_LayoutHelper.generateMask(this.page, this.magView, this.component, this, true);
				}  catch (IOException e1) {
					Log.e("MOZZO", "IOException caught while generating mask for real video view");
				}
			}
			if (this.video == null) {
				this.video = new VideoView(getContext()) {
				
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						// everything is done at the magview level
						return true;
					}
				
					@Override
					protected void dispatchDraw(Canvas canvas) {
						if (ready) {
							// With readyStart at 1000 ms, frames up to 1500 go off screen while
							// postInvalidate keeps asking for more; the first frame past 1500 sets
							// -1 and is still off screen, and the next one is drawn for real.
							if (readyStart > 0) {
								if (System.currentTimeMillis() - readyStart > 500) {
									readyStart = -1;
								}
								Canvas t = new Canvas();
								super.dispatchDraw(t);
								postInvalidate();
							} else {
								super.dispatchDraw(canvas);	
							}
						} else {
							// A Canvas with no bitmap swallows super's drawing, so nothing from
							// the video shows before ready.
							Canvas t = new Canvas();
							super.dispatchDraw(t);
						}
					}
				};
				this.addView(this.video);
			}
		
			if (!this.component.zone.maskType.equals("rectangle") && this.drawOver == null) {
				this.drawOver = new SurfaceView(getContext()) {
					
				@Override
				public void draw(Canvas canvas) {
					int nSaveCount = canvas.save();

					// Software path: clip to the zone's shape, then redraw the page under the clip
					// so only the video area stays visible.
					if (!hardwareAcc) {
						// the clipping path drawing is only for screens with no hardware acceleration available
						component.zone.setClipping(canvas, 
											magView.m_wRatioForPicto, magView.m_hRatioForPicto,
											false, component.backColor, true, 0, 0);
						try {
							MozzoBitmap foreground = null;
							// In landscape half of magWidth is requested, so a width of 1280 asks
							// for a 640-wide page bitmap.
							int width = magView.landscape ? (magView.magWidth >> 1) : magView.magWidth;
							foreground = page.getBitmapForSize(width, magView.magHeight, !magView.zooming);

							if (foreground != null)	{
								//foreground picto is well sized *page rendering has a correct size
								float wPageRatio = (float) foreground.width / magView.mzFile.width;
								float hPageRatio = (float) foreground.height / magView.mzFile.height;

								final RectF srcPageRect = new RectF((int)(component.zone.xInPage * wPageRatio), 
																	(int)(component.zone.yInPage * hPageRatio), 
																	(int)((component.zone.xInPage + component.zone.maskWidth) * wPageRatio) , 
																	(int)((component.zone.yInPage + component.zone.maskHeight) * hPageRatio));
								
								final RectF dstPageRect = new RectF(0, 0, getWidth(), getHeight());

								Matrix matrix = new Matrix();
								// FILL stretches that part of the page bitmap over the whole view.
								matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
								canvas.drawBitmap(foreground.bmp, matrix, null);
								// The lock flag is cleared once the bitmap has been drawn.
								foreground.lock = false;
							} else {
								// use page tiles to build the layer ...
	
								//compute part of page hidden by the zone
								Iterator<MozzoTile> i = page.hd_tiles.iterator();
							
								int sx = 0;
								int sy = 0;
								MozzoTile currentTile = null;
								// Tiles are 256 by 256 page units and come from the iterator
								// column by column, with sy and sx tracking each tile's row and
								// column.
								final int hd_tileWidth = 256;
	
								final int hd_tileHeight = 256;
	
								final int hd_tileRight = hd_tileWidth - 1;
								final int hd_tileBottom = hd_tileHeight - 1;
								
								// Source rect for every tile bitmap; it is the same for all tiles,
								// only the destination changes.
								RectF srcPageRect = new RectF(0, 0, hd_tileRight, hd_tileBottom);
								
								while (i.hasNext()) {
									// for each tile
									currentTile = i.next();
									Matrix matrix = new Matrix();
									float tileX = sx * hd_tileWidth;
									float tileY = sy * hd_tileHeight;
	
									// detect if the tile is on a part of the page hidden by the zone	
									if (    component.zone.xInPage > tileX + hd_tileWidth || component.zone.xInPage + component.zone.maskWidth < tileX 
												|| component.zone.yInPage > tileY + hd_tileHeight || component.zone.yInPage + component.zone.maskHeight < tileY) {
										// tile out of the zone
									} else {
										// tile in the zone => it will be used in the foreground
										final RectF dstPageRect = new RectF(
												(-component.zone.xInPage + sx * hd_tileWidth) * magView.m_wRatioForPicto, 
												(-component.zone.yInPage + sy * hd_tileHeight) * magView.m_hRatioForPicto, 
												(-component.zone.xInPage + (sx + 1) * hd_tileWidth) * magView.m_wRatioForPicto, 
												(-component.zone.yInPage + (sy + 1) * hd_tileHeight) * magView.m_hRatioForPicto);

										matrix = new Matrix();
										matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
	
										try {
												// A tile bitmap is loaded on demand from the page's
												// HD data at hd_offset plus the tile's own offset.
												if (currentTile.bmp == null)
													MozzoBitmapManager.instance.getFromMz(page.hd_offset +currentTile.offset, currentTile.size, currentTile, null, false);
												canvas.drawBitmap(currentTile.bmp.bmp, matrix, null);
												currentTile.bmp.lock = false;
										} catch (IOException e) {
											Log.e("MOZZO", "IOException caught while drawing video view mask", e);
										}
									}
									// After the last row (hd_rows), move to the top of the next
									// column, matching the iterator's column-major order.
									sy++;
									if (sy >= page.hd_rows) {
										sy = 0;
										sx++;
									}
								}
							}
						} catch (IOException e) {
							Log.e("MOZZO", "IOException caught while drawing video view mask", e);
						}
					} else {
						if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
							// draw the generated mask
							if (masking == null) {
								try {
									MozzoIAC_LayoutHelper.generateMask(page, magView,  component,  MozzoRealVideoView.this, true);
								} catch (IOException e) {
									Log.e("MOZZO", "IOException caught while generating mask for real video view");
								}
							} else {
								// An existing mask is relocked before use and unlocked after
								// drawing below.
								MozzoRealVideoView.this.masking = MozzoBitmapManager.instance.lockBitmap(MozzoRealVideoView.this.masking);
							}
							if (MozzoRealVideoView.this.masking != null) {
								// The mask bitmap is stretched to fill the whole overlay, whatever
								// its own size.
								Rect srcRectMask = new Rect(0, 0, MozzoRealVideoView.this.masking.width, MozzoRealVideoView.this.masking.height);
								Rect dstRectMask = new Rect(0, 0, getWidth(), getHeight());
								canvas.drawBitmap(MozzoRealVideoView.this.masking.bmp, srcRectMask, dstRectMask, null);
								MozzoRealVideoView.this.masking.lock = false;
							}
							
						}
					}
					
					// Restores the clip set by setClipping so it does not leak into later drawing.
					canvas.restoreToCount(nSaveCount);
				}
				};
			
				// A SurfaceView skips draw by default; this lets the overriding draw above run.
				this.drawOver.setWillNotDraw(false);
				this.drawOver.setZOrderOnTop(true);//not perfect but a good workaround!!
				this.addView(this.drawOver);
			}
		
			if (this.video != null) {
				// Both children are laid out explicitly to fill this view.
				this.video.layout(0, 0, getWidth(), getHeight());
			}
		
			if (this.drawOver != null) {
				this.drawOver.layout(0, 0,  getWidth(), getHeight());
			}

			// to fix the black screen at the beginning of video
			((Activity) getContext()).getWindow().setFormat(PixelFormat.TRANSLUCENT);

			// A playback error closes the view through magView's queue; returning false lets
			// MediaPlayer go on to call its completion listener.
			video.setOnErrorListener( new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					magView.post(new Runnable() {
						
						@Override
						public void run() {
							magView.closeActivated(MozzoRealVideoView.this, false);
						}
					});
					
					return false;
				}
			});
			
			// The source is chosen only once per load; getInstance and unload reset loaded.
			if (!this.loaded) {
				this.loaded = true;
				
				if (this.hardwareAcc) {
					this.setAlpha(1); // to avoid to stay black after black video
				}
				
				this.video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(final MediaPlayer mp) {
						post(new Runnable() {
							public void run() {
								// Rechecked on the UI thread because unload may have run between
								// preparation and this post.
								if (video != null && loaded) {
									if (component.loop) {
										mp.setLooping(true);
									}
									video.setKeepScreenOn(true);
									mediaController = new MediaController(getContext());
									mediaController.setMediaPlayer(video);
									video.setMediaController(mediaController);
									mediaController.setEnabled(true);
									// The video surface goes back under the window while drawOver
									// stays on top, so the mask covers the video.
									video.setZOrderOnTop(false);
									
									if (component.controlBar) {
										mediaController.setAnchorView(video);
										mediaController.show();
									}
									video.start();
									video.requestFocus();

									//workaround to draw the masking not before the video is started
									MozzoRealVideoView.this.post(new Runnable() {
										public void run() {
											if (video != null) {
												ready = true;
												readyStart = System.currentTimeMillis();
												video.postInvalidate();
											}
										}
									});
								}
							}
						});
					}
				});
		
				// Kewego streams need their URL fetched first, off the UI thread. Protocol and JSON
				// failures show dialog 1017, I/O failures dialog 1016; each then closes the view.
				// The stream or the failure is posted back to magView, as the error listener does,
				// and is dropped if the view was unloaded meanwhile.
				if (component.plateforme.equals("Kewego")) {
					new Thread() {
						public void run() {
							int dialog;
							try {
								final Uri stream = Uri.parse(component.getKewegoStreamURL());
								magView.post(new Runnable() {
									public void run() {
										if (video != null && loaded)
											video.setVideoURI(stream);
									}
								});
								// This return skips the error post below; each catch sets dialog,
								// so it always has a value there.
								return;
							} catch (ClientProtocolException e1) {
								Log.e("MOZZO", "ClientProtocolException caught on setting kewego video url", e1);
								dialog = 1017;
							} catch (JSONException e1) {
								Log.e("MOZZO", "JSONException caught on setting kewego video url", e1);
								dialog = 1017;
							} catch (IOException e1) {
								Log.e("MOZZO", "IOException caught on setting kewego video url", e1);
								dialog = 1016;
							}
							final int error = dialog;
							magView.post(new Runnable() {
								public void run() {
									if (video != null && loaded) {
										((Activity) getContext()).showDialog(error);
										magView.closeActivated(MozzoRealVideoView.this, false);
									}
								}
							});
						}
					}.start();
			
				} else {
					if (!component.link.startsWith("http://") && !component.link.startsWith("https://")) {
						tmpFile = MozzoFileProxy.getFile(component.link, magView.mzFile.contentId);
						video.setVideoURI(Uri.fromFile(tmpFile));
					} else {
						video.setVideoURI(Uri.parse(component.link));
					}
				}
		
			}
		}
	}


	@Override
	public MozzoIAComponent getComponent() {
		return this.component;
	}

	@Override
	public MozzoPage getPage() {
		return this.page;
	}

	@Override
	public boolean acceptSwipe() {
		return false;
	}

	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean acceptTouchUp() {
		return false;
	}

	@Override
	public boolean onTouchUp() {
		return false;
	}

	@Override
	public MozzoBitmap getMasking() {
		return this.masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
		this.masking = mBmp;
	}

	@Override
	public void reverseEffect() {
		// Undo: stop the video, show the picto again, detach from magView, stop routing events
		// here, and relayout.
		this.unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}

}
