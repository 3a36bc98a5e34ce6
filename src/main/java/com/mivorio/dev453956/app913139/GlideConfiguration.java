/*
 * Glide module that asks Glide to decode images as ARGB_8888 where it can, and registers no extra
 * components.
 */
package com.mivorio.dev453956.app913139;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

    /**
     * Empty: no model loaders or decoders are added.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
