package com.landavia.mp3.nolemot;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 trades memory (4 bytes per pixel) for full color.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
