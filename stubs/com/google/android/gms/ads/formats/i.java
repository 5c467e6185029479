// Stand-in for the ad SDK's native ad: no ad network here.
package com.google.android.gms.ads.formats;

/**
 * A loaded native ad. None is ever loaded here.
 */
public abstract class i {

    /**
     * Receives each loaded native ad.
     */
    public interface b_2 {
        void a(i ad);
    }
}
