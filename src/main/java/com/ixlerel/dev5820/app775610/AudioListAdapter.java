package com.ixlerel.dev5820.app775610;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the track's title, a mark on the track that plays
 * and, for a cached track, its cache state. A tap goes to the {@link ItemClickListener}, a long
 * press opens the row's context menu, filled by the {@link ContextMenuListener}.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told of a tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a row. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Shows the cache state that {@code cacheApi} holds for each track; null shows none. */
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /** The track at {@code position}, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        if (holder.playing != null) {
            holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.cacheState != null) {
            CacheItem cacheItem = item != null && cacheApi != null && cacheApi.hasItem(item.uri)
                    ? cacheApi.getCacheItem(item.uri) : null;
            holder.cacheState.setText(cacheItem != null && cacheItem.state != CacheItem.CacheState.NONE
                    ? cacheItem.state.name() : "");
        }
    }

    /** A row's views. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final View playing;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            playing = row.findViewById(R.id.row_playing);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
