package com.ixlebex.entrytunes.adapter;

import com.ixlebex.entrytunes.model.SongModel;

/**
 * Switches the fragment shown in the collection tab.
 */
public interface ICollectionFragmentListener {

    void onSwitchToNextFragment();

    void onSwitchToMusicFragment(SongModel songModel);
}
