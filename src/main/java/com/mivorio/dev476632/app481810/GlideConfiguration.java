/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when decoding images.
 */
package com.mivorio.dev476632.app481810;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
