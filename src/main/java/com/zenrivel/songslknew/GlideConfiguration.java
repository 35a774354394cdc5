package com.zenrivel.songslknew;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  /**
   * Only this one builder field is set, and every other option keeps its default.
   */
  @Override
  public final void a(f_2 builder) {
    // Prefer ARGB_8888 as the default decode format
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
