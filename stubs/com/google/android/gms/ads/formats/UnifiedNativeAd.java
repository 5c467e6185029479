// Stand-in for the ad SDK's native ad: no ad network here.
package com.google.android.gms.ads.formats;

/**
 * A loaded native ad. None is ever loaded here.
 */
public abstract class UnifiedNativeAd {

    /**
     * Receives each loaded native ad.
     */
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
