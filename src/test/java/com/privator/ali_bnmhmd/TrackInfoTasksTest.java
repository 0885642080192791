/*
 * Tests three background tasks that read track information. StreamInfoTask fetches a status page
 * from a stream's server and reports metadata or an error to a listener, AssetInfoTask reads tags
 * through an asset file descriptor, and IcecastInfoTask reads tags from a remote URL. Each test
 * runs a task with execute, blocks on get until the background work ends, and then idles the main
 * looper so the callback posted there runs. Tags are faked through ShadowMediaMetadataRetriever,
 * keyed by DataSource. Pages come from a loopback HttpServer, which is stopped after each test.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Records what a StreamInfoTask reports. */
	private static class Listener implements StreamInfoTask.DownloadListener {
		/**
		 * Holds metadata objects and error strings in the order the task reported them.
		 */
		final List<Object> calls = new ArrayList<>();

		@Override
		public void onMetadata(StreamMetadata metadata) {
			calls.add(metadata);
		}

		@Override
		public void onError(String html, int statusCode) {
			// An error is kept as "url code", for example the URL followed by " -3".
			calls.add(html + " " + statusCode);
		}
	}

	/** Serves the page at /7.html only; returns the base URL. */
	private String serve(String page) throws Exception {
		// Port 0 lets the system pick a free port, which the returned base URL reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * get waits only for the background part; the listener is called from the main looper, so the
	 * idle is what delivers its calls.
	 */
	private static Listener runStreamTask(String streamUrl) throws Exception {
		Listener listener = new Listener();
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute(streamUrl);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return listener;
	}

	@Test
	public void streamInfoTaskReadsStatusPageOfStreamServer() throws Exception {
		// The body's comma list maps in order to 12 current, 1 online, 40 peak, 100 max, 9 total
		// listeners and 128 bitrate; all the rest, comma included, becomes the name "Band - Song,
		// live".
		String base = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Band - Song, live</body></html>");

		// The URL ends in /stream, but only /7.html is served, so metadata can only arrive if the
		// task asks for that page on the stream's server.
		Listener listener = runStreamTask(base + "/stream");

		assertEquals(1, listener.calls.size());
		StreamMetadata metadata = (StreamMetadata) listener.calls.get(0);
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(9, metadata.totalListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Band - Song, live", metadata.getStreamName());
	}

	@Test
	public void streamInfoTaskReportsFailedStreamUrlThenEmptyMetadata() throws Exception {
		String malformed = serve("<html><body>no status here</body></html>") + "/live";
		Listener listener = runStreamTask(malformed);
		// A page without the number list is reported as an error with the URL and -3, followed by
		// the shared empty metadata instance.
		assertEquals(malformed + " -3", listener.calls.get(0));
		assertSame(StreamMetadata.empty(), listener.calls.get(1));

		server.stop(0);
		// With the server stopped the connection fails, and the error code becomes -1 while the
		// empty metadata still follows.
		listener = runStreamTask(malformed);
		assertEquals(malformed + " -1", listener.calls.get(0));
		assertSame(StreamMetadata.empty(), listener.calls.get(1));
	}

	@Test
	public void assetInfoTaskReadsTagsOfAsset() throws Exception {
		// A real 16-byte file gives the descriptor the shadow keys its fake tags on.
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[16]);
		}
		boolean[] closed = {false};
		// Closing a real descriptor needs java.io opened to Robolectric on this JDK: record it instead.
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// Built from the same descriptor, offset and length, so it equals the source the task
		// hands to the retriever and the fake tags are found.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 16);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		List<TrackInfo> results = new ArrayList<>();

		AssetInfoTask task = new AssetInfoTask(results::add);
		task.execute(afd);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, results.size());
		assertEquals("Artist", results.get(0).artist);
		assertEquals("Album", results.get(0).album);
		assertEquals("1999", results.get(0).year);
		// The close override records that the task closes the descriptor it was given.
		assertTrue(closed[0]);
	}

	@Test
	public void icecastInfoTaskReadsTagsOfRemoteFileAndNullWhenUnreadable() throws Exception {
		String uri = "http://127.0.0.1:9/track.mp3";
		// The shadow answers only for a data source equal to this key: the URL with an empty
		// header map.
		DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
		String bad = "http://127.0.0.1:9/bad.mp3";
		// Registering an exception for this source makes the retriever fail on it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		List<TrackInfo> results = new ArrayList<>();

		IcecastInfoTask task = new IcecastInfoTask(results::add);
		task.execute(uri);
		task.get();
		// An AsyncTask can run only once, so the second URL needs a new task.
		task = new IcecastInfoTask(results::add);
		task.execute(bad);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Remote artist", results.get(0).artist);
		// Only the artist was registered, so the album comes back null.
		assertNull(results.get(0).album);
		// The unreadable URL still reports, but with null instead of a TrackInfo.
		assertNull(results.get(1));
	}
}
