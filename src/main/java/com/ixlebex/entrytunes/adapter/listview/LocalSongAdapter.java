/*
 * Shows a list of songs, each row with title, artist, album and a play-status view that is visible
 * only for songs whose isPlayed flag is set. Row views are recycled through a holder kept in the
 * view tag.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.SongModel;

import java.util.ArrayList;

public class LocalSongAdapter extends BaseAdapter {

    /**
     * Indexed directly by getCount, getItem and getView, so it must not be null.
     */
    private ArrayList<SongModel> songList;
    private Activity activity;
    private LayoutInflater inflater;

    public LocalSongAdapter(ArrayList<SongModel> songList, Activity activity) {
        this.songList = songList;
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    public int getCount() {
        return songList.size();
    }

    public Object getItem(int position) {
        return songList.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        // A view is inflated and its children looked up only when no recycled view is offered;
        // otherwise the holder stored in its tag is reused.
        if(convertView==null)
        {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.local_song_item, null);
            viewHolder.titleText = (RobotoTextView)convertView.findViewById(R.id.titleText);
            viewHolder.artistText = (RobotoTextView)convertView.findViewById(R.id.artistText);
            viewHolder.albumText = (RobotoTextView)convertView.findViewById(R.id.albumText);
            viewHolder.playStatus = convertView.findViewById(R.id.playStatus);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder=(ViewHolder)convertView.getTag();
        }
        //display song data
        try {
            SongModel currSong = songList.get(position);
            viewHolder.titleText.setText(currSong.getSongName());
            viewHolder.artistText.setText(currSong.getSongArtist());
            viewHolder.albumText.setText(currSong.getSongAlbum());
            if (currSong.isPlayed()) {
                viewHolder.playStatus.setVisibility(View.VISIBLE);
            } else {
                // GONE takes the status view out of the layout, so rows without it keep no empty
                // space for it.
                viewHolder.playStatus.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    private static class ViewHolder
    {
        RobotoTextView titleText;
        RobotoTextView artistText;
        RobotoTextView albumText;
        View playStatus;
    }

}
