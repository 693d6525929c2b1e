package com.ixlerel.dev5820.app775610;

import android.content.Context;

/**
 * The app's name and theme colour.
 */
public final class AppResources {

    private AppResources() {
    }

    /** The theme's primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's title, as shown for the app with the given theme colour. */
    public static String getTitle(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
