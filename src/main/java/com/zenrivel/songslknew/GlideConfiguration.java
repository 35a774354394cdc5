/*
 * Glide module that sets ARGB_8888 as the preferred bitmap decode format while Glide builds its
 * configuration, and registers no extra components.
 */
package com.zenrivel.songslknew;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Prefer ARGB_8888 as the default decode format
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
