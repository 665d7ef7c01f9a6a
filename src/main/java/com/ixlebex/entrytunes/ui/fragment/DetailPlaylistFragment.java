package com.ixlebex.entrytunes.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.IPlaylistFragmentListener;
import com.ixlebex.entrytunes.adapter.listview.DetailPlaylistAdapter;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.ui.popup.DeletePlaylistPopup;
import com.ixlebex.entrytunes.ui.popup.EditPlaylistPopup;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;

import java.sql.SQLException;

/**
 * Songs of one playlist, shown in the playlist tab after a playlist row is tapped. From here the
 * user adds music, renames or deletes the playlist, and plays or deletes songs through the rows.
 */
public class DetailPlaylistFragment extends Fragment implements View.OnClickListener {

    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Static, set by newInstance and shared by every instance. Only the page number is kept in the
     * arguments bundle.
     */
    static IPlaylistFragmentListener playlistFragmentListener;
    static PlaylistModel playlistModel;

    private int mPage;
    ListView listMainDetailPlaylist;
    LinearLayout addMusicLL, editPlaylistLL, deletePlaylistLL;

    DetailPlaylistAdapter adapter;

    public static DetailPlaylistFragment newInstance(int page, PlaylistModel model, IPlaylistFragmentListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        DetailPlaylistFragment fragment = new DetailPlaylistFragment();
        fragment.setArguments(args);
        playlistFragmentListener = listener;
        playlistModel = model;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_playlist, container, false);

        initVar(view);
        initListener();

        // The activity reads the name back in onPageSelected(1), so it is set whatever the page.
        ((MainActivity) getActivity()).setPlaylistName(playlistModel.getPlaylistName());
        if (((MainActivity) getActivity()).getPage() == 1) {
            ((MainActivity) getActivity()).setTitle(playlistModel.getPlaylistName());
            ((MainActivity) getActivity()).showMenuByLayout(MainActivity.Menu.PlaylistDetail);
        }

        return view;
    }

    public void initVar(View view) {
        listMainDetailPlaylist = (ListView) view.findViewById(R.id.list_main_detail_playlist);
        addMusicLL = (LinearLayout) view.findViewById(R.id.add_music_ll);
        editPlaylistLL = (LinearLayout) view.findViewById(R.id.edit_playlist_ll);
        deletePlaylistLL = (LinearLayout) view.findViewById(R.id.delete_playlist_ll);

        adapter = new DetailPlaylistAdapter(getActivity(), playlistModel, playlistFragmentListener);
        listMainDetailPlaylist.setAdapter(adapter);
    }

    private void initListener() {
        addMusicLL.setOnClickListener(this);
        editPlaylistLL.setOnClickListener(this);
        deletePlaylistLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_music_ll:
                playlistFragmentListener.onSwitchToAddMusicFragment(playlistModel);
                break;
            case R.id.edit_playlist_ll:
                EditPlaylistPopup.show(getActivity(), playlistModel, new EditPlaylistPopup.IEditPlaylistModelCallback() {
                    @Override
                    public void onSubmitButton(Dialog dialog, PlaylistModel model) {
                        try {
                            new PlaylistModel().updateModel(getActivity(), model);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        ((MainActivity) getActivity()).setPlaylistName(model.getPlaylistName());
                        ((MainActivity) getActivity()).setTitle(model.getPlaylistName());
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.delete_playlist_ll:
                // Deleting is refused while the player's current song comes from this playlist,
                // the same test DetailPlaylistAdapter uses before deleting a song.
                if (PlayerManager.getInstance().getSource() == PlayerManager.Source.PLAYLIST &&
                    PlayerManager.getInstance().getPlaylist() != null &&
                    PlayerManager.getInstance().getPlaylist().getId() == playlistModel.getId() &&
                    PlayerManager.getInstance().getCurrentSong() != null) {
                    AlertPopup.show(getActivity(), "Can not delete playlist", "Playlist is still played");
                } else {
                    DeletePlaylistPopup.show(getActivity(), playlistModel, new DeletePlaylistPopup.IDeletePlaylistCallback() {
                        @Override
                        public void onSubmitButton(Dialog dialog, PlaylistModel model) {
                            try {
                                new PlaylistModel().deleteModel(getActivity(), model);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            backPressed();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Reloads this playlist's songs from the database, which keeps only downloaded songs. There
     * is no query by id, so the user's playlists are searched for the same id. A new adapter is
     * set because DetailPlaylistAdapter keeps the song list it was built with.
     */
    public void refreshList() {
        if (adapter == null || getActivity() == null)
            return;
        try {
            long userId = new UserModel().getUserId(getActivity(), new UserModel().getApiUserName(getActivity()));
            for (PlaylistModel p : new PlaylistModel().getPlaylistModels(getActivity(), userId)) {
                if (p.getId() == playlistModel.getId()) {
                    playlistModel.setPlaylistSongs(p.getPlaylistSongs());
                    break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        adapter = new DetailPlaylistAdapter(getActivity(), playlistModel, playlistFragmentListener);
        listMainDetailPlaylist.setAdapter(adapter);
    }

    /**
     * Adopts a playlist that has just gained a song when it is the one shown here; any other
     * playlist is ignored.
     */
    public void refreshPlaylist(PlaylistModel model) {
        if (adapter == null || getActivity() == null || model.getId() != playlistModel.getId())
            return;
        playlistModel = model;
        adapter = new DetailPlaylistAdapter(getActivity(), playlistModel, playlistFragmentListener);
        listMainDetailPlaylist.setAdapter(adapter);
    }

    /**
     * Restores the "Playlist" title, then lets the listener swap back to the playlist list.
     */
    public void backPressed() {
        ((MainActivity) getActivity()).setTitle("Playlist");
        playlistFragmentListener.onSwitchToNextFragment(playlistModel);
    }
}
