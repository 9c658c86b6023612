/*
 * Shows a Playlist in a RecyclerView, reading the playlist and cache afresh at every bind.
 * setPlaylist and setCache swap them and redraw every row, but a change to the current index or to
 * cache states shows only after the owner notifies the adapter. The listeners are attached once
 * per view holder in onCreateViewHolder and look up the row's position when the event happens,
 * while onBindViewHolder only fills in the text and highlight. The listeners, the playlist and the
 * cache may each be null.
 */
package com.mivorio.dev476632.app481810;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per episode of a playlist: its title, and the cache state of its uri when a cache is
 * set. The current episode's row is highlighted and its title bold. A tap on a row opens the
 * episode; a long press shows the context menu the OnContextMenuListener fills, with the row's
 * position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void openEpisode(int position);
    }

    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * Not copied: the adapter reads the caller's playlist on every bind.
     */
    private Playlist playlist;
    private StateAwareCache cache;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener,
                           Playlist playlist, StateAwareCache cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(StateAwareCache cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * The episode at position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are applied.
        View row = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is taken when the tap happens, not at bind time, so a row that has
                // moved since binding reports its current place. NO_POSITION, seen while the
                // adapter's data is changing, ignores the tap.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.openEpisode(position);
                }
            }
        });
        // Setting this listener makes the row long-clickable, so a long press opens the menu,
        // which populateContextMenu fills for the row's position at that moment.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.populateContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row is current when the playlist's cursor is on its position; without a playlist, no
        // row is highlighted.
        boolean current = playlist != null && playlist.isCurrent(position);
        String title = null;
        if (item != null) {
            // A null or empty title shows the uri instead; a null item leaves the row blank.
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        holder.title.setText(title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Each state is set both ways, so a recycled row that was current loses its bold,
        // activation and background when rebound. 0 is a fully transparent colour.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.playlist_current_row) : 0);

        // 0 stands for no status text: no cache, no item, or a state that has no label.
        int status = 0;
        if (cache != null && item != null) {
            status = getStatusText(cache.getState(item.uri));
        }
        holder.status.setText(status != 0 ? context.getString(status) : "");
        // GONE rather than INVISIBLE, so a row without a status takes no space for it.
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a cache state to a string resource id; null, NONE and any unlisted state give 0.
     */
    private static int getStatusText(CacheItem.Status state) {
        if (state == null) {
            return 0;
        }
        switch (state) {
            case QUEUED:
                return R.string.playlist_status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case DOWNLOADED:
                return R.string.playlist_status_downloaded;
            case READY:
                return R.string.playlist_status_ready;
            case PLAYING:
                return R.string.playlist_status_playing;
            case STREAMING:
                return R.string.playlist_status_streaming;
            case PAUSED:
                return R.string.playlist_status_paused;
            case STOPPED:
                return R.string.playlist_status_stopped;
            case CANCELLED:
                return R.string.playlist_status_cancelled;
            case ERROR:
                return R.string.playlist_status_error;
            case NONE:
            default:
                return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        /**
         * The views are looked up once per holder and reused on every bind.
         */
        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
        }
    }
}
