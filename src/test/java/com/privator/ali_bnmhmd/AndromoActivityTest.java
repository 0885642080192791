/*
 * Checks, under Robolectric, that an activity built on AndromoActivity makes its toolbar the
 * action bar and shows a title set through setToolbarTitle. It also checks that the up arrow is
 * shown, that onToolbarSwatchReady receives the theme's colorPrimary, and that the home item
 * starts MainActivity and finishes the screen. Screen fills in the hooks AndromoActivity declares
 * with the least the checks need.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
	/** The smallest screen: the audio layout with its toolbar, the launcher as parent. */
	public static class Screen extends AndromoActivity {
		/**
		 * Last toolbar colour passed to onToolbarSwatchReady; it stays 0 until the activity calls
		 * the hook.
		 */
		int toolbarColor;

		@Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
		/**
		 * The parent class names come from the activity_000_classes array; the up intent is
		 * expected to name MainActivity.
		 */
		@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
		@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
		@Override protected String getActivityTitleForAnalytics() { return ""; }
		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override protected void onToolbarSwatchReady(int toolbarColor, int statusColor) { this.toolbarColor = toolbarColor; }
	}

	@Test
	public void toolbarIsTheActionBarAndUpGoesToTheParent() {
		// setup() runs create, start, post-create, resume and visible, so the toolbar and action
		// bar exist before the checks.
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.setToolbarTitle(R.string.Audio528512_activity_title);

		assertEquals(screen.getString(R.string.Audio528512_activity_title), screen.toolbar.getTitle());
		// The up arrow is shown only when the DISPLAY_HOME_AS_UP bit of the display options is
		// set.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The swatch handed to the hook must equal colorPrimary as ThemeUtils reads it from this
		// activity's theme.
		assertEquals(ThemeUtils.getThemeColor(screen, R.attr.colorPrimary), screen.toolbarColor);

		// android.R.id.home is the item the up arrow sends; it must be consumed, start the parent
		// and finish this screen.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
