/*
 * Shows a Playlist as a RecyclerView list whose adapter positions are the playlist's own list
 * indexes, so a position passed to a listener can go straight to Playlist.getItem. Rows are plain
 * TextViews built in code rather than inflated. Each bind asks the playlist whether that index is
 * the current track, so the highlight follows currentIndex only after a rebind. A null playlist is
 * allowed and shows no rows.
 */
package com.cyranex.forouhar.amardig;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: one per track, showing its title, the current track in bold and activated.
 * A tap calls onItemClick; a long press opens the row's context menu, filled by onCreateItemMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemMenuListener menuListener;
    /**
     * Not final: setPlaylist swaps it, and it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(int position) {
        // Playlist.getItem checks the index, so a stale or out-of-range position gives null
        // instead of throwing.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new lists may share nothing, so every row is rebound rather than updated one
        // by one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        row.setId(android.R.id.text1);
        // The same padding on all four sides.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.material_padding);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // isCurrentTrack is false for an invalid index, so when currentIndex is -1 no row is bold
        // or activated.
        boolean current = playlist != null && playlist.isCurrentTrack(position);
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(TextView row) {
            super(row);
            title = row;
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
                // changing, and the listener then receives -1.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The position is read when the menu opens, so it belongs to the row that was
                // long-pressed.
                menuListener.onCreateItemMenu(menu, getAdapterPosition());
            }
        }
    }
}
