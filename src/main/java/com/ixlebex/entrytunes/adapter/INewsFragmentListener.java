package com.ixlebex.entrytunes.adapter;

import com.ixlebex.entrytunes.model.NewsModel;

/**
 * Switches the fragment shown in the news tab.
 */
public interface INewsFragmentListener {

    void onSwitchToNextFragment(NewsModel newsModel);
}
