/*
 * Lists playlists by name and song count, and on a row tap hands the playlist to the fragment
 * listener's onSwitchToNextFragment. Rows are recycled through a holder stored in each view's tag,
 * and the click listener is replaced on every bind so it refers to the current row's playlist.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.IPlaylistFragmentListener;
import com.ixlebex.entrytunes.model.PlaylistModel;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FragmentActivity activity;
    private List<PlaylistModel> data;
    /**
     * Called on every row tap without a null check, so it must be supplied.
     */
    IPlaylistFragmentListener playlistFragmentListener;

    public PlaylistAdapter(FragmentActivity activity, List<PlaylistModel> playlistModels, IPlaylistFragmentListener playlistFragmentListener) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.playlistFragmentListener = playlistFragmentListener;
        this.data = playlistModels;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Children are looked up only for a newly inflated row; recycled rows reuse the holder
        // from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.custom_playlist_lv, null);
            holder.rootLL = (LinearLayout) convertView.findViewById(R.id.root_ll);
            holder.playlistNameTV = (RobotoTextView) convertView.findViewById(R.id.playlist_name_tv);
            holder.totalSongTV = (RobotoTextView) convertView.findViewById(R.id.total_song_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry leaves the recycled row as it was, including its previous click listener.
        final PlaylistModel p = data.get(position);
        if (p != null) {
            if (holder.playlistNameTV != null) {
                holder.playlistNameTV.setText(p.getPlaylistName());
            }
            if (holder.totalSongTV != null) {
                // The count is followed by a fixed word, so a total of 3 shows "3 Song"; the
                // wording is the same for one song or many.
                holder.totalSongTV.setText(p.getTotalSong() + " Song");
            }
            holder.rootLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("singleProduct", p);
                    playlistFragmentListener.onSwitchToNextFragment(p);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int location) {
        return data.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids.
        return position;
    }

    class ViewHolder {
        LinearLayout rootLL;
        RobotoTextView playlistNameTV;
        RobotoTextView totalSongTV;
    }
}
