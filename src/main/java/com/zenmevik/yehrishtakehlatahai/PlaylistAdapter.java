package com.zenmevik.yehrishtakehlatahai;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in a RecyclerView, one row per track with its title and
 * description; the current track's title is bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Listener for taps on a row
     */
    public interface ItemClickListener {
        /**
         * Called when a row is tapped
         * @param index Index of the track, negative when the row is no longer in the list
         */
        void onItemClick(int index);
    }

    /**
     * Listener that fills the context menu of a row
     */
    public interface ContextMenuListener {
        /**
         * Called when a row's context menu opens
         * @param menu The context menu to fill
         * @param index Index of the track, negative when the row is no longer in the list
         */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * The views of one row
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        /** Title of the track */
        final TextView titleView;
        /** Description of the track */
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.playlist_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.playlist_item_description);
            // A tap plays the track
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives RecyclerView.NO_POSITION, which is -1, for a row
                    // being removed or not yet laid out after a data change. Listeners must check
                    // for a negative index.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
            // A long press opens the track's context menu
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }

    /** Context used to inflate the rows */
    private final Context context;
    /** Listener for taps on a row */
    private final ItemClickListener itemClickListener;
    /** Listener that fills the context menus of the rows */
    private final ContextMenuListener contextMenuListener;
    /** The playlist shown, may be null */
    Playlist playlist;

    /**
     * Creates the adapter
     * @param context Context used to inflate the rows
     * @param itemClickListener Listener for taps on a row
     * @param contextMenuListener Listener that fills the context menus of the rows
     * @param playlist The playlist to show, may be null
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist
     * @param playlist The playlist to show, may be null
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which also moves the bold title to the new current track.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The playlist is non-null here, because getItemCount returns 0 for null and so no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);
        // Add the track's state in the shared audio cache to its description
        AudioCacheMap cacheMap = AudioCacheService.getMap(AudioCacheService.SHARED_FILE);
        if (item != null && cacheMap != null) {
            // The labels are indexed by the cache state's ordinal, so the array needs one entry
            // per state, in declaration order. An empty label adds nothing.
            String state = context.getResources().getStringArray(R.array.cache_state_labels)[cacheMap.getState(item.url).ordinal()];
            if (!state.isEmpty()) {
                // The " - " separator is added only when the row already shows a description.
                holder.descriptionView.append(holder.descriptionView.length() > 0 ? " - " + state : state);
            }
        }
        // Mark the current track
        boolean current = position == playlist.getCurrentIndex();
        // Rows are recycled, so both cases set the typeface; otherwise a reused row could stay
        // bold.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows.
        return playlist != null ? playlist.size() : 0;
    }
}
