// Stand-in for the ad library's full-screen ad helper: no ad network here.
package com.dallavan.core;

/**
 * Shows a loaded full-screen ad. With no ad network, there is never one to show.
 */
public class InterstitialAdHelper {

    public void show() {
    }
}
