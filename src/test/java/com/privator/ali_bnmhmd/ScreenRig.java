package com.privator.ali_bnmhmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * A screen opened from the launcher, with AudioService, AudioCacheService and the screen's playlist manager built by
 * Robolectric and run by hand. As a rule it builds the services before each test and destroys the screen and the
 * services after it: LocalBroadcastManager outlives a test, so they must drop their receivers.
 */
class ScreenRig<S extends Activity, M extends IntentService> extends ExternalResource {
	final Application app = RuntimeEnvironment.getApplication();
	private final Class<S> screenClass;
	private final Class<M> managerClass;
	private final BiConsumer<M, Intent> handler;
	private final Intent bindAudio = new Intent("com.privator.ali_bnmhmd.audio.action.START", null, app, AudioService.class);
	private final Intent bindCache = new Intent(app, AudioCacheService.class);
	/** The started intents that no built service took, oldest first. */
	private final List<Intent> started = new ArrayList<>();
	private boolean tasksInPlace;
	private HttpServer server;
	/** The requests the loopback server of {@link #serve} has answered. */
	final AtomicInteger requests = new AtomicInteger();
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	AudioService audioService;
	AudioCacheService cacheService;
	M manager;
	ActivityController<S> controller;
	S screen;

	/** The handler is the manager's onHandleIntent, which only the manager's package may call. */
	ScreenRig(Class<S> screenClass, Class<M> managerClass, BiConsumer<M, Intent> handler) {
		this.screenClass = screenClass;
		this.managerClass = managerClass;
		this.handler = handler;
	}

	/** Runs AsyncTasks at once, so that no test races them; their results still go through the main looper. */
	ScreenRig<S, M> runTasksInPlace() {
		tasksInPlace = true;
		return this;
	}

	@Override
	protected void before() {
		// Every track lasts three seconds; bundled tones are played through asset descriptors, a new source on every open.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		if (tasksInPlace)
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		audioService = audio.get();
		cacheService = cache.get();
		manager = Robolectric.buildService(managerClass).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, new ComponentName(app, AudioService.class), audioService.onBind(bindAudio));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));
	}

	@Override
	protected void after() {
		if (controller != null)
			controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		manager.onDestroy();
		audio.destroy();
		cache.destroy();
		AudioCacheService.registerCacheMap(AudioCacheService.CURRENT_FILE, null);
		if (server != null)
			server.stop(0);
	}

	/** Opens the screen the way a user does, by its entry in the launcher's list, and runs what it starts. */
	S open() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int row = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes)).indexOf(screenClass.getName());
		((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
		controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		runServices();
		return screen;
	}

	/** Hands the intents the app started to the built services, until none is left (binds are listed too). */
	void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) continue;
			if (name.equals(AudioService.class.getName())) audioService.onStartCommand(intent, 0, 1);
			else if (name.equals(AudioCacheService.class.getName())) cacheService.onStartCommand(intent, 0, 1);
			else if (name.equals(managerClass.getName())) handler.accept(manager, intent);
			else started.add(intent);
		}
	}

	/**
	 * Starts a loopback server that answers every path with the status and the page the supplier gives at that time
	 * (no body for null), and returns the URL of a stream on it. The rig stops it after the test.
	 */
	String serve(int status, Supplier<String> page) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String text = page.get();
			byte[] body = text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(status, text != null ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/**
	 * Mounts the storage and makes the current cache map one that holds two downloaded tracks: kept, whose file is
	 * there, and gone, whose file is not.
	 */
	AudioCacheMap seedCache(String kept, String gone) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheMap map = new AudioCacheMap(null);
		File file = File.createTempFile(kept, null);
		map.setFilePath(kept, file.getPath());
		map.setDownloaded(kept, true);
		map.setFilePath(gone, file.getPath() + ".gone");
		map.setDownloaded(gone, true);
		AudioCacheService.registerCacheMap(AudioCacheService.CURRENT_FILE, map);
		return map;
	}

	/** The text of a view of the dialog shown last. */
	String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** The last started intent that no built service took. */
	Intent lastStarted() {
		return started.get(started.size() - 1);
	}

	/** The screen's list, laid out on a 480 x 800 screen. */
	RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	/** Selects a context-menu item as the menu hands it over (the track's position as its id); runs no service. */
	boolean select(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return screen.onContextItemSelected(item);
	}

	/** Selects the item of the given group in the context menu the row itself builds. */
	void selectFromMenu(int group, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) screen.onContextItemSelected(menu.getItem(i));
		}
		runServices();
	}
}
