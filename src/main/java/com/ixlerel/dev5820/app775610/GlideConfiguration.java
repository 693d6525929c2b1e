package com.ixlerel.dev5820.app775610;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
  @Override
  public final void a(f_2 builder) {
    // ARGB_8888 is preferred over lower-precision formats, at 4 bytes per pixel.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
