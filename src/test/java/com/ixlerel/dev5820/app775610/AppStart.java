/*
 * A Robolectric smoke test of app start-up. It launches the activity the package manager names for
 * the launcher and lays its window out on a 720 by 1280 pixel screen. It then walks the view tree
 * for visible texts and prints them. Finally it draws the window into a PNG and checks that one
 * known title string is among the texts and that the picture was written.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: starts the manifest's MAIN/LAUNCHER activity, prints the texts its screen shows
 * and saves a PNG of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is found by reflection from the launch intent, so the test follows
        // whatever the manifest names; setup() takes the activity through create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        View root = activity.getWindow().getDecorView();
        // Measure and layout use the same fixed size as the bitmap below, so the drawing covers
        // exactly the laid-out area.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A string counts only if collectTexts found it in a shown view, so this checks what the
        // screen actually displays.
        assertTrue(texts.contains(context.getString(R.string.Googleplay_1591452371_95ec40fb59_title)));
        assertTrue(png.length() > 0);
    }

    /**
     * Walks depth-first in child order. A TextView is taken when it is shown and its text is
     * non-empty, and buttons qualify as well because they extend TextView. Every child of a
     * ViewGroup is then visited.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
