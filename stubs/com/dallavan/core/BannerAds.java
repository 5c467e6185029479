// Stand-in for the ad library's banner ads: no ad network here.
package com.dallavan.core;

import android.app.Activity;
import android.view.View;

/**
 * Banner ad for a container view. With no ad network, the container stays empty.
 */
public class BannerAds {

    private BannerAds() {
    }

    public static BannerAds create(Activity activity, View container) {
        return new BannerAds();
    }

    public BannerAds setAdUnitId(String adUnitId) {
        return this;
    }

    /**
     * Nothing loads here.
     */
    public void load() {
    }
}
