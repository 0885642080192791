package com.privator.ali_bnmhmd;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and play modes. The id has the form
 * "folder/name"; its folder part is the assets folder that bundled tracks are opened from.
 */
public class Playlist {

	public enum AutoMode { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a prev/next request; AUTOMATIC is the end of a track. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** Application context kept for opening bundled playlist files while expanding. */
	private static Context assetContext;

	public String id;
	public String title;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public String folder;
	public String playerClassName;
	public AutoMode autoMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/** The tracks; a builder can start from another playlist's entries. */
	public final List<AudioItem> entries = new ArrayList<>();
	private int currentIndex = -1;

	private static void keepContext(Context context) {
		if (context != null) assetContext = context.getApplicationContext();
	}

	/** True when the track types hold an expandable entry, which a playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		keepContext(context);
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) return true;
		}
		return false;
	}

	/** Nothing is kept between comparisons, so there is nothing to reset. */
	public static void reset() {
	}

	public int size() {
		return entries.size();
	}

	/** An equivalent list: the same playlist id. */
	public boolean sameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** An equivalent list holding the same tracks in the same order, at the same current track. */
	public boolean equalsPlaylist(Playlist other) {
		if (!sameAs(other) || other.size() != size() || other.currentIndex != currentIndex) return false;
		for (int i = 0; i < size(); i++) {
			if (!entries.get(i).sameTrack(other.entries.get(i))) return false;
		}
		return true;
	}

	/** Puts the tracks in random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(entries);
		if (current != null) currentIndex = entries.indexOf(current);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < entries.size();
	}

	/** null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? entries.get(index) : null;
	}

	/** True when the track at index has something to play (not an unexpanded entry). */
	public boolean canPlay(int index) {
		AudioItem item = getItem(index);
		return item != null && item.uri != null && item.uri.length() > 0
				&& item.source != AudioItem.Source.PLAYLIST;
	}

	/** True when the track at index is the current track. */
	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).sameTrack(item)) return i;
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < entries.size(); i++) {
			if (uri != null && uri.equals(entries.get(i).uri)) return i;
		}
		return -1;
	}

	/** Moves back one track; from the first track only ALL_TRACKS wraps to the last. */
	public boolean moveToPrevious() {
		if (entries.isEmpty()) return false;
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = entries.size() - 1;
		} else {
			currentIndex = 0;
			return false;
		}
		return true;
	}

	/**
	 * Moves on one track and returns false when there is none. At the end of a track ONE_TRACK stays
	 * on it; after the last track ALL_TRACKS wraps to the first.
	 */
	public boolean moveToNext(AdvanceMode mode) {
		if (entries.isEmpty()) return false;
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex < entries.size() - 1) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/** Path of a bundled asset, relative to the assets root. */
	String assetPath(String uri) {
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	private static String folderOf(String id) {
		int slash = id != null ? id.lastIndexOf('/') : -1;
		return slash > 0 ? id.substring(0, slash) : "";
	}


	/**
	 * Builds a playlist from the parallel track arrays. build() expands each expandable entry (a
	 * .m3u file, a URL or an asset path in the playlist folder) into its tracks; it runs on a worker
	 * thread and can be cancelled from another one.
	 */
	public static class PlaylistBuilder {
		public String playlistKey;
		public String title;
		public String creator;
		public String info;
		public String annotation;
		public String image;
		public String playerClassName;
		public AutoMode autoMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The assets folder; by default the folder part of playlistKey. */
		public String folder;
		/** Tracks the built playlist starts with, before those of the track arrays. */
		public List<AudioItem> entries = new ArrayList<>();

		private String[] files = new String[0], titles, descriptions, types;
		private volatile boolean running, done, cancelled;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			keepContext(context);
		}

		public PlaylistBuilder(String id, String title) {
			this.playlistKey = id;
			this.title = title;
		}

		public PlaylistBuilder withTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			keepContext(context);
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** Not started yet. */
		public boolean isPending() {
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}

		/** The playlist, or null when cancelled or when an expandable entry cannot be read. */
		public Playlist build() {
			running = true;
			try {
				Playlist playlist = new Playlist();
				playlist.id = playlistKey;
				playlist.title = title;
				playlist.creator = creator;
				playlist.info = info;
				playlist.annotation = annotation;
				playlist.image = image;
				playlist.playerClassName = playerClassName;
				playlist.autoMode = autoMode;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.folder = folder != null ? folder : folderOf(playlistKey);
				playlist.entries.addAll(entries);
				for (int i = 0; i < files.length; i++) {
					if (cancelled) return null;
					String description = at(descriptions, i);
					AudioItem.Source source = AudioItem.Source.fromType(at(types, i));
					if (source == AudioItem.Source.PLAYLIST) {
						expand(playlist, files[i], description);
					} else {
						playlist.entries.add(new AudioItem(files[i], at(titles, i), description, source));
					}
				}
				if (cancelled) return null;
				if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				running = false;
				done = true;
			}
		}

		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : "";
		}

		/**
		 * Adds the entries of a .m3u file: "#EXTINF:seconds,title" names the next entry, other "#"
		 * lines are skipped. A URL entry is a remote track; a relative entry is resolved against
		 * the file's URL, or for a bundled file it is an asset beside it.
		 */
		private void expand(Playlist playlist, String file, String description) throws IOException {
			boolean remote = file.contains("://");
			InputStream in;
			if (remote) {
				HttpURLConnection c = (HttpURLConnection) new URL(file).openConnection();
				connection = c;
				if (cancelled) return;
				int code = c.getResponseCode();
				if (code / 100 != 2) {
					connection = null;
					c.disconnect();
					throw new IOException("HTTP " + code + " for " + file);
				}
				in = c.getInputStream();
			} else {
				if (assetContext == null) throw new IOException("No context to open " + file);
				in = assetContext.getAssets().open(playlist.assetPath(file));
			}
			String base = file.lastIndexOf('/') >= 0 ? file.substring(0, file.lastIndexOf('/') + 1) : "";
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line, entryTitle = null;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						entryTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						AudioItem.Source source = AudioItem.Source.ASSET;
						String uri = line;
						if (line.contains("://")) {
							source = AudioItem.Source.REMOTE;
						} else if (remote) {
							source = AudioItem.Source.REMOTE;
							uri = new URL(new URL(file), line).toString();
						} else {
							uri = base + line;
						}
						String name = entryTitle != null ? entryTitle : line.substring(line.lastIndexOf('/') + 1);
						playlist.entries.add(new AudioItem(uri, name, description, source));
						entryTitle = null;
					}
				}
			} finally {
				connection = null;
			}
		}
	}


	/** A playlist saved as JSON in the app's private files, with the time it was saved. */
	public static class PlaylistFile {

		public enum CancelMode { NONE, ABORT }

		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** Save time in ms. */
		public long timestamp;

		private Playlist playlist;
		private volatile boolean loading, saving;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.ABORT;
		}

		/** A load or save that fails throws, so one that returned has not failed. */
		public boolean hasFailed() {
			return false;
		}

		/** Throws FileNotFoundException when the file does not exist. */
		public void load(Context context, String fileName) throws IOException {
			loading = true;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled()) return;
					bytes.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				loading = false;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			saving = true;
			try {
				if (isCancelled()) return;
				timestamp = System.currentTimeMillis();
				JSONObject json = toJson(playlist);
				json.put("timestamp", timestamp);
				try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		/** The loaded playlist. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id).put("title", playlist.title).put("creator", playlist.creator)
					.put("info", playlist.info).put("annotation", playlist.annotation).put("image", playlist.image)
					.put("folder", playlist.folder).put("playerClassName", playlist.playerClassName)
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex);
			if (playlist.autoMode != null) json.put("autoMode", playlist.autoMode.name());
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.entries) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("album", item.album).put("artist", item.artist)
						.put("year", item.year).put("source", item.source.name()));
			}
			return json.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.creator = json.optString("creator", null);
			playlist.info = json.optString("info", null);
			playlist.annotation = json.optString("annotation", null);
			playlist.image = json.optString("image", null);
			playlist.folder = json.optString("folder", null);
			playlist.playerClassName = json.optString("playerClassName", null);
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.optInt("currentIndex", -1);
			if (json.has("autoMode")) playlist.autoMode = AutoMode.valueOf(json.getString("autoMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
				item.album = track.optString("album", null);
				item.artist = track.optString("artist", null);
				item.year = track.optString("year", null);
				playlist.entries.add(item);
			}
			return playlist;
		}
	}
}
