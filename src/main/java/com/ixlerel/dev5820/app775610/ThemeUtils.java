package com.ixlerel.dev5820.app775610;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen and theme helpers.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** True on screens of large size or more, as tablets have. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
