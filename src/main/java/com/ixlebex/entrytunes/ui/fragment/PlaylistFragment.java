/*
 * Lists the signed-in user's playlists from the local database, where the user id is found by
 * looking up the API user name. A menu button toggles a state flag and slides in an overlay plus
 * an add-playlist panel; tapping the overlay slides them out. Every add target closes the menu and
 * opens AddNewPlaylistPopup, whose submit callback stores the new playlist with both user ids and
 * appends it to the shown list. refreshList reloads the whole list from the database.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.IPlaylistFragmentListener;
import com.ixlebex.entrytunes.adapter.listview.PlaylistAdapter;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.ui.popup.AddNewPlaylistPopup;

import java.sql.SQLException;
import java.util.ArrayList;

public class PlaylistFragment extends Fragment implements View.OnClickListener{

    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Static, so the listener given to the latest newInstance call is the one every instance
     * passes to its adapter.
     */
    static IPlaylistFragmentListener playlistPageListener;
    public enum SourceMusic {External, Internal, Collection}
    ImageView playlistMenu;
    private int mPage;
    PlaylistAdapter adapter;
    ArrayList<PlaylistModel> playlistModels;
    ListView listMainPlaylist;
    LinearLayout addPlaylistLL, addPlaylistButton;
    View overlayContainer;
    /**
     * True while the menu is shown; showMenu and hideMenu are the only places that set it.
     */
    boolean isClickedMenu = false;

    public static PlaylistFragment newInstance(int page, IPlaylistFragmentListener iPlaylistFragmentListener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        playlistPageListener = iPlaylistFragmentListener;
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
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        initVar(view);
        initListener();

        if (((MainActivity) getActivity()).getPage() == 1) {
            (((MainActivity) getActivity())).setTitle("Playlist");
            (((MainActivity) getActivity())).showMenuByLayout(MainActivity.Menu.Playlist);
        }

        return view;
    }

    public void initVar(View view) {
        listMainPlaylist = (ListView) view.findViewById(R.id.list_main_playlist);

        overlayContainer = view.findViewById(R.id.overlay_container);
        playlistMenu = (ImageView) view.findViewById(R.id.playlist_menu);
        addPlaylistLL = (LinearLayout) view.findViewById(R.id.add_playlist_ll);
        addPlaylistButton = (LinearLayout) view.findViewById(R.id.add_playlist_ll);

        View addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(this);

        playlistModels = new ArrayList<>();
        adapter = new PlaylistAdapter(getActivity(), playlistModels, playlistPageListener);
        listMainPlaylist.setAdapter(adapter);

        // The database query filters by the local user id, which is resolved from the stored API
        // user name.
        playlistModels.clear();
        try {
            playlistModels.addAll(new PlaylistModel().getPlaylistModels(getActivity(), new UserModel().getUserId(getActivity(), getUsername())));

            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
        playlistMenu.setOnClickListener(this);
        overlayContainer.setOnClickListener(this);
        addPlaylistLL.setOnClickListener(this);
        addPlaylistButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The three add ids share one branch, so each opens the same popup after closing the menu.
        switch (view.getId()){
            case R.id.overlay_container:
                hideMenu();
                break;
            case R.id.playlist_menu:

                // Each tap on the menu icon flips between shown and hidden according to
                // isClickedMenu.
                if (!isClickedMenu){
                    showMenu();
                }else {
                    hideMenu();
                }
                break;
            case R.id.add_playlist_ll:
            case R.id.add_playlist_button:
            case R.id.addButton:
                hideMenu();

                AddNewPlaylistPopup.show(getActivity(), new AddNewPlaylistPopup.INewPlaylistCallback() {
                    @Override
                    public void onSubmitButton(Dialog dialog, PlaylistModel playlistModel) {
                        try {
                            // Hides the soft keyboard left open by the popup's text entry.
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            // The playlist is stored with both the API user id and the local user
                            // id, matching the id the list query filters on.
                            playlistModel.setUserApiId(getApiUserId());
                            playlistModel.setUserid(new UserModel().getUserId(getActivity(), getUsername()));
                            new PlaylistModel().insertData(getActivity(), playlistModel);

                            // Appended in memory instead of reloading, so it appears at the end
                            // until the next refreshList.
                            playlistModels.add(playlistModel);
                            adapter.notifyDataSetChanged();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });

                break;
        }
    }

    private String getUsername(){
        return new UserModel().getApiUserName(getActivity());
    }

    private String getApiUserId(){
        return new UserModel().getApiUserId(getActivity());
    }

    private  String getApiKey(){
        return new UserModel().getApiKey(getActivity());
    }

    private String checkNull(String data){
        String newData = data;

        if (data == null){
            newData = "";
        }
        return newData;
    }

    /**
     * Does nothing before initVar has created the adapter. The list is cleared first, so an
     * SQLException leaves it empty, and the adapter is notified either way.
     */
    public void refreshList(){
        if (adapter != null){
            playlistModels.clear();
            try {
                playlistModels.addAll(new PlaylistModel().getPlaylistModels(getActivity(), new UserModel().getUserId(getActivity(), getUsername())));
            } catch (SQLException e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each view slides down by its own height and fades to 0 over 500 ms, and is set to GONE only
     * when its animation ends.
     */
    private void hideMenu() {
        isClickedMenu = false;

        overlayContainer.animate()
                .translationY(overlayContainer.getHeight())
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        overlayContainer.setVisibility(View.GONE);
                    }
                });

        addPlaylistLL.animate()
                .translationY(addPlaylistLL.getHeight())
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        addPlaylistLL.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Slides both views back to their rest position and fades them in over 500 ms. Their
     * visibility becomes VISIBLE only when each animation ends.
     */
    private void showMenu() {
        isClickedMenu = true;

        overlayContainer.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        overlayContainer.setVisibility(View.VISIBLE);
                    }
                });

        addPlaylistLL.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        addPlaylistLL.setVisibility(View.VISIBLE);
                    }
                });
    }
}
