package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: one row per track, inflated from the screen's row layout, which
 * holds a TextView row_title and an ImageView row_state. The playlist's current track is marked
 * (activated, with the player state's image). A tap reaches ItemClickListener, a long press builds
 * the row's context menu through ContextMenuListener.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Told of a tap on a row.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the entries of a row's context menu; their selection reaches the activity's
     * onContextItemSelected.
     */
    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                    ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Replaces the whole list and rebinds every row, since no per-row change is known. A null
     * playlist shows no rows.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return The track at that position, null when there is none.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder, not on each bind. They read the holder's adapter
        // position when fired, so a recycled row reports the track it shows now. For a row pending
        // removal that position is NO_POSITION (-1).
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Only the row at the current index is marked, and the mark moves only when the rows are
        // rebound, for example through setPlaylist.
        boolean current = playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        // Paused shows the pause image, and any other state but Stopped shows the play image.
        // Stopped, or any row that is not current, clears the image so a recycled row does not
        // keep an old one.
        if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
        } else if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(R.drawable.ic_play_black_24dp);
        } else {
            holder.state.setImageDrawable(null);
        }
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            state = itemView.findViewById(R.id.row_state);
        }
    }
}
