/*
 * A list adapter that shows each playlist's name and song count, using the same row layout as
 * AddPlaylistAdapter and reusing rows through a ViewHolder kept in the view's tag. Unlike that
 * adapter, it sets no click listener on rows, so taps are handled by whatever owns the list.
 * getItem returns the PlaylistModel at a position, so a tapped position can be mapped back to its
 * playlist.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.ui.popup.AddToPlaylistPopup;

import java.util.List;

public class AddToPlaylistAdapter extends BaseAdapter {

    private FragmentActivity activity;
    private LayoutInflater inflater;
    AddToPlaylistPopup.IAddToPlaylistCallback addToPlaylistCallback;
    private List<PlaylistModel> data;

    /**
     * data may be null, which getCount treats as an empty list.
     */
    public AddToPlaylistAdapter(FragmentActivity a, List<PlaylistModel> data, AddToPlaylistPopup.IAddToPlaylistCallback addToPlaylistCallback) {
        activity = a;
        inflater = activity.getLayoutInflater();
        this.addToPlaylistCallback = addToPlaylistCallback;
        this.data = data;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;

        // A row is inflated only when there is no recycled view; otherwise the holder stored in
        // its tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.custom_add_to_playlist_lv, null);
            holder.rootLL = (LinearLayout) vi.findViewById(R.id.root_ll);
            holder.playlistNameTV = (RobotoTextView) vi.findViewById(R.id.playlist_name_tv);
            holder.totalSongTV = (RobotoTextView) vi.findViewById(R.id.total_song_tv);

            vi.setTag(holder);
        } else
            holder = (ViewHolder) vi.getTag();

        final PlaylistModel p = data.get(position);
        // A null entry leaves a recycled row showing the previous playlist's text.
        if (p != null) {

            if (holder.playlistNameTV != null)
                holder.playlistNameTV.setText(p.getPlaylistName());

            // The count is written on every bind, 0 for a playlist with no song list, and the word
            // stays singular, as in "3 Song".
            if (holder.totalSongTV != null)
                holder.totalSongTV.setText(p.getTotalSong() + " Song");
        }
        return vi;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws for a null list or a position outside the list.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when the list order changes.
        return position;
    }

    class ViewHolder {
        LinearLayout rootLL;
        RobotoTextView playlistNameTV, totalSongTV;
    }
}
