// Stand-in for the video player library's event callback.
package com.halilibo.bettervideoplayer;

/**
 * Told of the events of a {@link BetterVideoPlayer}, on the main thread.
 */
public interface BetterVideoCallback {
    /**
     * Playback started (true) or stopped playing (false).
     */
    void onPlayStateChanged(boolean isPlaying);

    /**
     * The controls were shown or hidden; the stand-in has no controls, so it is never called.
     */
    void onToggleControls(BetterVideoPlayer player, boolean isShowing);

    /**
     * The source is prepared.
     */
    void onPrepared(BetterVideoPlayer player);

    /**
     * The source is being prepared.
     */
    void onPreparing(BetterVideoPlayer player);

    /**
     * Playback stopped.
     */
    void onStopped(BetterVideoPlayer player);

    /**
     * Playback reached the end.
     */
    void onCompletion(BetterVideoPlayer player);

    /**
     * Playback started.
     */
    void onStarted(BetterVideoPlayer player);

    /**
     * Playback paused.
     */
    void onPaused(BetterVideoPlayer player);

    /**
     * Buffered percent of the source.
     */
    void onBuffering(int percent);

    /**
     * The source could not be played.
     */
    void onError(BetterVideoPlayer player, Exception e);

    /**
     * Playback position in ms, about every 100 ms while playing.
     */
    void onPositionChanged(int position, BetterVideoPlayer player);
}
