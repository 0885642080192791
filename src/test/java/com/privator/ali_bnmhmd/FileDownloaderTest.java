/*
 * Tests the downloader IntentService against a local HTTP server with three endpoints: a 3000-byte
 * audio body, an empty HTML page, and a slow audio stream that pauses after its first megabyte
 * until released. Each test calls onHandleIntent on a fresh service, directly or on a worker
 * thread for the slow case. actions() then idles the main looper and lists the recorded broadcast
 * actions in order. The two latches let the cancel test send ACTION_CANCEL while the transfer is
 * paused mid-stream.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private HttpServer server;
	private String base;
	private List<Intent> received;
	/**
	 * Filled with i cast to byte, so values repeat every 256 (audio[256] is 0) and a misplaced
	 * chunk would change the compared file.
	 */
	private final byte[] audio = new byte[3000];
	/**
	 * Counted down once the slow handler has flushed its first megabyte.
	 */
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	/**
	 * Holds the slow handler until the cancel is sent or the test ends.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// The fixed length of 3000 gives the downloader a total; the progress test expects
			// both counts to equal it.
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio);
			}
		});
		server.createContext("/page", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// Length 0 selects chunked transfer; the body closes empty, and only the text/html
			// type matters to the test.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().close();
		});
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// Length 0 means chunked transfer with no Content-Length, so the client cannot know
			// the total.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// Sends 1 MiB and flushes it to the client before signalling, then waits up to ten
				// seconds before the remaining 3 MiB.
				out.write(new byte[1024 * 1024]);
				out.flush();
				firstChunkSent.countDown();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[3 * 1024 * 1024]);
			} catch (Exception ignored) {
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The prefix is empty because the BROADCAST_ constants are full action names.
		received = LocalBroadcasts.record("", FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
	}

	@After
	public void tearDown() {
		// Releases a held slow handler so its thread ends instead of waiting out its ten seconds.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Every request names the source URL, the target path and text/html as the one refused MIME
	 * type.
	 */
	private Intent download(String path, File to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + path);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
		return intent;
	}

	private List<String> actions() {
		// Idles first so broadcasts posted during the download reach the receiver before the list
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction());
		return actions;
	}

	@Test
	public void downloadsToPathWithProgress() throws Exception {
		File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.wav");
		FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
		// Runs on the test thread; the call returns only after the download ends.
		service.onHandleIntent(download("/track.wav", to));

		List<String> actions = actions();
		assertEquals(FileDownloader.BROADCAST_DOWNLOADING, actions.get(0));
		assertTrue(actions.contains(FileDownloader.BROADCAST_PROGRESS));
		assertEquals(FileDownloader.BROADCAST_DOWNLOADED, actions.get(actions.size() - 1));
		Intent progress = received.get(actions.indexOf(FileDownloader.BROADCAST_PROGRESS));
		// indexOf finds the first PROGRESS broadcast, which for the 3000-byte body is expected to
		// report 3000 of 3000.
		assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
		assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
		Intent done = received.get(actions.size() - 1);
		assertEquals(base + "/track.wav", done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
		assertEquals(to.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void unacceptableMimeTypeGivesError() {
		File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.wav");
		FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
		// The /page reply is text/html, which the request refuses, so the last broadcast must be
		// ERROR with a message.
		service.onHandleIntent(download("/page", to));

		List<String> actions = actions();
		assertEquals(FileDownloader.BROADCAST_ERROR, actions.get(actions.size() - 1));
		assertFalse(actions.contains(FileDownloader.BROADCAST_DOWNLOADED));
		assertNotNull(received.get(actions.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void cancelForRunningUriGivesCancelled() throws Exception {
		File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "slow.wav");
		FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
		// onHandleIntent blocks while the slow handler waits, so it runs on a worker and the
		// cancel is sent from this thread.
		Thread worker = new Thread(() -> service.onHandleIntent(download("/slow.wav", to)));
		worker.start();
		// Waits until a megabyte has gone out, so the download is under way.
		assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
		cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.wav");
		// The cancel goes through onStartCommand of the same instance, with the same URI as the
		// running download.
		service.onStartCommand(cancel, 0, 1);
		// Releasing lets the stream go on so the download can end; join is bounded at ten seconds.
		release.countDown();
		worker.join(10000);

		List<String> actions = actions();
		assertTrue(actions.contains(FileDownloader.BROADCAST_CANCELLED));
		assertFalse(actions.contains(FileDownloader.BROADCAST_DOWNLOADED));
		assertFalse(actions.contains(FileDownloader.BROADCAST_ERROR));
		// No partial file is left to pass for the whole track.
		assertFalse(to.exists());
	}
}
