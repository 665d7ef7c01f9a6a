/*
 * Lists music from the device's shared media store and plays a tapped track through the shared
 * PlayerManager, then opens MusicPlayerActivity. localSongs and currentPlayedIndex track which row
 * shows as playing. A tap moves that mark, and onResume syncs it with PlayerManager's state so the
 * list reflects a track that changed or stopped while the user was away.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.MusicPlayerActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.listview.LocalSongAdapter;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;

import java.util.ArrayList;

public class LocalStorageFragment extends Fragment {
    private ListView songListView;
    private LocalSongAdapter songAdapter;
    private ArrayList<SongModel> localSongs;

    /**
     * Index of the row marked as playing, or -1 when none is marked.
     */
    private int currentPlayedIndex = -1;

    public static LocalStorageFragment newInstance() {
        Bundle args = new Bundle();
        LocalStorageFragment fragment = new LocalStorageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public LocalStorageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The mark follows the player only while it plays from a LOCAL source; a stopped player or
        // another source clears any mark.
        if (PlayerManager.getInstance().isPlaying() && PlayerManager.getInstance().getSource() == PlayerManager.Source.LOCAL) {
            if (currentPlayedIndex >= 0) {
                localSongs.get(currentPlayedIndex).setIsPlayed(false);
            }
            int index = PlayerManager.getInstance().getCurrentSongIndex();
            // The player's index is checked against this list's size before a row is marked.
            if (index >= 0 && index < localSongs.size()) {
                localSongs.get(index).setIsPlayed(true);
                currentPlayedIndex = index;
                songAdapter.notifyDataSetChanged();
            }
        } else if (currentPlayedIndex >= 0) {
            localSongs.get(currentPlayedIndex).setIsPlayed(false);
            currentPlayedIndex = -1;
            songAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_storage, container, false);
        initView(view);
        initData();
        if (((MainActivity) getActivity()).getPage() == 3) {
            ((MainActivity) getActivity()).setTitle("My Local Storage");
            ((MainActivity) getActivity()).showMenuByLayout(MainActivity.Menu.LocalStorage);
        }
        return view;
    }

    private void initView(View view) {
        try {
            songListView = view.findViewById(R.id.songListView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initData(){
        localSongs = getMusic();
        // A new list has no row marked yet, so an index into the old one must not carry over.
        currentPlayedIndex = -1;
        if (localSongs != null){
            songAdapter = new LocalSongAdapter(localSongs, getActivity());
            songListView.setAdapter(songAdapter);
            songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    playSongWithIndex(i);
                }
            });
        }
    }

    private ArrayList<SongModel> getMusic() {
        // Keeps only entries flagged as music and longer than 30000 ms (30 seconds); the query
        // sorts them by artist.
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DURATION + " > 30000";
        final String[] projection = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID};

        // managedQuery hands the cursor's lifecycle to the activity, so it is not closed here.
        Cursor songCursor = getActivity().managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, where, null, MediaStore.Audio.Media.ARTIST);
        ArrayList<SongModel> songs = new ArrayList<SongModel>();
        // Column numbers follow the projection order: 1 artist, 2 title, 3 file path, 6 album, 7
        // album id; each song also gets id -1 and download flag "true".
        while(songCursor.moveToNext()){
            SongModel song = new SongModel();
            song.setId(-1);
            song.setSongName(songCursor.getString(2));
            song.setSongArtist(songCursor.getString(1));
            song.setSongAlbum(songCursor.getString(6));
            song.setSongLocalPath(songCursor.getString(3));
            song.setIsDownload("true");
            song.setLocalAlbumId(songCursor.getLong(7));
            songs.add(song);
        }
        return songs;
    }

    /**
     * Moves the playing mark to the tapped row, gives PlayerManager the whole list, the index and
     * the LOCAL source, and opens the player screen only if playSong returns true. Any exception
     * is logged and the tap is otherwise ignored.
     */
    private void playSongWithIndex(int index) {
        try {
            if (currentPlayedIndex >= 0) {
                localSongs.get(currentPlayedIndex).setIsPlayed(false);
            }
            localSongs.get(index).setIsPlayed(true);
            currentPlayedIndex = index;
            songAdapter.notifyDataSetChanged();

            PlayerManager playerManager = PlayerManager.getInstance();
            playerManager.setSource(PlayerManager.Source.LOCAL);
            playerManager.setSongList(localSongs);
            playerManager.setCurrentSongIndex(index);
            if (playerManager.playSong()) {
                Intent musicPlayer = new Intent(getActivity(), MusicPlayerActivity.class);
                startActivity(musicPlayer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
