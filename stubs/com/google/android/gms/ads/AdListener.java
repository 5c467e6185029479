// Stand-in for the ad SDK's ad listener: no ad network here.
package com.google.android.gms.ads;

/**
 * Told when an ad load ends. With no ad network, every load ends in onAdFailedToLoad(errorCode).
 */
public class AdListener {
    /**
     * The load failed with the given error code.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
