// Stand-in for the ad library's ad load listener: no ad network here.
package com.dallavan.core;

/**
 * Holds the callback of a full-screen ad load.
 */
public interface AdLoadListener {

    /**
     * Told how a full-screen ad load ends. With no ad network, only onAdFailed is ever called.
     */
    interface Callback {
        void onAdLoaded();

        void onAdFailed(int errorCode);

        void onAdClosed();
    }
}
