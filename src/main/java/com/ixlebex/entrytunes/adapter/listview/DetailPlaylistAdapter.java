/*
 * Binds each song of one playlist to a list row with cover art, title, artist, album and a play
 * indicator, and wires the row actions to the shared PlayerManager singleton. Tapping the row or
 * choosing the first spinner entry loads this playlist into PlayerManager and starts playback, and
 * MusicPlayerActivity opens if playback starts. The second spinner entry deletes the song through
 * DeleteSongPopup and MainActivity, unless PlayerManager's current song comes from this playlist
 * and has the same id. Rows read PlayerManager state only when they are bound, so the list must be
 * redrawn for the indicator to follow playback changes.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.bumptech.glide.Glide;
import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.MusicPlayerActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.IPlaylistFragmentListener;
import com.ixlebex.entrytunes.adapter.spinner.DetailPlaylistSpinnerMenuAdapter;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.ui.popup.DeleteSongPopup;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;

import java.util.ArrayList;
import java.util.List;

public class DetailPlaylistAdapter extends BaseAdapter {

    /**
     * Taken from the activity at construction and reused to inflate every new row.
     */
    private LayoutInflater inflater;
    private FragmentActivity activity;
    /**
     * Song list fetched from the playlist once in the constructor; getCount, getItem and getView
     * all index into it, so its positions are the indexes handed to PlayerManager and used for
     * deletion.
     */
    private List<SongModel> data;
    ArrayAdapter<String> dataAdapter;
    /**
     * Playlist whose id is compared with PlayerManager's playlist to decide whether a row is the
     * one playing and whether it may be deleted.
     */
    PlaylistModel playlistModel;
    IPlaylistFragmentListener playlistFragmentListener;

    /**
     * Requires a non-null playlistModel, since its song list is read immediately; the activity
     * must also be a MainActivity for deletion to work, because the delete callback casts it.
     */
    public DetailPlaylistAdapter(FragmentActivity activity, PlaylistModel playlistModel, IPlaylistFragmentListener playlistFragmentListener) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.data = playlistModel.getPlaylistSongs();
        this.playlistModel = playlistModel;

        List<String> list = new ArrayList<String>();
        list.add("Play Now");
        list.add("Delete");

        dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.playlistFragmentListener = playlistFragmentListener;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view is inflated and its children looked up only when convertView
        // is null, and the holder stored in the tag saves those lookups on reuse.
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.custom_detail_playlist_lv, null);
            holder.rootLL = (LinearLayout) convertView.findViewById(R.id.root_ll);
            holder.artistIV = (ImageView) convertView.findViewById(R.id.artist_iv);
            holder.playStatusIV = (ImageView) convertView.findViewById(R.id.play_status);
            holder.menuButtonRL = (RelativeLayout) convertView.findViewById(R.id.menu_button_RL);
            holder.menuSpinner = (Spinner) convertView.findViewById(R.id.menu_spinner);
            holder.songTitleTV = (RobotoTextView) convertView.findViewById(R.id.song_title_tv);
            holder.songArtistTV = (RobotoTextView) convertView.findViewById(R.id.song_artist_tv);
            holder.songAlbumTV = (RobotoTextView) convertView.findViewById(R.id.song_album_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry leaves the recycled view as it was, without new text or listeners.
        final SongModel p = data.get(position);
        if (p != null) {
            if (holder.artistIV != null) {
                // Image loading errors are printed and ignored so the rest of the row is still
                // bound.
                try {
                    Glide.with(activity).load(p.getSongImageUrl()).into(holder.artistIV);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (holder.songTitleTV != null) {
                holder.songTitleTV.setText(p.getSongName());
            }

            if (holder.songArtistTV != null) {
                holder.songArtistTV.setText(p.getSongArtist());
            }

            if (holder.songAlbumTV != null) {
                holder.songAlbumTV.setText(p.getSongAlbum());
            }

            // The indicator shows only when PlayerManager is playing, its source is PLAYLIST, its
            // playlist has this playlist's id and its current index equals this row's position;
            // for example, if song index 2 of playlist 7 is playing, only row 2 of the adapter for
            // playlist 7 is marked. Every other case uses INVISIBLE, which keeps the indicator's
            // space in the layout.
            if (holder.playStatusIV != null &&
                PlayerManager.getInstance().isPlaying()&&
                PlayerManager.getInstance().getSource() == PlayerManager.Source.PLAYLIST &&
                PlayerManager.getInstance().getPlaylist() != null &&
                PlayerManager.getInstance().getPlaylist().getId() == playlistModel.getId() &&
                position == PlayerManager.getInstance().getCurrentSongIndex()) {
                holder.playStatusIV.setVisibility(View.VISIBLE);
            } else {
                holder.playStatusIV.setVisibility(View.INVISIBLE);
            }

            // A new spinner adapter is attached on every bind so its callbacks capture this row's
            // position and song, not those of the row the view was recycled from.
            if (holder.menuSpinner != null) {
                holder.menuSpinner.setAdapter(new DetailPlaylistSpinnerMenuAdapter(activity, R.layout.custom_menu_single_spinner, new String[] {"Play Now","Delete"}, new IDetailPlaylistSpinnerCallback() {

                    @Override
                    public void onClickPos1() {
                        try {
                            PlayerManager.getInstance().setSongList(playlistModel.getPlaylistSongs());
                            PlayerManager.getInstance().setCurrentSongIndex(position);
                            PlayerManager.getInstance().setSource(PlayerManager.Source.PLAYLIST);
                            PlayerManager.getInstance().setPlaylist(playlistModel);
                            if(PlayerManager.getInstance().playSong()) {
                                Intent i = new Intent(activity, MusicPlayerActivity.class);
                                activity.startActivity(i);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onClickPos2() {
                        // Deletion is blocked when PlayerManager's current song comes from this
                        // playlist and has the same id as this row's song, whether or not it is
                        // playing at that moment.
                        boolean isPlayed = false;
                        if (PlayerManager.getInstance().getSource() == PlayerManager.Source.PLAYLIST &&
                            PlayerManager.getInstance().getPlaylist() != null &&
                            PlayerManager.getInstance().getPlaylist().getId() == playlistModel.getId()&&
                            PlayerManager.getInstance().getCurrentSong() != null) {
                            SongModel currentPlayedSong = PlayerManager.getInstance().getCurrentSong();
                            if (currentPlayedSong != null) {
                                if (currentPlayedSong.getId() == p.getId()) {
                                    isPlayed = true;
                                }
                            }
                        }
                        if (!isPlayed) {
                            DeleteSongPopup.show(activity, p, new DeleteSongPopup.IDeleteSongCallback() {
                                @Override
                                public void onSubmitButton(Dialog dialog, SongModel songModel) {
                                    // Removes by position only while that index is still inside
                                    // the list, then asks MainActivity to delete the song; the
                                    // dialog is dismissed last.
                                    if (playlistModel.getPlaylistSongs() != null && position < playlistModel.getPlaylistSongs().size()) {
                                        playlistModel.getPlaylistSongs().remove(position);
                                    }
                                    ((MainActivity) activity).deletePlaylistSong(playlistModel, songModel);
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            try {
                                // The alert is posted to the UI thread, so it can be shown from
                                // whichever thread calls this callback.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertPopup.show(activity, "Can not delete song", "Song is still played");
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }));
            }
            // The menu button forwards its tap to the spinner, which opens its drop-down of row
            // actions.
            holder.menuButtonRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.menuSpinner.performClick();
                }
            });
            // Tapping the row itself does the same as choosing the first spinner entry.
            holder.rootLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PlayerManager.getInstance().setSongList(playlistModel.getPlaylistSongs());
                        PlayerManager.getInstance().setCurrentSongIndex(position);
                        PlayerManager.getInstance().setSource(PlayerManager.Source.PLAYLIST);
                        PlayerManager.getInstance().setPlaylist(playlistModel);
                        if(PlayerManager.getInstance().playSong()) {
                            Intent i = new Intent(activity, MusicPlayerActivity.class);
                            activity.startActivity(i);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int location) {
        return data.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than song identity.
        return position;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        LinearLayout rootLL;
        ImageView artistIV,playStatusIV;
        RelativeLayout menuButtonRL;
        Spinner menuSpinner;
        RobotoTextView songTitleTV;
        RobotoTextView songArtistTV;
        RobotoTextView songAlbumTV;
    }

    /**
     * getView supplies a separate implementation for each row: the first method plays that row's
     * song and the second deletes it.
     */
    public interface IDetailPlaylistSpinnerCallback
    {
        void onClickPos1();
        void onClickPos2();
    }
}
