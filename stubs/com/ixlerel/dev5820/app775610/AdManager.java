package com.ixlerel.dev5820.app775610;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads, so the screens' ad slot stays hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Hides the screen's content-ad slot, as there is no ad to show in it. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Called when an ad-showing screen comes back; there is nothing to refresh. */
    public static void onActivityRestart() {
    }
}
