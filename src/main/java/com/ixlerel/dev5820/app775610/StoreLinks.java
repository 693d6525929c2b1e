package com.ixlerel.dev5820.app775610;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens app-store links. The store is told by the device: Amazon's devices get Amazon Appstore
 * links, every other device Google Play links.
 */
public final class StoreLinks {

    private StoreLinks() {
    }

    /** True on Amazon's devices, whose store is the Amazon Appstore. */
    public static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True where neither Google Play nor Amazon serves the app; this build knows no such store. */
    public static boolean isAlternateStore() {
        return false;
    }

    /**
     * Returns the package id of a store link such as {@code details?id=com.example&hl=en}, or an
     * empty string when the link names none.
     */
    public static String extractAmazonId(String link) {
        if (link == null) {
            return "";
        }
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        start += 3;
        int end = link.indexOf('&', start);
        return (end < 0 ? link.substring(start) : link.substring(start, end)).trim();
    }

    /**
     * Returns the web address a store link stands for: the link itself when it is an absolute
     * http(s) address, otherwise null.
     */
    public static String resolveLink(Context context, String link) {
        if (link == null) {
            return null;
        }
        String scheme = Uri.parse(link.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) ? link.trim() : null;
    }

    /**
     * Opens the store app's address when an app can show it, else the web address; shows
     * {@code unable_to_open_market_link} when neither can be opened.
     */
    public static void openLink(Context context, String storeUri, String webUri) {
        if (!open(context, storeUri) && !open(context, webUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String address) {
        if (address == null) {
            return false;
        }
        Uri uri = Uri.parse(address);
        // A bare scheme such as "market://" has nothing to show.
        if (uri.getScheme() == null || (uri.getHost() == null || uri.getHost().isEmpty())) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
