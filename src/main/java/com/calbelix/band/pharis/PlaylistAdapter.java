/*
 * Binds a RecyclerView to a Playlist: the row count comes from the playlist, each inflated row
 * gets a TrackViewHolder that caches its three text views, and binding fills that holder by
 * position from playlist.getItem. The holder passes taps and context-menu building to the two
 * listeners, using the row's adapter position as the track index. The playlist can be assigned
 * directly, but only setPlaylist redraws the rows.
 */
package com.calbelix.band.pharis;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked as playing or
 * paused. A tap on a row selects its track, and a long press opens the track menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * The index is the row's adapter position, which is also the item's index in the playlist,
     * because rows are bound with playlist.getItem(position).
     */
    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    /**
     * Called while the long-pressed row's context menu is being built, so the listener can add
     * items for the track at that index.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    public Playlist playlist;

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or the same one changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, order or current track.
        // Passing the same instance again also refreshes the playing or paused mark.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so onBindViewHolder is never called and never reads
        // it.
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the row's layout params are built for it.
        return new TrackViewHolder(inflater.inflate(R.layout.playlist_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // 0 stands for no mark, which works because generated resource ids are never 0.
        int state = 0;

        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);

        // Only the current track is marked, as the playlist's playback state says.
        if (position == playlist.getCurrentIndex()) {
            // With current index 2 and state Playing, row 2 shows playlist_track_playing and the
            // other rows hide their state view. A state other than Playing or Paused leaves even
            // the current row unmarked.
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                state = R.string.playlist_track_playing;
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                state = R.string.playlist_track_paused;
            }
        }

        if (state != 0) {
            holder.stateView.setText(state);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // The hide is needed because a recycled holder may still show the mark of the row it
            // held before. GONE frees the view's space in the row.
            holder.stateView.setVisibility(View.GONE);
        }
    }

    /**
     * Not static, so its handlers can reach the adapter's two listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);

            // The views are looked up once per holder, so rebinding does not search the view tree.
            titleView = itemView.findViewById(R.id.playlist_track_title);
            descriptionView = itemView.findViewById(R.id.playlist_track_description);
            stateView = itemView.findViewById(R.id.playlist_track_state);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than stored at bind time, so it reflects
            // insertions and removals made since the row was bound.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Android calls this on a long press because the row registered this holder with
            // setOnCreateContextMenuListener.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
