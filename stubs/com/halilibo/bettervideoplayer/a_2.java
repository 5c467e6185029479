// Stand-in for the video player library's event callback.
package com.halilibo.bettervideoplayer;

/**
 * Told of the events of a {@link BetterVideoPlayer}, on the main thread.
 */
public interface a_2 {
    /**
     * Playback started (true) or stopped playing (false).
     */
    void a(boolean isPlaying);

    /**
     * Fullscreen changed; the stand-in has no fullscreen mode, so it is never called.
     */
    void a(BetterVideoPlayer player, boolean fullscreen);

    /**
     * The source is prepared.
     */
    void b(BetterVideoPlayer player);

    /**
     * The source is being prepared.
     */
    void c(BetterVideoPlayer player);

    /**
     * Playback stopped.
     */
    void d(BetterVideoPlayer player);

    /**
     * Playback reached the end.
     */
    void e(BetterVideoPlayer player);

    /**
     * Playback started.
     */
    void f(BetterVideoPlayer player);

    /**
     * Playback paused.
     */
    void a(BetterVideoPlayer player);

    /**
     * Buffered percent of the source.
     */
    void a(int percent);

    /**
     * The source could not be played.
     */
    void a(BetterVideoPlayer player, Exception e);

    /**
     * Playback position in ms, about every 100 ms while playing.
     */
    void a(int position, BetterVideoPlayer player);
}
