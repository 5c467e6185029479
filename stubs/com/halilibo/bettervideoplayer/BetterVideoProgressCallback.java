// Stand-in for the video player library's progress callback.
package com.halilibo.bettervideoplayer;

/**
 * Told the position and the duration, in ms, while playing.
 */
public interface BetterVideoProgressCallback {
    void onVideoProgressUpdate(int position, int duration);
}
