package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleAndItAsksForArgb8888() {
        List<GlideModule> modules = new ManifestParser(org.robolectric.RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        f_2 builder = new f_2();
        ((GlideConfiguration) modules.get(0)).a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
