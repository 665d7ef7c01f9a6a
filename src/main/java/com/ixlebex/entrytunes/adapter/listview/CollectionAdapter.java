/*
 * Binds the downloaded song collection to list rows and wires each row's actions into the shared
 * PlayerManager, the playlist store and the hosting MainActivity. getView caches child views in a
 * ViewHolder kept as the row tag, fills in text and cover image, and shows a play indicator on the
 * row that matches the player's current collection index. Tapping a row plays the whole collection
 * from that position. The row's menu button opens a spinner whose callbacks play the song, add it
 * to a playlist or delete it from the collection. The activity passed in must be a MainActivity,
 * since the playlist and delete paths cast to it.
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
import com.ixlebex.entrytunes.adapter.ICollectionFragmentListener;
import com.ixlebex.entrytunes.adapter.spinner.CollectionSpinnerMenuAdapter;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.ui.popup.AddToPlaylistPopup;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.ui.popup.DeleteSongPopup;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CollectionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FragmentActivity activity;

    private List<SongModel> data;
    ICollectionFragmentListener collectionFragmentListener;
    ArrayAdapter<String> dataAdapter;

    public CollectionAdapter(FragmentActivity activity, List<SongModel> data, ICollectionFragmentListener collectionFragmentListener) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.data = data;

        // Labels are in the same order as the titles the row spinners use below: play, add,
        // delete.
        List<String> optionPlaylist = new ArrayList<>();
        optionPlaylist.add("Play Now");
        optionPlaylist.add("Add To");
        optionPlaylist.add("Delete");

        // Wraps the labels for a spinner using the platform's simple item and drop-down layouts.
        dataAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, optionPlaylist);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.collectionFragmentListener = collectionFragmentListener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated only when no view is recycled; the looked-up children are cached in the
            // holder so later binds skip findViewById.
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

            // The indicator shows only when the player is playing, its source is COLLECTION and
            // its current index equals this row's position. For example, after tapping row 2 only
            // position 2 shows it, and no row shows it while the player runs a playlist source.
            // Because the index counts into the list handed to the player, it lines up only while
            // this adapter's list keeps the same order.
            if (holder.playStatusIV != null && PlayerManager.getInstance().isPlaying()
                    && PlayerManager.getInstance().getSource() == PlayerManager.Source.COLLECTION
                    && position == PlayerManager.getInstance().getCurrentSongIndex()) {
                holder.playStatusIV.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly so a recycled row that last showed the playing song drops the
                // indicator; INVISIBLE rather than GONE keeps the icon's space so the row layout
                // does not shift.
                holder.playStatusIV.setVisibility(View.INVISIBLE);
            }

            if (holder.menuSpinner != null) {
                // A fresh menu adapter is built on each bind so its callbacks capture this row's
                // song and position.
                String[] spinnerTitles = {"Play Now", "Add To", "Delete"};

                holder.menuSpinner.setAdapter(new CollectionSpinnerMenuAdapter(activity,
                        R.layout.custom_menu_single_spinner, spinnerTitles,
                        new ICollectionSpinnerCallback() {
                            // Same play path as a row tap. The list is set before the index and
                            // source because the index points into that list, and the player
                            // screen opens only when playSong reports success. The raw ArrayList
                            // cast needs data to be an ArrayList at runtime; any exception is
                            // caught and only printed.
                            @Override
                            public void onClickPos1() {
                                try {
                                    PlayerManager.getInstance().setSongList((ArrayList) data);
                                    PlayerManager.getInstance().setCurrentSongIndex(position);
                                    PlayerManager.getInstance().setSource(PlayerManager.Source.COLLECTION);
                                    boolean res = PlayerManager.getInstance().playSong();
                                    if (res) {
                                        Intent intent = new Intent(activity, MusicPlayerActivity.class);
                                        activity.startActivity(intent);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // Opens the add-to-playlist popup for this song; the popup supplies
                            // the chosen playlist back to the callback.
                            @Override
                            public void onClickPos2() {
                                AddToPlaylistPopup.show(activity, song, new AddToPlaylistPopup.IAddToPlaylistCallback() {
                                    @Override
                                    public void onSubmitButton(final Dialog dialog, PlaylistModel playlistModel, SongModel songModel) {

                                        try {
                                            // On a successful insert the in-memory playlist also
                                            // gets the song, so MainActivity can refresh it
                                            // without reloading. If the insert returns false or
                                            // throws, the dialog stays open.
                                            boolean res = new PlaylistModel().insertSongToPlaylist(activity, playlistModel, songModel);
                                            if (res) {
                                                playlistModel.getPlaylistSongs().add(songModel);
                                                ((MainActivity) activity).refreshNewDataPlaylist(playlistModel);
                                                dialog.dismiss();
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            // Deleting is refused only for the song the player currently holds
                            // from the collection, matched by id. A song the player took from
                            // another source can be deleted even if it plays.
                            @Override
                            public void onClickPos3() {
                                boolean isPlayed = false;

                                if (PlayerManager.getInstance().getSource() == PlayerManager.Source.COLLECTION) {
                                    SongModel currentPlayedSong = PlayerManager.getInstance().getCurrentSong();
                                    if (currentPlayedSong != null) {
                                        if (currentPlayedSong.getId() == song.getId()) {
                                            isPlayed = true;
                                        }
                                    }
                                }

                                if (!isPlayed) {
                                    DeleteSongPopup.show(activity, song, new DeleteSongPopup.IDeleteSongCallback() {
                                        @Override
                                        public void onSubmitButton(final Dialog dialog, SongModel songModel) {
                                            // Deleting only clears the downloaded flag and stores
                                            // it; the row is then removed through MainActivity
                                            // using the shared list and this position.
                                            songModel.setIsDownload("false");
                                            // The removal below sits outside the try, so it runs
                                            // whether or not the status update throws.
                                            try {
                                                new SongModel().updateStatusDownload(activity, songModel);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                            ((MainActivity) activity).deleteSongFromCollection(data, position);
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    try {
                                        // The warning is posted through runOnUiThread, and any
                                        // failure there is only printed.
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

            // The visible menu button forwards its click to the spinner, which opens the spinner's
            // drop-down of actions.
            holder.menuButtonRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.menuSpinner.performClick();
                }
            });

            // Tapping the row body starts playback of the whole collection at this position, with
            // the same order of player calls as the Play Now menu entry.
            holder.rootLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PlayerManager.getInstance().setSongList((ArrayList) data);
                        PlayerManager.getInstance().setCurrentSongIndex(position);
                        PlayerManager.getInstance().setSource(PlayerManager.Source.COLLECTION);
                        boolean res = PlayerManager.getInstance().playSong();
                        if (res) {
                            Intent intent = new Intent(activity, MusicPlayerActivity.class);
                            activity.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * One callback per spinner entry, named by its position: first, second and third entry.
     */
    public interface ICollectionSpinnerCallback {
        void onClickPos1();

        void onClickPos2();

        void onClickPos3();
    }

    class ViewHolder {
        LinearLayout rootLL;
        ImageView artistIV;
        ImageView playStatusIV;
        RelativeLayout menuButtonRL;
        Spinner menuSpinner;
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
        // Row ids are positions, so they change when songs are deleted from the collection.
        return position;
    }
}
