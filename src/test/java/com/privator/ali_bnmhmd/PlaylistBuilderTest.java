/*
 * Checks that building a playlist expands a remote "playlist" entry by fetching an M3U file from a
 * loopback server, and that an unreadable or cancelled fetch makes build return null.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// An absolute URL titled by its EXTINF line, then a relative path with no EXTINF; the
			// test expects the relative one resolved against the list's URL and titled by its file
			// name.
			byte[] body = "#EXTM3U\n#EXTINF:12,First\nhttp://example.invalid/one.mp3\nsub/two.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void remoteExpandableEntryBecomesItsTracks() {
		Playlist playlist = new Playlist.PlaylistBuilder("Audio528512/list", "Tones")
				.addTracks(new String[]{"tone_a.wav", base + "list.m3u"}, new String[]{"Tone A", "Feed"},
						new String[]{"", "From the feed"}, new String[]{"asset", "playlist"})
				.build();

		// One asset plus the two entries of the list gives three tracks.
		assertEquals(3, playlist.size());
		assertEquals("First", playlist.getItem(1).title);
		assertEquals("http://example.invalid/one.mp3", playlist.getItem(1).uri);
		assertEquals(base + "sub/two.mp3", playlist.getItem(2).uri);
		assertEquals("two.mp3", playlist.getItem(2).title);
		// Tracks taken from the list are remote and keep the feed entry's description.
		assertEquals(AudioItem.Source.REMOTE, playlist.getItem(2).source);
		assertEquals("From the feed", playlist.getItem(2).description);
	}

	@Test
	public void unreadableOrCancelledExpansionGivesNoPlaylist() {
		// The server has no context for missing.m3u, so the fetch gets a 404.
		Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("Audio528512/list", "Tones")
				.addTracks(new String[]{base + "missing.m3u"}, new String[]{"Feed"}, new String[]{""}, new String[]{"playlist"});
		assertNull(missing.build());

		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Audio528512/list", "Tones")
				.addTracks(new String[]{base + "list.m3u"}, new String[]{"Feed"}, new String[]{""}, new String[]{"playlist"});
		// Cancelling before build is expected to stop the expansion even for a list that can be
		// read.
		cancelled.cancel();
		assertNull(cancelled.build());
	}
}
