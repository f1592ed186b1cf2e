/*
 * Fills RecyclerView rows from a Playlist that may be null or replaced at any time, reading each
 * track's state from the shared audio cache map on every bind. The icon is chosen from the
 * playlist's current index, its player state and the cache entry. The context menu reads the same
 * three sources. Taps and long presses pass the holder's adapter position back to the screen,
 * which must map it onto the same playlist.
 */
package com.dev.app.malham.barrakat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title, description and its state in the
 * shared audio cache (downloading, downloaded, playing). A tap goes to the ItemClickListener; a
 * long press opens the row's context menu: the screen's own entries first, then the playback and
 * download entries that fit the row's state. Each entry's group is the action and its id the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int layoutRes;
	/**
	 * Null means an empty list: getItemCount returns 0, so onBindViewHolder never runs without a
	 * playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int layoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layoutRes = layoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh, because any number of rows may differ between the old and the new
		// playlist.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An empty or null description is hidden with GONE, so the row does not keep a blank line.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		CacheItem cacheItem = getCacheItem(item);
		CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
		int icon = 0;
		// A current track that is paused still counts as loaded, because only Stopped clears it.
		boolean loaded = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
		// The order sets priority: playing beats downloading, and downloading beats downloaded. So
		// a downloaded track that is playing shows the playing icon, and 0 means no icon.
		if (loaded || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED) {
			icon = R.drawable.ic_status_playing;
		} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			icon = R.drawable.ic_status_downloading;
		} else if (cacheItem != null && cacheItem.downloaded) {
			icon = R.drawable.ic_status_downloaded;
		}
		holder.statusIcon.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
		// The image is set only for a real resource, since 0 names none.
		if (icon != 0) {
			holder.statusIcon.setImageResource(icon);
		}
		// The current track's row is activated whatever its cache state, so the layout can mark
		// it.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	/** The row's entry in the shared audio cache, or null when it has none. */
	private static CacheItem getCacheItem(AudioItem item) {
		// The map is looked up on every call and may be null, in which case no row has a cache
		// entry.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		return cache != null && item.uri != null && cache.contains(item.uri) ? cache.getItem(item.uri) : null;
	}

	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView statusIcon;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			description = (TextView) view.findViewById(R.id.description);
			statusIcon = (ImageView) view.findViewById(R.id.status_icon);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's entries come first and are added even when the row has no item.
			menuListener.onCreateItemContextMenu(menu, position);
			AudioItem item = playlist != null ? playlist.getItem(position) : null;
			if (item == null) return;
			CacheItem cacheItem = getCacheItem(item);
			CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
			boolean current = playlist.isCurrentIndex(position);
			// Only Playing counts, so a paused current track gets a play entry rather than pause.
			boolean playing = current && playlist.playerState == AudioService.PlayerState.Playing;
			if (!playing) {
				// Web urls get group 15 with the stream label, and others get 14 with play. The id
				// is always the row's position.
				menu.add(item.isWebUrl() ? 15 : 14, position, 0, item.isWebUrl() ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play);
			} else {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			// A paused current track thus offers both play and stop.
			if (current && playlist.playerState != AudioService.PlayerState.Stopped) {
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Restart is offered for the current track or any track with saved progress above 0.
			if (current || (cacheItem != null && cacheItem.progress > 0)) {
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			}
			// At most one download branch applies. For example, a queued track gets only cancel,
			// and a downloaded one gets only delete. A downloadable non-live track with no
			// download gets both download entries.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem != null && cacheItem.downloaded) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
}
