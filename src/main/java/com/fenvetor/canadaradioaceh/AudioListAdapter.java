/*
 * Binds the rows of a RecyclerView to a Playlist that the adapter reads on every call. The item
 * count and each bound row come from the list at that moment, so swapping lists through
 * setPlaylist forces a full rebind. Each ViewHolder is an inner class, so it reaches the adapter's
 * two listeners directly. It registers itself on its row view as both the click handler and the
 * context-menu handler. The list's current index decides which single row is drawn activated.
 */
package com.fenvetor.canadaradioaceh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the items of a playlist, one row each, with the title and, where the row layout has one,
 * the description. The current item's row is shown activated. A click on a row and the context
 * menu of a long-pressed row are passed on with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	/**
	 * Receives the adapter position of a clicked row.
	 */
	public interface OnItemClickListener {
		void onAudioItemClick(int index);
	}

	/**
	 * Lets the caller fill the context menu of a long-pressed row, given that row's adapter
	 * position.
	 */
	public interface OnItemContextListener {
		void onCreateItemMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextListener contextListener;
	/**
	 * Layout resource inflated for every row; it may lack either the title or the description
	 * view.
	 */
	private final int rowLayout;
	/**
	 * May be null, in which case the adapter reports zero items and getItem returns null.
	 */
	private Playlist playlist;

	/**
	 * A null playlist shows an empty list.
	 */
	public AudioListAdapter(Context ctx, OnItemClickListener clickListener, OnItemContextListener contextListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(ctx);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The adapter keeps no per-item ids, so only a full data-set change is signalled.
		notifyDataSetChanged();
	}

	/**
	 * The item at position, or null if there is none.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Follows the list's live size; changes to the list reach the screen only after a notify
		// call such as setPlaylist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = null;
		String description = null;
		if (item != null) {
			// An item with a null or empty title shows its uri instead; a missing item leaves both
			// texts null.
			title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
			description = item.description;
		}
		if (holder.titleView != null) {
			holder.titleView.setText(title);
		}
		if (holder.descriptionView != null) {
			holder.descriptionView.setText(description);
			// An empty or null description hides its view entirely (GONE), so the row takes no
			// space for it.
			holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		// Recycled rows are reset here too, so only the current index stays activated.
		holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View itemView) {
			super(itemView);
			// Either view is null when the row layout has no such id; onBindViewHolder checks both
			// before use.
			titleView = (TextView) itemView.findViewById(R.id.title);
			descriptionView = (TextView) itemView.findViewById(R.id.description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// The position is read at click time, not at bind time, so it follows moves;
				// RecyclerView gives NO_POSITION for a row that is no longer bound, and that value
				// is passed on unchanged.
				clickListener.onAudioItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextListener != null) {
				// The menu is built by the listener; the holder only supplies the position of the
				// pressed row.
				contextListener.onCreateItemMenu(menu, getAdapterPosition());
			}
		}
	}
}
