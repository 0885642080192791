package com.privator.ali_bnmhmd;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Used to configure Glide.
 */
public class GlideConfiguration implements a {
	/**
	 * At 4 bytes per pixel, a 1000 by 1000 image takes about 4 MB.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// Decode images as PREFER_ARGB_8888, which uses 4 bytes per pixel in order to preserve alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
