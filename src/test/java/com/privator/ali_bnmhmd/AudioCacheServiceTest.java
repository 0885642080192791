/*
 * Exercises the audio cache service under Robolectric against a loopback HTTP server that serves a
 * fixed body at /a.mp3 and can hold its reply until a latch is released. Each test drives the
 * service through onStartCommand or its public methods. runStartedServices then replays every
 * queued started-service intent through the matching IntentService's onHandleIntent and idles the
 * main looper, so local broadcasts reach the cache service. The requested and release latches let
 * the cancel test interrupt a download while the response is pending. Every service from
 * newCacheService is destroyed in tearDown.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the intent actions and extras the tests build, such as P + "extra.FROM_URI".
	 */
	private static final String P = "com.privator.ali_bnmhmd.";
	/**
	 * Bytes served as the track; the download test compares the cached file with them byte for
	 * byte, so they need not be real audio.
	 */
	private static final byte[] BODY = "RIFF-not-really-audio".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down when the handler gets a request, so a test can wait until a download is in
	 * flight.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * The handler reads this field at request time, so a test can replace it before downloading; a
	 * count of zero lets the reply go out at once.
	 */
	private CountDownLatch release = new CountDownLatch(0);
	private HttpServer server;
	private String url;
	/**
	 * Every controller built by newCacheService, kept so tearDown can destroy each one.
	 */
	private final List<ServiceController<AudioCacheService>> created = new ArrayList<>();
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Set before newCacheService runs at the end of setUp, so the service sees mounted storage
		// from creation.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask work on the calling thread, so it finishes inside the call that executes
		// it and the assertions after that call see its results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; the URL below reads it back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Signals the request, waits for release, then replies 200 with audio/mpeg and BODY; any
		// path without a context, such as /missing.mp3, gets the server's own 404.
		server.createContext("/a.mp3", exchange -> {
			requested.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				// handle may only throw IOException, so the interruption is rethrown unchecked.
				throw new RuntimeException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
		// Builds the track URL from the bound host and the chosen port.
		url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/a.mp3";
		service = newCacheService();
	}

	/** LocalBroadcastManager outlives a test, so each service is destroyed to drop its receivers. */
	@After
	public void tearDown() {
		// stop(0) closes the server without waiting for open exchanges.
		server.stop(0);
		for (ServiceController<AudioCacheService> controller : created)
			controller.destroy();
	}

	/**
	 * Builds and creates a service, records its controller for tearDown and returns the instance.
	 */
	private AudioCacheService newCacheService() {
		created.add(Robolectric.buildService(AudioCacheService.class).create());
		return created.get(created.size() - 1).get();
	}

	/** Hands each started service intent to its IntentService, running the broadcasts after each. */
	private void runStartedServices() throws Exception {
		// onHandleIntent is protected, so it is looked up on IntentService and made accessible
		// once; the same Method then serves every subclass.
		final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Idles first so work already posted to the main looper runs before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the app's started-service queue; a service handled here may start more, and the
		// same loop takes those too.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			// Resolves the class from the intent's component; a started service that is not an
			// IntentService throws ClassCastException here.
			final Class<? extends IntentService> c = Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class);
			// Each intent gets a fresh service built with it, and onHandleIntent runs on this
			// thread, so its work ends before the looper is idled.
			handle.invoke(Robolectric.buildService(c, i).create().get(), i);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadIntentFetchesTheFileAndStartsTheAutoplayIntent() throws Exception {
		// The test expects this action to be broadcast once the download ends.
		final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
			.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
		runStartedServices();

		// Read after runStartedServices has delivered the downloader's broadcasts to the cache
		// service.
		final CacheItem item = service.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
		assertTrue(item.downloaded);
		assertArrayEquals(BODY, Files.readAllBytes(new File(item.path).toPath()));
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The service is expected to leave the foreground once nothing is downloading.
		assertTrue(shadowOf(service).isForegroundStopped());
		// A track already in the cache is not fetched again and leaves no download notification.
		service.download(url);
		assertTrue(shadowOf(service).isForegroundStopped());
		// An empty queue shows the second download call sent nothing to the downloader.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void failedDownloadReportsItsMessageForTheTrack() throws Exception {
		// Records ERROR broadcasts, which name the failing track and carry a message.
		final List<Intent> errors = LocalBroadcasts.record(P + "AudioCache.broadcast.", "ERROR");
		// A path the server has no context for, so the request gets a 404.
		final String missing = url.replace("a.mp3", "missing.mp3");
		service.download(missing);
		runStartedServices();

		assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).status);
		assertEquals(missing, errors.get(0).getStringExtra(P + "extra.FILE"));
		// The message is expected to carry the HTTP status code.
		assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		// The handler now blocks after counting down requested, keeping the download open.
		release = new CountDownLatch(1);
		service.download(url);
		final Intent download = shadowOf(app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		// onHandleIntent blocks in the HTTP read until release is counted down, so it runs on its
		// own thread.
		final Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// Waits until the server has the request, so the cancel below arrives while the download
		// runs.
		requested.await();

		// cancelDownload queues a started-service intent; it goes to the same downloader through
		// onStartCommand, so it reaches the running download and not a new service.
		service.cancelDownload(url);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The server replies only after the cancel is in place.
		release.countDown();
		// join waits for onHandleIntent to return; idling then delivers the downloader's
		// broadcasts to the cache service.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).status);
		assertFalse(service.isInCache(url));
	}

	@Test
	public void deleteIntentDeletesTheCachedFile() throws Exception {
		// An empty file registered as the cached copy of the URL; DELETE is expected to remove
		// both the file and the entry.
		final File file = new File(app.getFilesDir(), "d.mp3");
		file.createNewFile();
		// cacheMap is edited directly, so no download is needed.
		service.cacheMap.setFilePath(url, file.getPath());
		service.cacheMap.setDownloaded(url, true);

		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(file.exists());
		assertFalse(service.isInCache(url));
	}

	@Test
	public void savedCacheFileLoadsBack() throws Exception {
		// setCurrentFile may start other services; runStartedServices runs them before the map is
		// edited.
		service.setCurrentFile("saved.dat");
		runStartedServices();
		service.cacheMap.setFilePath(url, "/x/a.mp3");
		service.cacheMap.setDownloaded(url, true);
		// SAVE_CACHE writes the edited map to the named file.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
		runStartedServices();

		// Registers null under saved.dat, so the second service has to read the map back from the
		// file.
		AudioCacheService.registerCacheMap("saved.dat", null);
		final AudioCacheService other = newCacheService();
		other.setCurrentFile("saved.dat");
		runStartedServices();

		assertTrue(other.isInCache(url));
		assertEquals("/x/a.mp3", other.getFilePath(url));
	}

	@Test
	public void screenCacheFileIsMergedAndDeleted() throws Exception {
		// A map saved straight to screen.dat before the service touches it.
		final AudioCacheMap screenMap = new AudioCacheMap(null);
		screenMap.setDownloaded(url, true);
		screenMap.save(app.getFileStreamPath("screen.dat"));
		service.setCurrentFile("shared.dat");
		runStartedServices();

		// mergeAndDelete is expected to add screen.dat's entries to the current map and remove the
		// file.
		service.mergeAndDelete("screen.dat");
		runStartedServices();

		assertTrue(service.isInCache(url));
		assertFalse(app.getFileStreamPath("screen.dat").exists());
	}

	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		// The download is queued while first.dat is current, and second.dat becomes current before
		// the downloader runs.
		service.setCurrentFile("first.dat");
		service.download(url);
		service.setCurrentFile("second.dat");
		runStartedServices();

		// The finished download is expected to land in first.dat on disk, not in the now current
		// map.
		assertFalse(service.hasItem(url));
		assertTrue(AudioCacheMap.load(app.getFileStreamPath("first.dat")).isInCache(url));
	}

	@Test
	public void downloadStartedBeforeTheFirstCacheFileIsKept() throws Exception {
		// DOWNLOAD arrives before any cache file is set; the entry is expected to survive into
		// audio_cache.dat once that file becomes current.
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
		service.setCurrentFile("audio_cache.dat");
		runStartedServices();

		assertTrue(service.isInCache(url));
	}
}
