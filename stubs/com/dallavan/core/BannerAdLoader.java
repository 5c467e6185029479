// Stand-in for the ad library's banner loader: no ad network here.
package com.dallavan.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Loads a banner ad into a container. With no ad network, the container stays empty.
 */
public class BannerAdLoader {

    public BannerAdLoader(Context context, FrameLayout container) {
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    /**
     * Nothing loads here.
     */
    public void load() {
    }
}
