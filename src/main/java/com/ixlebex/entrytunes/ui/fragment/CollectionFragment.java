/*
 * Shows the user's local song collection from the database, plus a slide-in menu that leads to the
 * cloud collection. newInstance puts the page in the arguments and the listener in a static field
 * shared by every instance. That listener is handed to the adapter and also handles taps on the
 * cloud-collection entries. Tapping the menu icon toggles an overlay and a menu panel with
 * animations, and tapping the overlay hides them. refreshList refills the same list in place and
 * runs on each finished-download event received while the fragment is resumed.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.ICollectionFragmentListener;
import com.ixlebex.entrytunes.adapter.listview.CollectionAdapter;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.utilities.BusProvider;
import com.ixlebex.entrytunes.utilities.download.event.EventDownloadFinished;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;

public class CollectionFragment extends Fragment implements View.OnClickListener {
    /**
     * Key under which newInstance stores the page number, read back in onCreate.
     */
    public static final String ARG_PAGE = "ARG_PAGE";


    private int mPage;

    // UI variable
    ListView listMainCollection;
    RobotoTextView musicTV;
    RobotoTextView videoTV;
    CollectionAdapter adapter;
    LinearLayout myCloudCollectionLL;
    LinearLayout myCloudCollectionButton;
    View overlayContainer;
    ImageView collectionMenu;
    /**
     * Static, so each newInstance call overwrites it for every instance. Because it is not in the
     * Bundle, the value survives fragment recreation.
     */
    static ICollectionFragmentListener collectionFragmentListener;

    // Vars
    ArrayList<SongModel> songModels;
    /**
     * Set at the start of showMenu and hideMenu, before their animations end, so a second tap
     * during an animation reverses it.
     */
    boolean isClickedMenu = false;

    public CollectionFragment() {
        // Required empty public constructor
    }

    public static CollectionFragment newInstance(int page, ICollectionFragmentListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        CollectionFragment fragment = new CollectionFragment();
        fragment.setArguments(args);
        // Assigns the shared static field rather than a per-fragment value.
        collectionFragmentListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments to have been set, as newInstance does; without them this line throws.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregistration in onPause, so onDownloadFinished only runs while the
        // fragment is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_collection, container, false);

        initVar(view);
        initListener();

        // The title and menu change only when the host, cast to MainActivity, reports page 2.
        if (((MainActivity)getActivity()).getPage() == 2)
        {
            ((MainActivity) getActivity()).setTitle("Collection");
            ((MainActivity)getActivity()).showMenuByLayout(MainActivity.Menu.Collection);
        }

        return view;
    }

    private void initVar(View view){
        musicTV = (RobotoTextView) view.findViewById(R.id.music);
        videoTV = (RobotoTextView) view.findViewById(R.id.video);

        listMainCollection = (ListView) view.findViewById(R.id.list_main_collection);
        overlayContainer = view.findViewById(R.id.overlay_container);
        collectionMenu = (ImageView) view.findViewById(R.id.collection_menu);

        myCloudCollectionLL = (LinearLayout) view.findViewById(R.id.my_cloud_collection_ll);
        myCloudCollectionButton = (LinearLayout) view.findViewById(R.id.my_cloud_collection_button);

        // Get user collection
        songModels = new ArrayList<>();
        try {
            // On SQLException the collection stays empty rather than failing view creation.
            songModels.addAll(new UserModel().getUserCollections(getActivity(), getUsername()));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The adapter gets the listener value current at view creation.
        adapter = new CollectionAdapter(getActivity(), songModels, collectionFragmentListener);
        listMainCollection.setAdapter(adapter);
    }

    private void initListener() {
        collectionMenu.setOnClickListener(this);
        overlayContainer.setOnClickListener(this);
        myCloudCollectionLL.setOnClickListener(this);
        myCloudCollectionButton.setOnClickListener(this);
    }

    //////////
    // User //
    //////////
    private String getUsername() {
        return new UserModel().getApiUserName(getActivity());
    }

    //////////
    // Misc //
    //////////
    private String checkNull(String text) {
        return text == null ? "" : text;
    }

    @Override
    public void onClick(View view) {
        // Both cloud-collection views route to the same listener call.
        switch (view.getId()) {
            case R.id.overlay_container:
                hideMenu();
                break;
            case R.id.collection_menu:
                if (!isClickedMenu) {
                    showMenu();
                } else {
                    hideMenu();
                }
                break;
            case R.id.my_cloud_collection_ll:
            case R.id.my_cloud_collection_button:
                collectionFragmentListener.onSwitchToNextFragment();
                break;
        }
    }

    private void hideMenu() {
        isClickedMenu = false;

        // Slides each view down by its own height and fades it to 0 over 500 ms, then sets it GONE
        // at the end so it takes no touches. A view that has not been laid out has height 0 and
        // only fades.
        overlayContainer.animate().translationY(overlayContainer.getHeight()).alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                overlayContainer.setVisibility(View.GONE);
            }
        });

        myCloudCollectionLL.animate().translationY(myCloudCollectionLL.getHeight()).alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                myCloudCollectionLL.setVisibility(View.GONE);
            }
        });
    }

    private void showMenu() {
        isClickedMenu = true;

        // The views animate back to their place and full opacity, but VISIBLE is set only in
        // onAnimationEnd, so a GONE view appears at the end of the animation.
        overlayContainer.animate().translationY(0).alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                overlayContainer.setVisibility(View.VISIBLE);
            }
        });

        myCloudCollectionLL.animate().translationY(0).alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                myCloudCollectionLL.setVisibility(View.VISIBLE);
            }
        });

    }

    public void refreshList() {
        // The null guards let this run before initVar has created the list or the adapter.
        if (songModels == null) {
            songModels = new ArrayList<>();
        }
        try {
            // The list is only replaced once the query has succeeded, so a failure keeps it.
            ArrayList<SongModel> userSongs = new UserModel().getUserCollections(getActivity(), getUsername());
            songModels.clear();
            songModels.addAll(userSongs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (adapter!= null){
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onDownloadFinished(EventDownloadFinished event) {
        try {
            // Posted to the UI thread because adapter notification must happen there; if the
            // fragment is detached, the null activity causes an exception that is caught.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
