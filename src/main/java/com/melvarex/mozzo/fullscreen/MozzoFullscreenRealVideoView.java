package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.data.MozzoMzFile;

import java.io.File;

/**
 * A view that displays a video in fullscreen.
 * <p>This view is used by MozzoFullscreenRealVideo.  The displayed video
 *    is the IAC component passed as argument to the constructor.</p>
 */
public class MozzoFullscreenRealVideoView extends SurfaceView 
                                          implements MozzoGestureListener, 
                                                     OnVideoSizeChangedListener, 
                                                     SurfaceHolder.Callback, 
                                                     OnPreparedListener, 
                                                     MediaPlayerControl, 
                                                     OnBufferingUpdateListener,
                                                     OnErrorListener {
   /** The video to display. */
   private MozzoIAC_Video component;
   /** The player that reads the video. */
   private MediaPlayer player;
   /** The media controller displayed to control the video playback. */
   private MediaController controller;
   /** A gesture filter that obtains swipe notifications. */
   public MozzoGestureFilter gestureFilter;
   /** The mzfile from which the video to display is loaded (can be a ".mz" one, or the current one). */
   private MozzoMzFile mzFile;
   private int bufferPercent = 0;
   private boolean loaded;
   /** The temporary file that contains the video (if it is proxyfied in a .mz file) */
   private File tmpFile = null;
   /** The Kewego stream's address, fetched before the video loads; null when it can't be had. */
   private String kewegoStream;
   
   
   /**
    * Constructs a new fullscreen video viewer.
    * @param context  The current Android context.
    * @param comp     The video to display.
    * @param mzfile   The mzfile from which the video is loaded.
    */
   public MozzoFullscreenRealVideoView(Context context, MozzoIAC_Video comp, MozzoMzFile mzfile) {
      // The context must be an Activity. Loading waits for surfaceCreated, because the player uses
      // this holder as its display.
      super(context);
      gestureFilter = new MozzoGestureFilter((Activity)context, this);
      mzFile = mzfile;
      component = comp;
      loaded = false;
      getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      getHolder().addCallback(this);
   }

   @Override
   public void onSingleTap(float x, float y) {
      // The controller is null until the player is prepared. show(0) keeps the controls up until
      // the next tap.
      if (controller!=null) {
         if (controller.isShowing()) controller.hide();
         else controller.show(0);
      }
   }

   @Override
   public void onDoubleTap(float x, float y) {
   }

   @Override
   public void onTouchDown(float x, float y) {
   }

   @Override
   public void onTouchUp() {
   }
   
   @Override
   public void onMeasure(int wSpecs, int hSpecs){
      Log.i("MOZZO", "onMeasure");
      // Until a player exists, default measuring applies. A 640x360 video in 480x800 gives height
      // 800 and width 1422, which is too wide, so the result is 480x270. The holder gets the same
      // size.
      if(player != null) {
         int measuredWidth = MeasureSpec.getSize(wSpecs);
         int measuredHeight = MeasureSpec.getSize(hSpecs);
         int vidWidth = player.getVideoWidth();
         int vidHeight = player.getVideoHeight();
         int width, height;
         // Fit the video height first, then shrink to the available width if needed
         height = measuredHeight;
         width = (int)(((float)height * (float)vidWidth) / (float)vidHeight);
         if(width > measuredWidth){
            width = measuredWidth;
            height = (int)(((float)width * (float)vidHeight) / (float)vidWidth);
         }
         getHolder().setFixedSize(width, height);
         super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      } 
      else super.onMeasure(wSpecs, hSpecs);
   }

   @Override
   public void onScroll(float distanceX, float distanceY, float startX, float startY) {
   }

   @Override
   public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
   }

   @Override
   public void onScale(float x, float y, float factor) {
   }
   
   public void unload() {
      if (player!=null) {
         // stop is refused before the player is prepared, as after a failed data source, and
         // release ends any playback.
         if (player.isPlaying()) player.stop();
         player.release();
         player = null;
      }
   }

   @Override
   public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
      Log.i("MOZZO", "onVideoSizeChanged");
      // A new video size triggers a remeasure at the parent's full size so onMeasure can refit.
      measure(MeasureSpec.makeMeasureSpec(((View)getParent()).getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(((View)getParent()).getHeight(), MeasureSpec.EXACTLY));
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Log.i("MOZZO", "surfaceChanged");
   }
   
   /**
    * The source is picked in order: a platform stream URL, a direct http link, otherwise a local
    * file from MozzoFileProxy. On any failure, dialog 1017 is shown and the player stays
    * unprepared.
    */
   private void loadVideo() {
      player = new MediaPlayer();
      player.setDisplay(getHolder());
      player.setOnErrorListener(this);
      try {
         if (component.plateforme.equals("Kewego")) 
            player.setDataSource(getContext(), Uri.parse(kewegoStream));
         else if (component.link.startsWith("http://") || component.link.startsWith("https://")) 
            player.setDataSource(getContext(), Uri.parse(component.link));
         else {
            tmpFile = MozzoFileProxy.getFile(component.link, mzFile.contentId);
            player.setDataSource(getContext(), Uri.fromFile(tmpFile));
         }
      } catch (Exception e) {
         Log.e("MOZZO", "Caught exception while setting video datasource", e);
         ((Activity)getContext()).showDialog(1017);
         return;
      }
      try {
         player.prepareAsync();
      } catch (Exception e) {
         Log.e("MOZZO", "Caught exception while setting the video player to prepared state", e);
         ((Activity)getContext()).showDialog(1017);
         return;
      }
      // These listeners are attached only after prepareAsync succeeded.
      player.setOnBufferingUpdateListener(this);
      player.setOnVideoSizeChangedListener(this);
      player.setOnPreparedListener(this);
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      Log.i("MOZZO", "surface created");
      // loaded stops the video from loading again when the surface is recreated.
      if (!loaded) {
         loaded = true;
         if (component.plateforme.equals("Kewego")) {
            // The stream's address is fetched off the UI thread; the video then loads on it, unless
            // the view has gone meanwhile.
            new Thread() {
               public void run() {
                  try {
                     kewegoStream = component.getKewegoStreamURL();
                  } catch (Exception e) {
                     Log.e("MOZZO", "Caught exception while getting the kewego video url", e);
                  }
                  post(new Runnable() {
                     public void run() {
                        loadVideo();
                     }
                  });
               }
            }.start();
         } else
            loadVideo();
      }
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      Log.i("MOZZO", "onPrepared");
      // Showing the controls and starting playback are posted to the view's message queue.
      controller = new MediaController(getContext());
      
      controller.setMediaPlayer(this);
      controller.setAnchorView(this);
      post(new Runnable() {
         @Override
         public void run() {
            // unload may have released the player since onPrepared.
            if (player==null) return;
            controller.setEnabled(true);
            controller.show();
            player.start();
         }
      });
   }

   @Override
   public boolean canPause() {
      return true;
   }

   @Override
   public boolean canSeekBackward() {
      return true;
   }

   @Override
   public boolean canSeekForward() {
      return true;
   }

   @Override
   public int getAudioSessionId() {
      return 0;
   }

   @Override
   public int getBufferPercentage() {
      return bufferPercent;
   }

   @Override
   public int getCurrentPosition() {
      // The player getters return -1 or false instead of throwing when the player is missing or in
      // a state that rejects the call. Control actions are ignored the same way.
      int res = -1;
      try {
      Log.i("MOZZO", "getcurrentposition");
         res = player.getCurrentPosition();
      } catch (Exception e) {}
      return res;
   }

   @Override
   public int getDuration() {
      int res = -1;
      try {
         res = player.getDuration();
      } catch (Exception e) {}
      return res;
   }

   @Override
   public boolean isPlaying() {
      boolean res = false;
      try {
         res = player.isPlaying();
      } catch (Exception e) {}
      return res;
   }

   @Override
   public void pause() {
      try {
         player.pause();
      } catch (Exception e) {}
   }

   @Override
   public void seekTo(int pos) {
      try {
         player.seekTo(pos);
      } catch (Exception e) {}
   }

   @Override
   public void start() {
      try {
         player.start();
      } catch (Exception e) {}
   }

   @Override
   public void onBufferingUpdate(MediaPlayer mp, int percent) {
      // Stored for the controller's progress bar.
      bufferPercent = percent;
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      // For what == 100, the player is released and a new one is loaded from scratch. Other errors
      // return false and are left to the player's default handling.
      if (what==MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
         Log.e("MOZZO", "Got MediaPlayer Error 100");
         mp.release();
         loadVideo();
         return true;
      }
      return false;
   }

}
