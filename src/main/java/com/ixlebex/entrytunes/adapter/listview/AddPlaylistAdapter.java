/*
 * A list adapter for a dialog that shows each playlist's name and song count. On a row tap it
 * passes the dialog, the tapped playlist and the song given at construction to the
 * IAddToPlaylistCallback. The dialog and the song stay fixed for the adapter's lifetime, so every
 * tap in one list refers to the same song. Rows are reused through a ViewHolder kept in the view's
 * tag.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.ui.popup.AddToPlaylistPopup;

import java.util.List;

public class AddPlaylistAdapter extends BaseAdapter {

    private FragmentActivity activity;
    private LayoutInflater inflater;
    AddToPlaylistPopup.IAddToPlaylistCallback addToPlaylistCallback;
    private List<PlaylistModel> data;
    Dialog dialog;
    SongModel songModel;

    /**
     * data may be null, which getCount reports as an empty list.
     */
    public AddPlaylistAdapter(FragmentActivity a, List<PlaylistModel> data, SongModel songModel, Dialog dialog, AddToPlaylistPopup.IAddToPlaylistCallback addToPlaylistCallback) {
        activity = a;
        inflater = activity.getLayoutInflater();
        this.addToPlaylistCallback = addToPlaylistCallback;
        this.data = data;
        this.dialog = dialog;
        this.songModel = songModel;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;

        // A row is inflated only when no recycled view is given; otherwise the holder is taken
        // from the view's tag.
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
        // A null entry is skipped, so a recycled row keeps its earlier name, count and click
        // handler.
        if (p != null) {

            if (holder.playlistNameTV != null)
                holder.playlistNameTV.setText(p.getPlaylistName());

            // The count is written on every bind, 0 for a playlist with no song list, and the word
            // stays singular: 3 songs show as "3 Song".
            if (holder.totalSongTV != null)
                holder.totalSongTV.setText(p.getTotalSong() + " Song");


            // The handler is set again on each bind, so a recycled row reports the playlist it now
            // shows.
            holder.rootLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("singleProduct", p);
                    // The callback receives the dialog itself, and nothing here closes it, so what
                    // happens to the dialog is left to the callback.
                    addToPlaylistCallback.onSubmitButton(dialog,p,songModel);
                }
            });
        }
        return vi;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows rather than an exception.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    class ViewHolder {
        LinearLayout rootLL;
        RobotoTextView playlistNameTV, totalSongTV;
    }
}
