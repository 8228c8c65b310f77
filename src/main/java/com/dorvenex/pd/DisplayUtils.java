/*
 * Static helpers that read the current Configuration and DisplayMetrics from a context's
 * resources; the private constructor keeps the class from being instantiated.
 */
package com.dorvenex.pd;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Display facts that ColumnGridLayoutManager needs to choose its column count.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isPortrait(Context context) {
        // Square and undefined orientations count as not portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // Width of the display in pixels, in the current orientation.
    static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
