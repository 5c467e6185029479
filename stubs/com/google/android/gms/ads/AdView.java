// Stand-in for the ad SDK's banner view: no ad network here.
package com.google.android.gms.ads;

/**
 * Banner ad view. The music screen only holds a field of this type; nothing is ever shown.
 */
public class AdView {
}
