package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's builder under the obfuscated name that {@code GlideConfiguration} uses: it
 * holds the options a module sets, which {@link com.bumptech.glide.d.a_2} hands on to the real
 * {@link GlideBuilder}.
 */
public class f_2 {

    /** The decode format chosen by the module, or null to keep Glide's default. */
    public DecodeFormat g;
}
