// Stand-in for the ad SDK's ad listener: no ad network here.
package com.google.android.gms.ads;

/**
 * Told when an ad load ends. With no ad network, every load ends in a(errorCode).
 */
public interface b_2 {
    /**
     * The load failed with the given error code.
     */
    void a(int errorCode);
}
