/*
 * Binds each row from the shared Playlist and from the screens' cache entry for its track. Every
 * row is redrawn when setPlaylist swaps the list or a cache status broadcast arrives. The
 * broadcast receiver is registered only while the adapter is attached to a RecyclerView. Each
 * RowHolder forwards taps and context-menu requests with its adapter position. addItemEntries
 * derives the menu entries from the same player state and cache entry that the row displays.
 */
package com.mivorio.dev614087.app981877;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist as the rows of an audio screen. A row holds the track's title and
 * description, the current track's row shows whether it plays or is paused, and a track in the
 * cache shows its download state. A tap on a row and a long press, which opens the row's context
 * menu, go to the screen's listeners with the row's position. The menu gets the screen's entries
 * and then the player and cache entries the row's state allows; their groups are the actions the
 * screens' onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		/** position may be RecyclerView.NO_POSITION when the row has left the list. */
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		/** Adds the row's entries; an entry's item id is the position, its group the action. */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Replaced by setPlaylist; a null playlist gives an empty list.
	 */
	private Playlist playlist;

	/** The rows are redrawn on each change of a cache entry's state. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any status change redraws every row; the intent's content is not read.
			notifyDataSetChanged();
		}
	};

	/**
	 * rowLayout is the screen's row, holding the ids row_title, row_description, row_play_state
	 * and row_cache_state.
	 */
	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * The track at the position, or null when there is no playlist or no such track.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	/**
	 * The track's entry in the cache, or an empty one while the cache has none.
	 */
	static CacheItem getCacheItem(AudioItem item) {
		// An empty CacheItem stands in when getCache gives null or there is no item, so
		// onBindViewHolder and addItemEntries read its fields without a null check.
		AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SCREENS_FILE);
		return cache != null && item != null ? cache.getItem(item.uri) : CacheItem.empty();
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		// The action must match the one the cache broadcasts. CATEGORY_DEFAULT is added because an
		// IntentFilter matches an intent only when it holds every category that the intent
		// carries.
		IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on attach and unregistered on detach, so broadcasts reach the adapter only
		// while a RecyclerView shows it.
		LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(cacheReceiver);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Binding happens only for positions below getItemCount, which is 0 without a playlist, so
		// playlist is not null here.
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);

		// Only the current row shows the player's state, and only while a track is under way.
		boolean current = playlist.isCurrentIndex(position);
		// setActivated marks the current row even while the player is stopped.
		holder.itemView.setActivated(current);
		int stateIcon = 0;
		if (current) {
			switch (playlist.playerState) {
				case Preparing:
				case Playing:
					stateIcon = R.drawable.ic_play_arrow_black_24dp;
					break;
				case Paused:
					stateIcon = R.drawable.ic_pause_black_24dp;
					break;
				default:
					break;
			}
		}
		holder.playState.setImageResource(stateIcon);
		// INVISIBLE rather than GONE keeps the icon's space reserved in the row layout.
		holder.playState.setVisibility(stateIcon != 0 ? View.VISIBLE : View.INVISIBLE);

		CacheItem cached = getCacheItem(item);
		int cacheText = 0;
		// A complete file shows as downloaded whatever its state. Otherwise queued, downloading
		// and error each have a label, and any other state shows none.
		if (cached.complete)
			cacheText = R.string.audio_cache_state_downloaded;
		else if (cached.state == CacheItem.CacheState.QUEUED)
			cacheText = R.string.audio_cache_state_queued;
		else if (cached.state == CacheItem.CacheState.DOWNLOADING)
			cacheText = R.string.audio_cache_state_downloading;
		else if (cached.state == CacheItem.CacheState.ERROR)
			cacheText = R.string.audio_cache_state_error;
		if (cacheText != 0)
			holder.cacheState.setText(cacheText);
		// GONE removes the label's space when there is nothing to show.
		holder.cacheState.setVisibility(cacheText != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds the row's player and cache entries. The current track plays or pauses and stops; any
	 * other row plays. A track with a position, kept by the player or in the cache, rewinds. A
	 * network file that is no live stream downloads (and plays) until it is in the cache, is
	 * cancelled while queued or downloading, and its file is deleted once it is in the cache.
	 */
	void addItemEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null)
			return;
		// Rows other than the current one are treated as Stopped, whatever the player is doing.
		AudioService.PlayerState state = playlist.isCurrentIndex(position)
				? playlist.playerState : AudioService.PlayerState.Stopped;
		CacheItem cached = getCacheItem(item);
		// Example: the current row while Preparing gets pause, stop and rewind. A row that is not
		// current gets only play, plus rewind when its cached size is above 0.
		if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else if (state == AudioService.PlayerState.Paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (state != AudioService.PlayerState.Stopped)
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		if (state != AudioService.PlayerState.Stopped || cached.size > 0)
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		// Live streams get no download entries. For other tracks, a download under way can only be
		// cancelled, a complete one can only be deleted, and any other state offers both download
		// actions.
		if (item.isCacheable() && !item.type.isLiveStream()) {
			if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cached.complete) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView playState;
		final TextView cacheState;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			playState = (ImageView) row.findViewById(R.id.row_play_state);
			cacheState = (TextView) row.findViewById(R.id.row_cache_state);
			row.setOnClickListener(this);
			// A long press opens the context menu, whose choices reach the activity's
			// onContextItemSelected.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// getAdapterPosition gives RecyclerView.NO_POSITION once the row has left the list;
			// addItemEntries then finds no item and adds nothing.
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			addItemEntries(menu, getAdapterPosition());
		}
	}
}
