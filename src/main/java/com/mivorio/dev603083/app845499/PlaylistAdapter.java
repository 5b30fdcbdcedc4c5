/*
 * Binds each position of the current Playlist to a RowHolder inflated from rowLayoutRes and reads
 * the item at bind time instead of keeping a copy. Replacing the playlist or the cache controller
 * refreshes every row. Rows look up their adapter position only when tapped or long-pressed, so
 * the listeners get the position in the data as it is at that moment.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description (with a cache controller, its cache
 * state). A tap goes to the click listener; a long press opens the context menu the long-click listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface AdapterClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface AdapterLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AdapterClickListener clickListener;
    private final AdapterLongClickListener longClickListener;
    /**
     * Layout inflated for every row; it must contain TextViews with the ids row_title and
     * row_description, which RowHolder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheController cacheController;

    /**
     * Leaves cacheController null, so rows show only each item's own description until
     * setCacheController is called.
     */
    public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterLongClickListener longClickListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterLongClickListener longClickListener,
                           Playlist playlist, AudioCacheController cacheController) {
        this(context, clickListener, longClickListener, playlist, R.layout.audio_list_row);
        this.cacheController = cacheController;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when no playlist is set or position is outside it.
     */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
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
        // Expects a playlist to be set; without one getItemCount returns 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        String description = item.description;
        // Only a cache state other than NONE replaces the text: a track whose state is null or
        // NONE keeps item.description, and any other state shows state.getLabel(context).
        if (cacheController != null && item.uri != null) {
            CacheItem.CacheState state = cacheController.getStatus(item.uri);
            if (state != null && state != CacheItem.CacheState.NONE)
                description = state.getLabel(context);
        }
        holder.description.setText(description);
        // Set on every bind, so a recycled row does not keep the current-track mark from the
        // position it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Inner rather than static so it can reach the adapter's listeners; one holder listens for
     * both the row's tap and its context menu.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the position at tap time, because rows may have moved since they were bound.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
