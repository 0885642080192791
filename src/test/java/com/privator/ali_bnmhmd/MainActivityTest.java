/*
 * Opens the main activity and checks that its list's first entry is the Audio528512 screen's title
 * and that tapping that entry starts the activity class com.privator.ali_bnmhmd.Audio528512.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void listsTheScreensByTitleAndOpensTheOneTapped() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);

		assertEquals(launcher.getString(R.string.Audio528512_activity_title), list.getAdapter().getItem(0));
		// A null view with position 0 and id 0 is enough to run the list's item click listener.
		list.performItemClick(null, 0, 0);

		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.privator.ali_bnmhmd.Audio528512", opened.getComponent().getClassName());
	}
}
