package com.privator.ali_bnmhmd;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows: title, description, a mark on the current track and the track's
 * download-cache state. A tap selects the track; a long press opens its context menu, built by the
 * screen and followed by the cache entries (groups 11 to 19) that fit the track. Each entry's item
 * id is the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackClickListener {
		void onTrackSelected(int position);
	}

	public interface OnTrackContextListener {
		void buildContextMenu(ContextMenu contextMenu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** Returns the track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) return;

		holder.title.setText(item.title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// The current track is marked while it plays or is paused; a stopped list marks no row.
		boolean playing = position == playlist.getCurrentIndex() && playlist.playbackState != AudioService.PlaybackState.Stopped;
		holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);

		int cacheState = isDownloaded(item) ? R.string.track_downloaded : isDownloading(item) ? R.string.track_downloading : 0;
		if (cacheState != 0) holder.cacheState.setText(cacheState);
		holder.cacheState.setVisibility(cacheState != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Whether the track's file is in the download cache (the map of the current cache file).
	 */
	boolean isDownloaded(AudioItem item) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheService.CURRENT_FILE);
		return cacheMap != null && cacheMap.isInCache(item.uri);
	}

	/**
	 * Whether the track is queued for or in a download.
	 */
	boolean isDownloading(AudioItem item) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheService.CURRENT_FILE);
		CacheItem.CacheState state = cacheMap != null ? cacheMap.getStatus(item.uri) : null;
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Adds the cache entries that fit the track: download (with or without playing) for a remote
	 * track that is not cached, cancel while it downloads, play, or pause and stop for the current
	 * track, reset of the saved position, and deletion of a cached file.
	 */
	void addCacheMenu(ContextMenu menu, int trackIndex) {
		AudioItem item = getItem(trackIndex);
		if (item == null) return;

		boolean downloaded = isDownloaded(item);
		boolean downloading = isDownloading(item);
		boolean current = trackIndex == playlist.getCurrentIndex();
		if (item.isRemote() && !item.source.isLive() && !downloaded && !downloading) {
			menu.add(11, trackIndex, 0, R.string.track_menu_play_and_download);
			menu.add(12, trackIndex, 0, R.string.track_menu_download);
		}
		if (downloading) menu.add(13, trackIndex, 0, R.string.track_menu_cancel_download);
		if (current) {
			menu.add(15, trackIndex, 0, R.string.track_menu_play);
			menu.add(16, trackIndex, 0, R.string.track_menu_pause);
			menu.add(17, trackIndex, 0, R.string.track_menu_stop);
		} else {
			menu.add(14, trackIndex, 0, R.string.track_menu_play);
		}
		if (current || downloaded) menu.add(18, trackIndex, 0, R.string.track_menu_reset_position);
		if (downloaded) menu.add(19, trackIndex, 0, R.string.track_menu_delete_cached_file);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View playing;
		final TextView cacheState;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			playing = row.findViewById(R.id.playing);
			cacheState = (TextView) row.findViewById(R.id.cache_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			int trackIndex = getAdapterPosition();
			if (trackIndex == RecyclerView.NO_POSITION) return;
			if (clickListener != null) clickListener.onTrackSelected(trackIndex);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int trackIndex = getAdapterPosition();
			if (trackIndex == RecyclerView.NO_POSITION) return;
			if (contextListener != null) contextListener.buildContextMenu(menu, trackIndex);
			addCacheMenu(menu, trackIndex);
		}
	}
}
