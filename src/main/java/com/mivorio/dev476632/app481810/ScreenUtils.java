/*
 * Reads screen facts from the context's current resources, so the results follow configuration
 * changes such as rotation.
 */
package com.mivorio.dev476632.app481810;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True on a large or extra-large screen (at least about 640 x 480 dp).
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits; LARGE and XLARGE are the values at or above LARGE.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's current width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
