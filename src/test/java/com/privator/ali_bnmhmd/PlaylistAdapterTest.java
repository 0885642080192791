/*
 * Lays out a real RecyclerView of PlaylistAdapter rows for a two-track playlist inside the main
 * activity, with the adapter's cache checks overridden so one row counts as downloaded and the
 * other, when asked, as downloading. The tests read the row views for text and indicators, record
 * taps through the selection callback, and list the group ids of each row's context menu. Group 6
 * comes from the menu callback given to the adapter, so it leads every row's list.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	/**
	 * Track indexes passed to the adapter's tap callback, in order.
	 */
	private final List<Integer> selected = new ArrayList<>();

	/** Lays out two tracks: a remote one (downloading when asked) and a local one (cached, current). */
	private RecyclerView showRows(final boolean firstDownloading) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
				new String[] { "http://127.0.0.1/one.mp3", "two.wav" }, new String[] { "One", "Two" },
				new String[] { "First", "" }, new String[] { "remote", "asset" }).build();
		// Track 1 is current and Playing, so its row is expected to show the playing indicator.
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Playing;
		// The overrides replace the cache lookups: two.wav always counts as downloaded, and the
		// http track counts as downloading only when firstDownloading is set.
		PlaylistAdapter adapter = new PlaylistAdapter(activity, selected::add,
				(menu, trackIndex) -> menu.add(6, trackIndex, 0, "Track info"), playlist, R.layout.audio_list_row_audio528512) {
			@Override boolean isDownloaded(AudioItem item) { return item.uri.equals("two.wav"); }
			@Override boolean isDownloading(AudioItem item) { return firstDownloading && item.uri.startsWith("http"); }
		};
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// An exact 480 by 800 layout binds both rows and attaches them as children 0 and 1.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private static String groups(View row) {
		// The framework's internal menu builder lets the row's context menu be built and read
		// back.
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		StringBuilder groups = new StringBuilder();
		// Joins the group ids with spaces, giving strings such as "6 13 14".
		for (int i = 0; i < menu.size(); i++) groups.append(menu.getItem(i).getGroupId()).append(' ');
		return groups.toString().trim();
	}

	@Test
	public void rowsShowTheTrackAndItsStateAndATapSelectsIt() {
		RecyclerView recycler = showRows(false);
		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);

		assertEquals("One", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("First", ((TextView) first.findViewById(R.id.description)).getText().toString());
		// An empty description hides its view.
		assertEquals(View.GONE, second.findViewById(R.id.description).getVisibility());
		// The non-current row's indicator is INVISIBLE, which keeps its space, while the current
		// row's is VISIBLE.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.playing).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.playing).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.cache_state).getVisibility());
		assertEquals(recycler.getContext().getString(R.string.track_downloaded), ((TextView) second.findViewById(R.id.cache_state)).getText().toString());

		// Tapping the second row passes index 1 to the callback.
		second.performClick();
		assertEquals(1, (int) selected.get(0));
	}

	@Test
	public void contextMenuHoldsTheScreensEntriesAndTheCacheGroupsThatFit() {
		RecyclerView recycler = showRows(false);
		// remote, not cached: play + download, download, play
		assertEquals("6 11 12 14", groups(recycler.getChildAt(0)));
		// cached and current: play, pause, stop, reset position, delete cached file
		assertEquals("6 15 16 17 18 19", groups(recycler.getChildAt(1)));

		// while it downloads: cancel download, play
		assertEquals("6 13 14", groups(showRows(true).getChildAt(0)));
	}
}
