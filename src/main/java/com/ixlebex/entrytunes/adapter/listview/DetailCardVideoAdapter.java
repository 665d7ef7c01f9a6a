/*
 * Binds VideoModel entries to the same row layout the artist song list uses, showing each video's
 * title and album. getView caches child views in a ViewHolder stored as the row tag and rebinds it
 * on reuse. The play button opens VideoPlayerActivity with the video's link, and the song area
 * opens the voucher scanner through MainActivity, so the host activity must be a MainActivity.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.VideoPlayerActivity;
import com.ixlebex.entrytunes.model.VideoModel;
import com.ixlebex.entrytunes.ui.fragment.ScanCodeFragment;

import java.util.List;

public class DetailCardVideoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FragmentActivity activity;

    private List<VideoModel> data;

    public DetailCardVideoAdapter(FragmentActivity activity, List<VideoModel> data) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.data = data;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // This is the artist detail row layout, so the view ids here match those in the song
            // adapter.
            convertView = inflater.inflate(R.layout.custom_detail_artist_lv, null);
            holder.playButton = (ImageView) convertView.findViewById(R.id.play_button);
            holder.timeSongTv = (RobotoTextView) convertView.findViewById(R.id.time_song_tv);
            holder.titleSongTv = (RobotoTextView) convertView.findViewById(R.id.title_song_tv);
            holder.cardNameTv = (RobotoTextView) convertView.findViewById(R.id.card_name_tv);
            holder.songLL = (LinearLayout) convertView.findViewById(R.id.song_ll);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null video skips binding, so a recycled row keeps its old text and listeners.
        final VideoModel video = data.get(position);
        if (video != null) {
            if (holder.timeSongTv != null) {
            }

            if (holder.cardNameTv != null) {
                // The album goes into the field the song list uses for the artist name.
                holder.cardNameTv.setText(video.getAlbum());
            }

            if (holder.titleSongTv != null) {
                holder.titleSongTv.setText(video.getTitle());
            }

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link travels as an extra keyed "video_url", and the player activity must
                    // read that same key.
                    Intent intent = new Intent(activity, VideoPlayerActivity.class);
                    intent.putExtra("video_url", video.getLink());
                    activity.startActivity(intent);
                }
            });

            // Every bound video row shows this area, whatever visibility the layout or an earlier
            // bind left on it.
            holder.songLL.setVisibility(View.VISIBLE);
            holder.songLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the artist detail's download button: the voucher scanner, returning
                    // to the detail on back.
                    ((MainActivity) activity).pauseStream();
                    ((MainActivity) activity).setFromDetail(true);
                    ((MainActivity) activity).changeFragment(new ScanCodeFragment());
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        ImageView playButton;
        RobotoTextView timeSongTv;
        RobotoTextView titleSongTv;
        RobotoTextView cardNameTv;
        LinearLayout songLL;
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
        // Row ids are just positions, so they shift when the list changes.
        return position;
    }
}
