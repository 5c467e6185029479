package com.dallavan.videoeditorv2.view;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels of the screen.
 */
public class DimensionUtil {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
