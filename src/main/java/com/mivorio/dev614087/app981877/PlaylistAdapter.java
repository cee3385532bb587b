package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist as the rows of an audio screen. A row holds the track's title and
 * description, and the current track's row shows whether it plays or is paused. A tap on a row and
 * a long press, which opens the row's context menu, go to the screen's listeners with the row's
 * position.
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
	private Playlist playlist;

	/**
	 * rowLayout is the screen's row, holding the ids row_title, row_description and
	 * row_play_state.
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

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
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
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);

		// Only the current row shows the player's state, and only while a track is under way.
		boolean current = playlist.isCurrentIndex(position);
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
		holder.playState.setVisibility(stateIcon != 0 ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView playState;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			playState = (ImageView) row.findViewById(R.id.row_play_state);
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
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
