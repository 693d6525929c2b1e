/*
 * Taps the store-link entry of the launcher's list and checks which address is opened, given which
 * link schemes the package manager can resolve: the market address is chosen over the web one, the
 * Amazon scheme is used when the maker is Amazon, and a toast appears when nothing can open the
 * link.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher's store-link entry. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private static final String LINK = "details?id=com.ixlerel.dev5820.app775610";

    /**
     * Each scheme named gets a resolver entry for the VIEW intent of its exact address, so only
     * those addresses appear openable; with no schemes none do.
     */
    private Activity tapStoreLink(String... handledSchemes) {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        for (String scheme : handledSchemes) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = scheme + ".app";
            info.activityInfo.name = "Viewer";
            String address = scheme.equals("market") ? "market://" + LINK
                    : scheme.equals("amzn") ? "amzn://apps/com.ixlerel.dev5820.app775610"
                    : "http://play.google.com/store/apps/" + LINK;
            shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(address)), info);
        }
        RecyclerView list = launcher.findViewById(R.id.launcher_list);
        // Measuring and laying out the list at 720 by 1280 makes the RecyclerView create view
        // holders, without which findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        // The store-link row sits at the position where its class name appears in the
        // launcher_classes array.
        int storeLink = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Googleplay_1591452371_95ec40fb59.class.getName());
        list.findViewHolderForAdapterPosition(storeLink).itemView.performClick();
        return launcher;
    }

    @Test
    public void opensTheStoreAppWhenThereIsOne() {
        // Both the market and web addresses can be opened here, and the market one is expected.
        Activity launcher = tapStoreLink("market", "http");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Uri.parse("market://" + LINK), started.getData());
    }

    @Test
    public void opensTheWebAddressWithoutAStoreApp() {
        Activity launcher = tapStoreLink("http");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/" + LINK), started.getData());
    }

    @Test
    public void showsTheToastWhenNothingCanOpenTheLink() {
        Activity launcher = tapStoreLink();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onAmazonDevicesOpensTheAmazonAppstore() {
        // Sets Build.MANUFACTURER to Amazon so the launcher takes the Amazon path.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "Amazon");
        Activity launcher = tapStoreLink("amzn");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Uri.parse("amzn://apps/com.ixlerel.dev5820.app775610"), started.getData());
        // A link that names no id gives an empty one, for which runIntent only shows the toast.
        assertEquals("", StoreLinks.extractAmazonId("developer?pub=Someone"));
    }
}
