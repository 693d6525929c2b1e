package com.ixlerel.dev5820.app775610;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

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

    /** The colour the theme gives {@code attr}, or 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The theme resource that {@code attr} names in the context's theme, or 0. */
    public static int getToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled by the theme resource {@code themeId}. */
    public static Context getThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary colour. */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /** The theme's accent colour, or {@code fallback} when the theme gives none. */
    public static int getSecondaryColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
                ? resolveColor(context, R.attr.colorAccent) : fallback;
    }
}
