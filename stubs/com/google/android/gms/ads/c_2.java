// Stand-in for the ad SDK's native ad loader: no ad network here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.i;

/**
 * Native ad loader, built by {@link a_2}. With no ad network, every load reports failure to its
 * {@link b_2} on the main thread, and no ad ever reaches the {@link i.b_2} listener.
 */
public class c_2 {
    /**
     * Error code given to the listener: no ad to show.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final b_2 adListener;

    private c_2(b_2 adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads ads for the request; the failure is posted to the main thread.
     */
    public void a(d_2 request, int count) {
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> adListener.a(ERROR_CODE_NO_FILL));
        }
    }

    /**
     * Builder of a native ad loader.
     */
    public static class a_2 {
        private b_2 adListener;

        public a_2(Context context, String adUnitId) {
        }

        /**
         * Sets the listener for loaded ads; none ever loads here.
         */
        public a_2 a(i.b_2 loadedListener) {
            return this;
        }

        /**
         * Sets the listener told of the load's failure.
         */
        public a_2 a(b_2 adListener) {
            this.adListener = adListener;
            return this;
        }

        /**
         * Builds the loader.
         */
        public c_2 a() {
            return new c_2(adListener);
        }
    }
}
