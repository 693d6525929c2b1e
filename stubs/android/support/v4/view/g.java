package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu-item helper under the obfuscated name the players use:
 * {@code b} shows an indeterminate progress spinner as the item's action view, {@code a} removes it.
 */
public final class g {

    private g() {
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.ixlerel.dev5820.app775610.R.layout.refresh_progress);
    }
}
