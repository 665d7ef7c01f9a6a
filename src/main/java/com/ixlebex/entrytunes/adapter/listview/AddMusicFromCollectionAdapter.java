/*
 * A list adapter that shows songs by name and artist. Tapping a row adds that song to the given
 * playlist through MainActivity, then calls the playlist listener's submit callback, which swaps
 * tab 1 back to the playlist detail. Rows are inflated once and reused through a ViewHolder kept
 * in the view's tag.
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
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.IPlaylistFragmentListener;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;

import java.util.List;

public class AddMusicFromCollectionAdapter extends BaseAdapter {

    private FragmentActivity activity;
    private LayoutInflater inflater;
    IPlaylistFragmentListener playlistFragmentListener;
    private List<SongModel> data;
    PlaylistModel playlistModel;

    /**
     * The activity has to be a MainActivity, because the row click casts it to one.
     */
    public AddMusicFromCollectionAdapter(FragmentActivity a, List<SongModel> data, PlaylistModel playlistModel, IPlaylistFragmentListener playlistFragmentListener) {
        activity = a;
        inflater = activity.getLayoutInflater();
        this.playlistFragmentListener = playlistFragmentListener;
        this.playlistModel = playlistModel;
        this.data = data;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;

        // A row is inflated only when no recycled view is passed in; otherwise the holder is read
        // back from the recycled view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.custom_detail_add_music_lv, null);
            holder.rootLL = (LinearLayout) vi.findViewById(R.id.root_ll);
            holder.titleSongTV = (RobotoTextView) vi.findViewById(R.id.title_song_tv);
            holder.artistSongTV = (RobotoTextView) vi.findViewById(R.id.artist_song_tv);

            vi.setTag(holder);
        } else
            holder = (ViewHolder) vi.getTag();

        final SongModel p = data.get(position);
        // A null entry leaves a recycled row showing its previous song and keeping its previous
        // click handler.
        if (p != null) {

            if (holder.titleSongTV != null)
                holder.titleSongTV.setText(p.getSongName());

            if (holder.artistSongTV != null)
                holder.artistSongTV.setText(p.getSongArtist());

            // The listener is replaced on every bind, so a recycled row acts on its current song p
            // and not on the song it first showed.
            holder.rootLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)activity).addSongToPlaylist(playlistModel,p);
                    // Called only after the add, and it replaces tab 1 with the playlist detail.
                    playlistFragmentListener.onSwitchSubmitAddMusicDetailFragment(playlistModel);
                }
            });
        }
        return vi;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, although getItem and getView still index data directly.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    class ViewHolder {
        LinearLayout rootLL;
        RobotoTextView titleSongTV, artistSongTV;
    }
}
