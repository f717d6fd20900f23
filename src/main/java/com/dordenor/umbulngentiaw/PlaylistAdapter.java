/*
 * Builds rows from the playlist field, which may be null. Each row shows its item's title and a
 * marker only when its position equals the playlist's current index. Listeners are attached once
 * per holder and read the holder's adapter position when the event fires, so a recycled row
 * reports where it is now. The adapter does not watch the playlist itself. A changed current index
 * or changed tracks show only after the owner calls setPlaylist or another notify method.
 */
package com.dordenor.umbulngentiaw;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, marking the list's current track. A tap on a row
 * selects its track; a long press opens the track menu.
 */
public class PlaylistAdapter
        extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
    {
    /**
     * Receives the position of a tapped row.
     */
    public interface TrackClickListener
        {
        void onTrackSelected(int position);
        }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ContextMenuListener
        {
        void onCreateTrackMenu(ContextMenu menu, int position);
        }

    /**
     * Views of one row.
     */
    static class ViewHolder
            extends RecyclerView.ViewHolder
        {
        final TextView
            title;

        final View
            marker;

        ViewHolder(View itemView)
            {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            marker = itemView.findViewById(R.id.item_marker);
            }
        }

    /**
     * Null is allowed: getItemCount then reports zero rows, so onBindViewHolder is never reached
     * with a null list.
     */
    public Playlist
        playlist;

    private final LayoutInflater
        inflater;

    private final TrackClickListener
        clickListener;

    private final ContextMenuListener
        menuListener;

    public PlaylistAdapter(
            Context context,
            TrackClickListener clickListener,
            ContextMenuListener menuListener,
            Playlist playlist)
        {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        }

    /**
     * Shows the specified playlist.
     *
     * @param  playlist         new playlist
    */
    public void setPlaylist(Playlist playlist)
        {
        this.playlist = playlist;
        // Rebinds every row, because the new list may differ in length, tracks and current index.
        notifyDataSetChanged();
        }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
        final ViewHolder holder
            = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                // removed or laid out, and the listener receives that value unchanged.
                clickListener.onTrackSelected(holder.getAdapterPosition());
                }
            });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo)
                {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
                }
            });
        return holder;
        }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
        {
        // getItem returns null for an index outside the list, which leaves the title blank instead
        // of throwing.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE keeps the marker's space, so titles stay aligned on every row. A current index
        // of -1 marks no row.
        holder.marker.setVisibility(position == playlist.getCurrentIndex()
                ? View.VISIBLE : View.INVISIBLE);
        }

    @Override
    public int getItemCount()
        {
        return (playlist != null) ? playlist.size() : 0;
        }
    }
