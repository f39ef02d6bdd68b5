/*
 * Shows the tracks of a Playlist in a RecyclerView: each row is inflated once per holder and
 * refilled on bind from the playlist's item at that position. The current index gets bold text and
 * a coloured background. Taps and context-menu requests are passed on to the two listeners as
 * adapter positions, and setPlaylist swaps the data and redraws every row.
 */
package com.Cyrinix.Musics.Songs;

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
 * The track list: one row per track of the playlist with its title and description, the current
 * track marked. A tap reports the row to the OnItemClickListener; a long press opens the context
 * menu that the OnItemContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int currentColor;
    Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        // Resolved once here so that binding a row needs no colour lookup.
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
        this.playlist = playlist;
    }

    /**
     * Assigning the field alone would leave the rows showing the old playlist;
     * notifyDataSetChanged makes the list rebind all of them.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which reads playlist unchecked, is
        // never called then.
        return (null != playlist) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null item, such as an out-of-range position, shows empty texts rather than failing.
        holder.title.setText((null != item) ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText((null != item) ? item.description : "");
        // Holders are recycled, so both branches must run: a row once bound as current would
        // otherwise keep the colour and bold type when reused for another track.
        if (current) {
            holder.itemView.setBackgroundColor(currentColor);
        } else {
            holder.itemView.setBackgroundResource(0);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.title);
            description = (TextView)view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 while the row is being removed; the listener receives it as
            // is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
