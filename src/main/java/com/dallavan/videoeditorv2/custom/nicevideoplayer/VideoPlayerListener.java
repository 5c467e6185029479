package com.dallavan.videoeditorv2.custom.nicevideoplayer;

/**
 * Playback position callbacks of the video screens.
 */
public interface VideoPlayerListener {

    /**
     * Position, length and seek reports, all in milliseconds.
     */
    interface PlayerStateListener {
        void onPositionChanged(long position);

        void onDurationChanged(long duration);

        void onSeekCompleted();
    }
}
