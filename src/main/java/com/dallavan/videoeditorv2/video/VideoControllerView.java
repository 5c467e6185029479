package com.dallavan.videoeditorv2.video;

/**
 * Holder of the player controller callback that the editing screens implement. No screen is
 * called back through it, so the listener declares nothing.
 */
public class VideoControllerView {

    /**
     * Implemented by TrimVideoFragment and AudioConverterFragment.
     */
    public interface VideoControllerListener {
    }
}
