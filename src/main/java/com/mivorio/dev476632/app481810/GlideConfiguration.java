package com.mivorio.dev476632.app481810;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers full ARGB_8888 bitmaps, which keep alpha at four bytes per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
