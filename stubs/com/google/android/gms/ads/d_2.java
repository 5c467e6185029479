// Stand-in for the ad SDK's ad request: no ad network here.
package com.google.android.gms.ads;

/**
 * An ad request, built by {@link a_2}. It carries nothing.
 */
public class d_2 {

    /**
     * Builder of an ad request.
     */
    public static class a_2 {
        /**
         * Builds the request.
         */
        public d_2 a() {
            return new d_2();
        }
    }
}
