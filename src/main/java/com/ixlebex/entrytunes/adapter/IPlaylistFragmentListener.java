/*
 * Callbacks through which playlist-tab screens ask their host to swap the fragment in that tab.
 * Each call carries the playlist concerned. The To and From pairs open and close the music player,
 * add-music and add-music-detail screens.
 */
package com.ixlebex.entrytunes.adapter;

import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.ui.fragment.PlaylistFragment;

/**
 * Switches the fragment shown in the playlist tab.
 */
public interface IPlaylistFragmentListener {

    void onSwitchToNextFragment(PlaylistModel playlistModel);

    void onSwitchToMusicPlayerFragment(PlaylistModel playlistModel, SongModel songModel);

    void onSwitchFromMusicPlayerFragment(PlaylistModel playlistModel);

    void onSwitchToAddMusicFragment(PlaylistModel playlistModel);

    void onSwitchFromAddMusicFragment(PlaylistModel playlistModel);

    void onSwitchToAddMusicDetailFragment(PlaylistModel playlistModel, PlaylistFragment.SourceMusic sourceMusic);

    void onSwitchFromAddMusicDetailFragment(PlaylistModel playlistModel);

    void onSwitchSubmitAddMusicDetailFragment(PlaylistModel playlistModel);
}
