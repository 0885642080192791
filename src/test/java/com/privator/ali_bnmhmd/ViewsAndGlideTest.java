/*
 * Checks that an AspectRatioImageView constrained by width takes its height from the drawable's
 * ratio, and that Glide's ManifestParser finds exactly one module in the manifest,
 * GlideConfiguration.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

	@Test
	public void aspectRatioImageViewTakesHeightFromDrawableRatio() {
		// With the constraint set to "width", the width is kept as measured and the height is
		// derived from it.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectConstraint, "width").build());
		ColorDrawable drawable = new ColorDrawable(0xff336699) {
			@Override
			public int getIntrinsicWidth() {
				return 100;
			}

			@Override
			public int getIntrinsicHeight() {
				return 50;
			}
		};
		view.setImageDrawable(drawable);
		// Width 300 at a ratio of 100 to 50 gives a height of 300 × 50 / 100 = 150, which fits
		// under the 1000 cap.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void glideReadsConfigurationFromManifest() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		// A count of one means the manifest declares this module once and no other.
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
