/*
 * Binds a list of SongModel entries to rows of a cloud collection list, showing cover image,
 * title, artist and album for each song. getView inflates a row once, caches its child views in a
 * ViewHolder stored as the row's tag, and rebinds that holder each time the row is reused. Each
 * row's download button is hidden for songs already marked as downloaded. Tapping it hands a
 * one-song list to MainActivity.downloadSongs, so the hosting activity must be a MainActivity.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.SongModel;

import java.util.ArrayList;
import java.util.List;

public class CloudCollectionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FragmentActivity activity;

    private List<SongModel> data;

    /**
     * The list is kept by reference, so changes made to it elsewhere show up after
     * notifyDataSetChanged.
     */
    public CloudCollectionAdapter(FragmentActivity activity, List<SongModel> data) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.data = data;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // are looked up once; reused rows get the cached holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.custom_cloud_collection_lv, null);
            holder.download_button = (LinearLayout) convertView.findViewById(R.id.download_button);
            holder.artistIV = (ImageView) convertView.findViewById(R.id.artist_iv);
            holder.songTitleTV = (RobotoTextView) convertView.findViewById(R.id.song_title_tv);
            holder.songArtistTV = (RobotoTextView) convertView.findViewById(R.id.song_artist_tv);
            holder.songAlbumTV = (RobotoTextView) convertView.findViewById(R.id.song_album_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry skips all binding, so a recycled row keeps showing whatever song it
        // displayed before.
        final SongModel song = data.get(position);

        if (song != null) {
            if (holder.artistIV != null) {
                try {
                    Glide.with(activity).load(song.getSongImageUrl()).into(holder.artistIV);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (holder.songTitleTV != null) {
                holder.songTitleTV.setText(song.getSongName());
            }

            if (holder.songArtistTV != null) {
                holder.songArtistTV.setText(song.getSongArtist());
            }

            if (holder.songAlbumTV != null) {
                holder.songAlbumTV.setText(song.getSongAlbum());
            }

            // Visibility is set in both branches because a recycled row may still carry the state
            // of a different song.
            if (song.isDownload()) {
                holder.download_button.setVisibility(View.GONE);
            } else {
                holder.download_button.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind so it captures this row's song, not the one
            // the view showed earlier.
            holder.download_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<SongModel> songModels = new ArrayList<>();
                    songModels.add(song);
                    ((MainActivity) activity).downloadSongs(songModels);
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        LinearLayout download_button;
        ImageView artistIV;
        RobotoTextView songTitleTV;
        RobotoTextView songArtistTV;
        RobotoTextView songAlbumTV;
    }

    @Override
    public int getCount() {
        // A null list counts as empty and gives zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when items are inserted or removed.
        return position;
    }
}
