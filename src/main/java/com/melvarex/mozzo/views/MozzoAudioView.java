/*
 * Plays an audio clip for an interactive page element from a layout view that draws nothing. The
 * constructor builds a MediaPlayer from either a web URL or a local file resolved through
 * MozzoFileProxy with the magazine's content id. It then applies the element's loop and volume
 * settings and starts playback asynchronously. unload() stops and releases what is playing, and
 * reverseEffect() also detaches the view from its host MozzoMagView. A static SoundPool and its
 * one-time load listener are shared by all instances, and the gesture callbacks decline everything
 * except single taps.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Audio;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * L'objet MozzoAudioView est la représentation physique du composant MozzoIAC_audio. Elle va se
 * charger de jouer au moment opportun le fichier audio spécifié par l'élément.
 */
public class MozzoAudioView extends RelativeLayout implements MozzoIACView {
    /**
     * Cleared to null by unload(), including after a failed setup, and unload() checks for null
     * before releasing.
     */
    public MediaPlayer player;
    /**
     * Selects which of unload()'s two branches runs; the constructor sets it false on the
     * local-file path, and the web path leaves the default false.
     */
    public boolean inSoundPool;
    /**
     * Stream id in the shared SoundPool; unload() skips stop() when it is -1.
     */
    public int streamId = 0;
    public boolean playing;

    public MozzoMagView magView;
    private MozzoIAC_Audio component;
    private MozzoPage page;

    /**
     * Paramètres : {@link android.content.Context Context}, {@link MozzoPage page courante},
     * composant sonore à jouer, {@link MozzoMagView}
     */
    public MozzoAudioView(Context context, final MozzoPage currentPage, MozzoIAC_Audio component, MozzoMagView mozzoMagView) {
        super(context);
        this.component = component;
        this.page = currentPage;
        this.playing = false;
        this.magView = mozzoMagView;

        // The flag is static, so only the first view constructed registers the listener, and that
        // listener reads volume and loop from the first view's component on every later load.
        if (!soundPoolListener) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                    // Volume is stored as a percentage: 50 becomes 0.5f on both channels.
                    soundPool.setVolume(sampleId, (MozzoAudioView.this.component.volume / 100.0f),
                            (MozzoAudioView.this.component.volume / 100.0f));
                    // -1 asks SoundPool to repeat without end, 0 plays once.
                    soundPool.setLoop(sampleId, MozzoAudioView.this.component.loop ? -1 : 0);

                    soundPool.play(sampleId, 1.0f, 1.0f, 1, // priorité
                            0, // non boucle
                            1.0f); // vitesse de lecteur normale
                }
            });
            soundPoolListener = true;
        }

        try {
            // Only the http and https prefixes count as remote; any other value is looked up as a
            // file in the magazine's content.
            if (component.URL.startsWith("http://") || component.URL.startsWith("https://")) {
                player = new MediaPlayer();
                player.setDataSource(component.URL);
            } else {
                File audioFile = MozzoFileProxy.getFile(component.URL, mozzoMagView.mzFile.contentId);
                inSoundPool = false;
                player = new MediaPlayer();
                player.setDataSource(audioFile.getAbsolutePath());
            }

            if (player != null) {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setLooping(component.loop);
                player.setVolume((component.volume / 100.0f), (component.volume / 100.0f));
                // The source, an http stream too, is prepared in the background; the player
                // starts once it is ready.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                player.prepareAsync();

            }
        } catch (IllegalArgumentException e1) {
            // The failed player is released and cleared. A null player means this view plays
            // nothing, and a later unload() skips the release.
            unload();
        } catch (IllegalStateException e1) {
            unload();
        } catch (IOException e1) {
            unload();
        }
    }

    /**
     * permet à un son de s'arreter de jouer
     */
    public void unload() {
        // A SoundPool stream is only stopped here; its sample stays loaded in the shared pool.
        if (this.inSoundPool) {
            if (this.streamId != -1) {
                soundPool.stop(this.streamId);
            }

        } else {
            if (player != null) {
                player.reset();
                player.release();
                // Clearing the reference after release() makes a second unload() skip the freed
                // player.
                player = null;
            }
        }

        destroyDrawingCache();
    }

    /**
     * Shared by every view: at most four simultaneous streams, on the music stream, with source
     * quality 0.
     */
    static private SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

    static private boolean soundPoolListener = false;

    @Override
    public void layout() {
    }

    @Override
    public MozzoIAComponent getComponent() {
        return component;
    }

    @Override
    public MozzoPage getPage() {
        return page;
    }

    @Override
    public boolean acceptScroll() {
        return false;
    }

    @Override
    public boolean acceptDoubleTap() {
        return false;
    }

    @Override
    public void setEffectInterpolation(float interpolation) {
    }

    @Override
    public void reverseEffect() {
        // Playback stops before the view leaves magView; the element's pictogram is shown again,
        // event routing to the activated view is switched off, and requestLayout() redraws the
        // page without this view.
        unload();
        component.hidePicto = false;
        this.magView.removeView(this);
        this.magView.routeEventsToActivated = false;
        this.magView.requestLayout();
    }

    public boolean acceptScale() {
        return false;
    }

    public boolean acceptSwipe() {
        return false;
    }

    public boolean onSwipe(int direction, float x0, float y0, float vX, float vY) {
        return false;
    }

    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    public boolean onScroll(float x, float y, float startX, float startY) {
        return false;
    }

    /**
     * Reports a single tap as handled, while every other gesture callback returns false.
     */
    public boolean onSingleTap(float x, float y) {
        return true;
    }

    public boolean onScale(float x, float y, float scaleFactor) {
        return false;
    }

    public boolean acceptTouchDown() {
        return false;
    }

    public boolean acceptTouchUp() {
        return false;
    }

    public boolean onTouchDown(float x, float y) {
        return false;
    }

    public boolean onTouchUp() {
        return false;
    }

    /**
     * Returns no mask; setMasking below discards what it is given.
     */
    public MozzoBitmap getMasking() {
        return null;
    }

    public void setMasking(MozzoBitmap mz) {
    }
}
