// Stand-in for the ad SDK's ad request: no ad network here.
package com.google.android.gms.ads;

/**
 * An ad request, built by {@link Builder}. It carries nothing.
 */
public class AdRequest {

    /**
     * Builder of an ad request.
     */
    public static class Builder {
        /**
         * Builds the request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
