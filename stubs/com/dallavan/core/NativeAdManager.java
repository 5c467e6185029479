// Stand-in for the ad library's store of loaded native ads: no ad network here.
package com.dallavan.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Keeps loaded native ads for later display. With no ad network, none ever arrives.
 */
public final class NativeAdManager {
    private static final NativeAdManager INSTANCE = new NativeAdManager();

    private NativeAdManager() {
    }

    public static NativeAdManager getInstance() {
        return INSTANCE;
    }

    public void addAd(UnifiedNativeAd ad) {
    }
}
