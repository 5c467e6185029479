package com.dallavan.videoeditorv2.custom.nicevideoplayer;

/**
 * Player callbacks of the video screens.
 */
public interface NiceVideoPlayer {

    /**
     * Changes of the player's state.
     */
    interface OnPlayerEventListener {
        void onPlayerStarted();

        void onPlayerPaused();

        void onPlayerStopped();

        void onPlayerCompleted();

        void onPlayerReset();

        void onPlayerReleased();
    }
}
