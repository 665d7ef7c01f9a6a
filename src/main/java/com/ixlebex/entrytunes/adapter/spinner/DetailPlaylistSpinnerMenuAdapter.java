package com.ixlebex.entrytunes.adapter.spinner;

import android.content.Context;

import com.ixlebex.entrytunes.adapter.listview.CollectionAdapter;
import com.ixlebex.entrytunes.adapter.listview.DetailPlaylistAdapter;

/**
 * Adapter for the menu spinner of a playlist detail row: the collection row's menu, with the
 * playlist row's two items. A tap on dropdown row i calls the callback's onClickPos(i+1).
 */
public class DetailPlaylistSpinnerMenuAdapter extends CollectionSpinnerMenuAdapter {

    public DetailPlaylistSpinnerMenuAdapter(Context context, int textViewResourceId,
                                            String[] objects, final DetailPlaylistAdapter.IDetailPlaylistSpinnerCallback callback) {
        super(context, textViewResourceId, objects, new CollectionAdapter.ICollectionSpinnerCallback() {
            @Override
            public void onClickPos1() {
                callback.onClickPos1();
            }

            @Override
            public void onClickPos2() {
                callback.onClickPos2();
            }

            @Override
            public void onClickPos3() {
            }
        });
    }
}
