/*
 * Shows one row per playlist track. The status text comes from playlist.playerState for the
 * current index, and from the cache API otherwise. setPlaylist and setCacheApi redraw every row. A
 * null playlist gives no rows, and a null cache API gives an empty status for tracks that are not
 * playing.
 */
package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and its play or cache state. A tap and a
 * long press on a row go to the listeners with the row's track index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            status = row.findViewById(R.id.status_text);
        }
    }

    /**
     * Public, and read on every bind. Assigning it directly does not redraw the rows the way
     * setPlaylist does.
     */
    public Playlist playlist;
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null until setCacheApi is called. stateOf then leaves the status text empty.
     */
    private AudioCacheApi cacheApi;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
                            Playlist playlist, AudioCacheApi cacheApi) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        // The position is captured at bind time, and both listeners receive that index. The
        // setters rebind every row through notifyDataSetChanged.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.status.setText(stateOf(position, item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both listeners are called without a null check, so the constructor must be given
                // real listeners.
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    /** The player's state for the current track while it plays or pauses; otherwise the cache's status. */
    private String stateOf(int position, AudioItem item) {
        if (playlist.isCurrentIndex(position)) {
            // Only Preparing, Playing and Paused override the row. Stopped falls through to the
            // cache status. For example, a stopped current track that is downloaded shows the
            // cache's description.
            switch (playlist.playerState) {
                case Preparing:
                    return context.getString(R.string.buffering);
                case Playing:
                    return CacheItem.CacheStatus.PLAYING.getDescription(context);
                case Paused:
                    return CacheItem.CacheStatus.PAUSED.getDescription(context);
                default:
                    break;
            }
        }
        // The cache is looked up by the track's url.
        return cacheApi == null ? "" : cacheApi.getStatus(item.url).getDescription(context);
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder never reads a null playlist.
        return playlist == null ? 0 : playlist.size();
    }
}
