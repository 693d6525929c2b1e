package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

/**
 * Stand-in for Glide's module interface under the obfuscated name that {@code GlideConfiguration}
 * implements. It is a real {@link GlideModule}, so Glide finds it through the manifest's
 * "GlideModule" meta-data, and applies what {@link #a(f_2)} sets to the real builder.
 */
public interface a_2 extends GlideModule {

    /** Sets the module's options on the builder it is handed. */
    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 options = new f_2();
        a(options);
        if (options.g != null) {
            builder.setDecodeFormat(options.g);
        }
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
