// Stand-in for the ad library's full-screen ad tracker: no ad network here.
package com.dallavan.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads and shows full-screen ads. With no ad network, a load always fails and there is nothing
 * to show, destroy or track.
 */
public final class Tracker {
    /**
     * Error code given to the callback: no ad to show.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private Tracker() {
    }

    /**
     * Reports onAdFailed to the callback, posted to the main thread as a real load would be.
     */
    public static void loadInterstitial(Activity activity, String adUnitId, AdLoadListener.Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailed(ERROR_CODE_NO_FILL));
    }

    /**
     * No ad is ever loaded, so nothing is shown.
     */
    public static void showInterstitial() {
    }

    public static void destroy() {
    }

    public static void track() {
    }
}
