package com.mivorio.dev453956.app913139;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
		// ARGB_8888 is preferred for decoded images, trading memory for quality over the smaller
		// RGB_565.
		builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
