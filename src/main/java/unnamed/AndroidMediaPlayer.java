/*
 * Wraps an Android MediaPlayer behind the BasePlayer interface and forwards playback, data-source,
 * surface, volume and seek calls to it. Native callbacks all go to one WeakPlayerListener, which
 * passes each event on to the BasePlayer notify methods only while this wrapper can still be
 * reached. The wrapper owns a Surface and an optional ProxyDataSource: the surface is freed on
 * replacement, release and finalization, and the data source on release and reset. The lock object
 * and the volatile released flag keep setDisplay from touching the player once release has run.
 */
package unnamed;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.RequiresApi;

import com.bytedance.sdk.openadsdk.oty.sya;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

public class AndroidMediaPlayer extends BasePlayer {
    /**
     * Single callback object registered for every MediaPlayer event type, built once in the
     * constructor and attached again after release and reset.
     */
    public final WeakPlayerListener listener;
    /**
     * Guards creation of the player and, together with released, makes setDisplay and release
     * exclusive.
     */
    public final Object lock = new Object();
    public final MediaPlayer player;
    /**
     * Set only by setMediaDataSource and closed and cleared by releaseDataSource.
     */
    public ProxyDataSource dataSource;
    /**
     * Surface this wrapper owns; any previous value is released before it is replaced.
     */
    public Surface surface;
    /**
     * Volatile so a thread entering setDisplay sees a release done on another thread; once true it
     * is never cleared.
     */
    public volatile boolean released;
    public AndroidMediaPlayer() {
        synchronized (lock) {
            player = new MediaPlayer();
        }
        // Configuration runs before the stream type is set and before listeners are attached.
        configurePlayer(player);
        try {
            // A failure to set the stream type is passed to sya.ycx and swallowed, so construction
            // still completes.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Throwable e) {
            sya.ycx(e, "", "", "", 67);
        }
        // The listener must exist before attachListeners, which registers it for all seven event
        // kinds.
        listener = new WeakPlayerListener(this);
        attachListeners();
    }
    public final void configurePlayer(MediaPlayer player) {
    }
    @Override
    public PlaybackParams getPlaybackParams() throws IllegalStateException {
        return player.getPlaybackParams();
    }
    /**
     * Errors from Surface.release are swallowed; surface is nulled only when release returns
     * normally.
     */
    public final void releaseSurface() {
        try {
            if (surface != null) {
                surface.release();
                surface = null;
            }
        } catch (Throwable e) {
            sya.ycx(e, "", "", "", 475);
        }
    }
    public final void attachListeners() {
        player.setOnPreparedListener(listener);
        player.setOnBufferingUpdateListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnSeekCompleteListener(listener);
        player.setOnVideoSizeChangedListener(listener);
        player.setOnErrorListener(listener);
        player.setOnInfoListener(listener);
    }
    @Override
    @TargetApi(14)
    public void setSurface(Surface surface) {
        // The old surface is released before the new one is stored and handed to the player.
        releaseSurface();
        this.surface = surface;
        player.setSurface(surface);
    }
    @Override
    public void setDataSource(String path) throws Throwable {
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase("file")) {
            player.setDataSource(uri.getPath());
        } else {
            player.setDataSource(path);
        }
    }
    @Override
    public void setDataSource(FileDescriptor fd) throws Throwable {
        player.setDataSource(fd);
    }
    @Override
    public void start() throws Throwable {
        player.start();
    }
    @Override
    public void stop() throws Throwable {
        player.stop();
    }
    @Override
    public void pause() throws Throwable {
        player.pause();
    }
    @Override
    public void setLooping(boolean looping) throws Throwable {
        player.setLooping(looping);
    }
    @Override
    @RequiresApi(api = 23)
    public void setPlaybackSpeed(FloatHolder f) throws Throwable {
        // Starts from the player's current params and changes only the speed, so the other
        // settings in PlaybackParams are kept.
        PlaybackParams pp = player.getPlaybackParams().setSpeed(f.getValue());
        player.setPlaybackParams(pp);
    }
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // The owned surface is freed even if release was never called.
        releaseSurface();
    }
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) throws Throwable {
        player.setScreenOnWhilePlaying(screenOn);
    }
    @Override
    public void setDisplay(SurfaceHolder sh) throws Throwable {
        synchronized (lock) {
            try {
                // The display is set only when release has not run, the holder and its surface are
                // non-null and the inherited surfaceValid flag is set; errors are swallowed.
                if (!released && sh != null && sh.getSurface() != null && surfaceValid) {
                    player.setDisplay(sh);
                }
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 112);
            }
        }
    }
    @Override
    public int getVideoWidth() {
        if (player != null) {
            return player.getVideoWidth();
        }
        return 0;
    }
    @Override
    public int getVideoHeight() {
        if (player != null) {
            return player.getVideoHeight();
        }
        return 0;
    }
    @Override
    public long getCurrentPosition() {
        try {
            return player.getCurrentPosition();
        } catch (Throwable e) {
            sya.ycx(e, "", "", "", 244);
        }
        return 0L;
    }
    @Override
    public long getDuration() {
        try {
            return player.getDuration();
        } catch (Throwable e) {
            sya.ycx(e, "", "", "", 254);
        }
        return 0L;
    }
    @Override
    public void prepareAsync() {
        if (player != null) {
            player.prepareAsync();
        }
    }
    @Override
    public void release() throws Throwable {
        // The released check makes repeated calls no-ops. The native player is released first,
        // then the flag is set, then the surface and data source are freed, the inherited state is
        // reset and the listeners are attached again.
        synchronized (lock) {
            if (!released) {
                player.release();
                released = true;
                releaseSurface();
                releaseDataSource();
                resetState();
                attachListeners();
            }
        }
    }
    /**
     * A close failure is reported and swallowed, and the field is cleared either way.
     */
    public final void releaseDataSource() {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 180);
            }
            dataSource = null;
        }
    }
    @Override
    @RequiresApi(api = 23)
    public synchronized void setMediaDataSource(CacheOptions cacheOptions) {
        // The new ProxyDataSource uses the default request config and is kept in dataSource so
        // that release or reset can close it later.
        dataSource = ProxyDataSource.create(RequestConfig.getDefault(), cacheOptions);
        SessionRegistry.unregister(cacheOptions);
        player.setDataSource(dataSource);
    }
    @Override
    public void reset() throws Throwable {
        // A failing player reset is swallowed, so the data source is still closed and the state
        // reset afterwards.
        try {
            player.reset();
        } catch (Throwable e) {
            sya.ycx(e, "", "", "", 278);
        }
        releaseDataSource();
        resetState();
        attachListeners();
    }
    @Override
    public void seekTo(long time, int seekPoint) throws Throwable {
        // Seek mode 0 means previous sync frame, 1 next sync frame, 2 closest sync frame and 3 the
        // exact closest frame; any other value uses the single-argument seekTo. The time is
        // narrowed to int milliseconds first.
        switch (seekPoint) {
            case 0:
                player.seekTo((int) time, MediaPlayer.SEEK_PREVIOUS_SYNC);
                break;
            case 1:
                player.seekTo((int) time, MediaPlayer.SEEK_NEXT_SYNC);
                break;
            case 2:
                player.seekTo((int) time, MediaPlayer.SEEK_CLOSEST_SYNC);
                break;
            case 3:
                player.seekTo((int) time, MediaPlayer.SEEK_CLOSEST);
                break;
            default:
                player.seekTo((int) time);
                break;
        }
    }
    @Override
    public void setMuted(boolean muted) throws Throwable {
        if (player == null) {
            return;
        }
        // Muting sets both channels to volume 0; unmuting restores full volume 1 on both.
        if (muted) {
            player.setVolume(0f, 0f);
        } else {
            player.setVolume(1f, 1f);
        }
    }
    /**
     * Holds its owner only weakly, so being registered on the MediaPlayer does not keep the
     * wrapper reachable; after the owner is collected, every callback does nothing.
     */
    public static class WeakPlayerListener
            implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
        public final WeakReference<AndroidMediaPlayer> owner;
        public WeakPlayerListener(AndroidMediaPlayer player) {
            owner = new WeakReference<>(player);
        }
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            try {
                BasePlayer player = owner.get();
                if (player != null) {
                    player.notifyBufferingUpdate(percent);
                }
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 433);
            }
        }
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                BasePlayer player = owner.get();
                if (player != null) {
                    player.notifyCompletion();
                }
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 445);
            }
        }
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                BasePlayer player = owner.get();
                if (player != null) {
                    return player.notifyError(what, extra);
                }
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 395);
            }
            return false;
        }
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            try {
                BasePlayer player = owner.get();
                if (player != null) {
                    return player.notifyInfo(what, extra);
                }
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 382);
            }
            return false;
        }
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                BasePlayer player = owner.get();
                if (player != null) {
                    player.notifyPrepared();
                }
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 457);
            }
        }
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            try {
                BasePlayer player = owner.get();
                if (player != null) {
                    player.notifySeekComplete();
                }
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 421);
            }
        }
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            try {
                BasePlayer player = owner.get();
                if (player != null) {
                    // Width and height are forwarded with the fixed values 1 and 1 as the last two
                    // arguments.
                    player.notifyVideoSizeChanged(width, height, 1, 1);
                }
            } catch (Throwable e) {
                sya.ycx(e, "", "", "", 409);
            }
        }
    }
}
