/*
 * Checks that the manifest declares exactly one Glide module, the app's GlideConfiguration, and
 * that its applyOptions sets the builder to prefer ARGB_8888 decoding.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleAndItAsksForArgb8888() {
        // ManifestParser reads the Glide modules declared as meta-data in the app's manifest.
        List<GlideModule> modules = new ManifestParser(org.robolectric.RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(org.robolectric.RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(org.robolectric.RuntimeEnvironment.getApplication(), builder);
        // decodeFormat is a private builder field, so it is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
