// Stand-in for the video player library's player view: a SurfaceView over a MediaPlayer, no controls.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Plays one video with a MediaPlayer on a SurfaceView and reports its events to a
 * {@link BetterVideoCallback} and its position to a {@link BetterVideoProgressCallback}. It draws
 * no controls of its own, so the control settings are accepted and ignored. The player prepares
 * without a surface and shows the picture once the surface exists.
 */
public class BetterVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {
    private static final int PROGRESS_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer player;
    private boolean prepared;
    private boolean autoPlay;
    private BetterVideoCallback callback;
    private BetterVideoProgressCallback progressCallback;

    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }
            int position = player.getCurrentPosition();
            if (progressCallback != null) {
                progressCallback.onVideoProgressUpdate(position, player.getDuration());
            }
            if (callback != null) {
                callback.onPositionChanged(position, BetterVideoPlayer.this);
            }
            // The progress callback may have paused playback.
            if (isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlPlay(boolean hide) {
    }

    public void setHideControlsOnPlay(boolean hide) {
    }

    public void setBottomProgressBarVisibility(boolean visible) {
    }

    /**
     * Takes the host window, which the library uses for fullscreen; the stand-in has none.
     */
    public void enableSwipeGestures(Window window) {
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setProgressCallback(BetterVideoProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * Prepares the source in the background. An error is posted, so a callback set just after
     * this call still hears it.
     */
    public void setSource(Uri source) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (callback != null) {
                callback.onPrepared(this);
            }
            if (autoPlay) {
                start();
            }
        });
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressUpdate);
            if (callback != null) {
                callback.onCompletion(this);
                callback.onPlayStateChanged(false);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            reportError(new Exception("MediaPlayer error " + what + ", " + extra));
            return true;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (callback != null) {
                callback.onBuffering(percent);
            }
        });
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
        try {
            player.setDataSource(getContext(), source);
            player.prepareAsync();
            if (callback != null) {
                callback.onPreparing(this);
            }
        } catch (Exception e) {
            handler.post(() -> reportError(e));
        }
    }

    private void reportError(Exception e) {
        if (callback != null) {
            callback.onError(this, e);
        }
    }

    /**
     * Whether the source is prepared.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public void start() {
        if (player == null || !prepared) {
            return;
        }
        player.start();
        if (callback != null) {
            callback.onStarted(this);
            callback.onPlayStateChanged(true);
        }
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    public void pause() {
        if (!isPlaying()) {
            return;
        }
        player.pause();
        handler.removeCallbacks(progressUpdate);
        if (callback != null) {
            callback.onPaused(this);
            callback.onPlayStateChanged(false);
        }
    }

    /**
     * Toggles between playing and paused.
     */
    public void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
        }
    }

    public void setVolume(float left, float right) {
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public void stop() {
        if (player == null || !prepared) {
            return;
        }
        handler.removeCallbacks(progressUpdate);
        player.stop();
        prepared = false;
        if (callback != null) {
            callback.onStopped(this);
        }
    }

    public void reset() {
        if (player != null) {
            handler.removeCallbacks(progressUpdate);
            player.reset();
            prepared = false;
        }
    }

    public void release() {
        if (player != null) {
            handler.removeCallbacks(progressUpdate);
            player.release();
            player = null;
            prepared = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
