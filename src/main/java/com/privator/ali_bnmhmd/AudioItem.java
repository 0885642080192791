package com.privator.ali_bnmhmd;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a path relative to the playlist folder for a bundled asset,
 * or a URL for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The track-type strings of the screens' track arrays are these names
	 * in lower case: "asset", "remote", "live" and "playlist" (an expandable entry).
	 */
	public enum Source {
		ASSET, REMOTE, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/** The source named by a track-type string of the track arrays. */
		public static Source fromType(String type) {
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem NONE = new AudioItem(null, null, null, Source.ASSET);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** A placeholder that is the same track as no real item. */
	public static AudioItem none() {
		return NONE;
	}

	/** True when the uri can be opened outside the app (not a bundled asset path). */
	public boolean hasUri() {
		return uri != null && uri.length() > 0 && source != Source.ASSET;
	}

	/** True for a bundled asset, opened from the playlist folder. */
	public boolean hasAssetPath() {
		return source == Source.ASSET && uri != null && uri.length() > 0;
	}

	/** True for a track fetched over the network: a remote file or a live stream. */
	public boolean isRemote() {
		return source == Source.REMOTE || source == Source.LIVE;
	}

	/** The same track: same uri from the same source. */
	public boolean sameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && source == other.source;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && a.sameTrack(b);
	}

	// Parcelable.
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString(), description = in.readString(), uri = in.readString();
			AudioItem item = new AudioItem(uri, title, description, null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
