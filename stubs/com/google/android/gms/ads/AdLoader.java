// Stand-in for the ad SDK's native ad loader: no ad network here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Native ad loader, built by {@link Builder}. With no ad network, every load reports failure to its
 * {@link AdListener} on the main thread, and no ad ever reaches the
 * {@link UnifiedNativeAd.OnUnifiedNativeAdLoadedListener}.
 */
public class AdLoader {
    /**
     * Error code given to the listener: no ad to show.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads ads for the request; the failure is posted to the main thread.
     */
    public void loadAds(AdRequest request, int count) {
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
        }
    }

    /**
     * Builder of a native ad loader.
     */
    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        /**
         * Sets the listener for loaded ads; none ever loads here.
         */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener) {
            return this;
        }

        /**
         * Sets the listener told of the load's failure.
         */
        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        /**
         * Builds the loader.
         */
        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
