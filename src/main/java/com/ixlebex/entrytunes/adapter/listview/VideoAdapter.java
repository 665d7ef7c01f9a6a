/*
 * Binds a list of VideoModel objects to rows of the cloud collection layout in a ListView. getView
 * inflates a row only when no recycled view is given, hides that row's download button and artist
 * line, and keeps its views in a ViewHolder stored as the row tag. A recycled row reuses that
 * holder and only rebinds the thumbnail through Glide, the title and the album. getCount, getItem
 * and getItemId all read the same list, and each item id is its position.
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
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.VideoModel;

import java.util.List;

/**
 * Lists cloud videos in the cloud collection row: thumbnail, title and album. The artist line and
 * the download button are hidden. Rows carry no click listeners, so the ListView's item click
 * plays the video.
 */
public class VideoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FragmentActivity activity;

    private List<VideoModel> data;

    public VideoAdapter(FragmentActivity activity, List<VideoModel> data) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        // The list is kept, not copied: the fragment refills this same list and then calls
        // notifyDataSetChanged.
        this.data = data;
    }

    /**
     * The row is inflated with a null parent, which is what the lint warning is about; the layout
     * params on the XML root are therefore not applied.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // The views are hidden only when a row is first inflated. A recycled row stays hidden
        // because no code here makes those views visible again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.custom_cloud_collection_lv, null);
            holder.download_button = (LinearLayout) convertView.findViewById(R.id.download_button);
            holder.artistIV = (ImageView) convertView.findViewById(R.id.artist_iv);
            holder.songTitleTV = (RobotoTextView) convertView.findViewById(R.id.song_title_tv);
            holder.songArtistTV = (RobotoTextView) convertView.findViewById(R.id.song_artist_tv);
            holder.songAlbumTV = (RobotoTextView) convertView.findViewById(R.id.song_album_tv);

            // Videos are not downloadable and have no artist from the API.
            holder.download_button.setVisibility(View.GONE);
            holder.songArtistTV.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry skips all binding, so the row keeps whatever its recycled view last showed.
        final VideoModel video = data.get(position);

        if (video != null) {
            // With these null checks, the binding still works on a layout that lacks one of these
            // views.
            if (holder.artistIV != null) {
                try {
                    // Exceptions raised while the load is being started are printed, and the
                    // thumbnail is left as it was.
                    Glide.with(activity).load(video.getThumbnail()).into(holder.artistIV);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (holder.songTitleTV != null) {
                holder.songTitleTV.setText(video.getTitle());
            }

            if (holder.songAlbumTV != null) {
                holder.songAlbumTV.setText(video.getAlbum());
            }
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
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // The ListView asks only for positions from 0 to getCount() - 1.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when the list changes.
        return position;
    }
}
