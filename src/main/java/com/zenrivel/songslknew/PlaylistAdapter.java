/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the layout given to the
 * constructor. onBindViewHolder reads the item at the position, whether it is current, and its
 * cache state and saved position from the CacheIndex. setPlaylist and setCacheIndex swap these
 * shared sources and redraw every row. Each RowHolder passes clicks and context menu requests to
 * the two listeners with the position at that moment, so a row never holds on to an item.
 */
package com.zenrivel.songslknew;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The track rows of a podcast screen: title (bold for the current track), cache state and the part
 * listened to. Clicks and context menus go to the screen with the row's adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		/** A position below 0 (NO_POSITION) means the row was already gone. */
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		/** Fills the row's menu; the choice comes back to the activity's onContextItemSelected. */
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Any layout works if it has title_text, status_text and download_progress views, which
	 * RowHolder looks up by id.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;
	private CacheIndex cacheIndex;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, CacheIndex cacheIndex, int rowLayoutRes) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheIndex = cacheIndex;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Null empties the list, because getItemCount then returns 0; the full redraw also moves the
	 * bold marking to the new current row.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** Null shows every row without a cache state. */
	public void setCacheIndex(CacheIndex cacheIndex) {
		this.cacheIndex = cacheIndex;
		notifyDataSetChanged();
	}

	/** Null for a position outside the playlist. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only positions below getItemCount are bound, so playlist is not null here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrent(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setSelected(current);
		// Without an index, every row shows the label of State.NONE.
		CacheItem.State state = cacheIndex != null ? cacheIndex.getState(item.uri) : CacheItem.State.NONE;
		holder.status.setText(state.getLabel(context));
		// The index keeps the saved playback position (ms), not download progress: the bar shows
		// the part listened to, when the track's length is known.
		int millis = cacheIndex != null ? cacheIndex.getProgress(item.uri) : -1;
		// The bar counts seconds: 90000 ms saved on a 300 s track gives max 300 and progress 90.
		// No saved position (0, or the -1 default) or an unknown length hides the bar, and holders
		// are reused, so a recycled row must hide it or it keeps the previous track's bar.
		if (millis > 0 && item.duration > 0) {
			holder.progress.setMax(item.duration);
			holder.progress.setProgress(millis / 1000);
			holder.progress.setVisibility(View.VISIBLE);
		} else {
			holder.progress.setVisibility(View.GONE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;
		final ProgressBar progress;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			status = (TextView) row.findViewById(R.id.status_text);
			progress = (ProgressBar) row.findViewById(R.id.download_progress);
			// The position is read when the click happens, not at bind time, so it follows moves
			// made since the row was bound.
			row.setOnClickListener(v -> itemClickListener.onItemClick(getAdapterPosition()));
			row.setOnCreateContextMenuListener(
					(menu, v, menuInfo) -> contextMenuListener.onCreateContextMenu(menu, getAdapterPosition()));
		}
	}
}
