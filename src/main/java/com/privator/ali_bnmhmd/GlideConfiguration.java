package com.privator.ali_bnmhmd;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Used to configure Glide.
 */
public class GlideConfiguration implements GlideModule {
	/**
	 * At 4 bytes per pixel, a 1000 by 1000 image takes about 4 MB.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode images as PREFER_ARGB_8888, which uses 4 bytes per pixel in order to preserve alpha.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
