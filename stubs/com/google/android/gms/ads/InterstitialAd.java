// Stand-in for the ad SDK's full-screen (interstitial) ad: no ad network here.
package com.google.android.gms.ads;

/**
 * Full-screen ad. The splash screen only holds a field of this type; nothing is ever shown.
 */
public class InterstitialAd {
}
