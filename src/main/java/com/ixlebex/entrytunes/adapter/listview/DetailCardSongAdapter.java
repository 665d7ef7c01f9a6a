/*
 * Binds the songs on an artist detail screen to rows with a preview length, artist name, title and
 * a play/pause button. getView caches row views in a ViewHolder kept as the row tag and rebinds it
 * on reuse. The static DetailArtistFragment.curPlay index decides which row shows pause. The
 * matching row pauses the stream through MainActivity, and every other row starts streaming the
 * list at its own position.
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

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.ui.fragment.DetailArtistFragment;

import java.util.ArrayList;

public class DetailCardSongAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FragmentActivity activity;

    private ArrayList<SongModel> data;

    public DetailCardSongAdapter(FragmentActivity activity, ArrayList<SongModel> data) {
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

        final SongModel song = data.get(position);

        if (song != null) {
            if (holder.timeSongTv != null) {
                // The trial duration is shown as seconds under a fixed zero minute. A
                // one-character value is left-padded with a zero, so "7" gives "00:07" and "30"
                // gives "00:30", while longer strings are used as they are. getDurationTrial must
                // not return null here.
                String timeSong = ("00:") + (song.getDurationTrial().length() > 1 ? song.getDurationTrial() : ("0" + song.getDurationTrial()));
                holder.timeSongTv.setText(timeSong);
            }

            if (holder.cardNameTv != null) {
                holder.cardNameTv.setText(song.getSongArtist());
            }

            if (holder.titleSongTv != null) {
                holder.titleSongTv.setText(song.getSongName());
            }

            // The icon is set in both cases so a recycled row does not keep the pause icon of the
            // previous song.
            if (DetailArtistFragment.curPlay == position) {
                holder.playButton.setBackgroundResource(R.drawable.ic_icon_pause);
            } else {
                holder.playButton.setBackgroundResource(R.drawable.ic_icon_play);
            }

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // curPlay is read at click time, not bind time, so the toggle follows the
                    // latest playing index even if the row has not been redrawn.
                    if (DetailArtistFragment.curPlay == position)
                        ((MainActivity) activity).pauseStream();
                    else
                        ((MainActivity) activity).streamLink(data, position);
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
        // Row ids are positions, matching the index that curPlay and streamLink use.
        return position;
    }
}
