/*
 * Shows the user's cloud media in two switchable lists, songs and videos. Both lists are first
 * filled from the local database and then refreshed by a POST to the cloud collection endpoint.
 * onCreateView builds the views and adapters through initVar, and onViewCreated reads the user id
 * and API key and starts the request. On success the response handler writes new songs and each
 * non-song item into the database, then refills the songModels and videoList lists that back the
 * adapters in place and notifies them; on a network error it only refills them from the database.
 * onStop cancels the pending request, and the fragment hears finished-download events only between
 * onResume and onPause.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.VideoPlayerActivity;
import com.ixlebex.entrytunes.adapter.ICollectionFragmentListener;
import com.ixlebex.entrytunes.adapter.listview.CloudCollectionAdapter;
import com.ixlebex.entrytunes.adapter.listview.VideoAdapter;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.model.VideoModel;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.utilities.AppController;
import com.ixlebex.entrytunes.utilities.BusProvider;
import com.ixlebex.entrytunes.utilities.config.ApiConfig;
import com.ixlebex.entrytunes.utilities.download.event.EventDownloadFinished;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudCollectionFragment extends Fragment implements View.OnClickListener {
    /**
     * Key under which newInstance stores the page number in the arguments Bundle; onCreate reads
     * it back.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Page number copied from the arguments in onCreate.
     */
    private int mPage;

    // UI variable
    ListView musicListView;
    RobotoTextView musicTV;
    RobotoTextView videoTV;

    /**
     * Backs songCloudAdapter. It is cleared and refilled in place, never reassigned after initVar,
     * so the adapter keeps seeing the same list object.
     */
    ArrayList<SongModel> songModels;
    CloudCollectionAdapter songCloudAdapter;

    /**
     * Backs videoAdapter and is indexed directly by the item click listener. initVar replaces it
     * with the list returned by VideoModel.getAllVideo before the adapter is built, and later
     * reloads clear and refill that same object.
     */
    private ArrayList<VideoModel> videoList;
    ListView videoListView;
    VideoAdapter videoAdapter;

    private ProgressBar loading;

    /**
     * Set by newInstance on the instance it makes, so it goes away with the fragment instead of
     * keeping an earlier host alive. backPressed is only called on the fragment the pager adapter
     * made through newInstance.
     */
    ICollectionFragmentListener collectionFragmentListener;

    private LinearLayout musicMenu;
    private LinearLayout videoMenu;
    private View musicHover;
    private View videoHover;

    /**
     * True while the music tab is shown; showMusic and showVideo set it on the UI thread.
     */
    private boolean isMusicActive;

    /**
     * The last request built by fetchCloudCollectionFromAPI, kept so onStop can cancel it.
     */
    private StringRequest cloudRequest;

    /**
     * The framework recreates fragments through this constructor, so after recreation only the
     * arguments Bundle comes back and collectionFragmentListener stays null.
     */
    public CloudCollectionFragment() {
        // Required empty public constructor
    }

    /**
     * The page goes into the arguments Bundle so it is restored with the fragment, but the
     * listener is only kept in the instance's field.
     */
    public static CloudCollectionFragment newInstance(int page, ICollectionFragmentListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        CloudCollectionFragment fragment = new CloudCollectionFragment();
        fragment.setArguments(args);
        fragment.collectionFragmentListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments to have been set, as newInstance does; without them getArguments
        // returns null and this line throws.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cloud_collection, container, false);

        initVar(view);
        initListener();

        // The title and menu change only when the host, which is cast to MainActivity, reports
        // page 2.
        if (((MainActivity)getActivity()).getPage() == 2)
        {
            ((MainActivity) getActivity()).setTitle("My Cloud Collection");
            ((MainActivity)getActivity()).showMenuByLayout(MainActivity.Menu.MyCloudCollection);
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The spinner is hidden and the request cancelled so that Volley does not deliver a
        // response or error to this fragment after it has stopped.
        hideLoading();
        if (cloudRequest != null) {
            try {
                cloudRequest.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so onDownloadFinished only
        // runs while the fragment is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The user id goes into the POST body and the API key into the request header.
        String userId = new UserModel().getApiUserId(getActivity());
        String apiKey = new UserModel().getApiKey(getActivity());

        // Runs on every view creation, so each time the view is rebuilt a new request is sent.
        fetchCloudCollectionFromAPI(userId, apiKey);
    }

    private void initVar(View view){
        musicTV = (RobotoTextView) view.findViewById(R.id.music);
        videoTV = (RobotoTextView) view.findViewById(R.id.video);
        loading = (ProgressBar) view.findViewById(R.id.loading);

        musicListView = (ListView) view.findViewById(R.id.list_main_cloud_collection);
        videoListView = (ListView) view.findViewById(R.id.video_list_view);

        songModels = new ArrayList<>();
        try {
            // get all user collection from local db
            songModels.addAll(new UserModel().getAllUserCollections(getActivity(), getUsername()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        videoList = new ArrayList<>();
        try {
            // If getAllVideo throws, the empty list made just above is kept.
            videoList = VideoModel.getAllVideo(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The adapters wrap the same list objects that the response and error handlers later clear
        // and refill.
        songCloudAdapter = new CloudCollectionAdapter(getActivity(), songModels);
        musicListView.setAdapter(songCloudAdapter);
        videoAdapter = new VideoAdapter(getActivity(), videoList);
        videoListView.setAdapter(videoAdapter);

        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    // The clicked position indexes videoList directly, matching the adapter's
                    // list, and the link is passed to the player under "video_url".
                    intent.putExtra("video_url", videoList.get(position).getLink());
                    startActivity(intent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        musicMenu = (LinearLayout) view.findViewById(R.id.music_menu);
        videoMenu = (LinearLayout) view.findViewById(R.id.video_menu);

        musicMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMusic();
            }
        });

        videoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo();
            }
        });

        musicHover = view.findViewById(R.id.music_hover);
        videoHover = view.findViewById(R.id.video_hover);

        // The music tab is the one shown first.
        showMusic();
    }

    /**
     * Posted to the UI thread. If the fragment is detached, getActivity is null, the resulting
     * exception is caught and printed, and nothing changes.
     */
    private void showMusic() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isMusicActive = true;
                    // Hover bars use INVISIBLE so both tabs keep their space, while the lists use
                    // GONE so only the active one takes up layout.
                    musicHover.setVisibility(View.VISIBLE);
                    videoHover.setVisibility(View.INVISIBLE);

                    musicListView.setVisibility(View.VISIBLE);
                    videoListView.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showVideo() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isMusicActive = false;
                    musicHover.setVisibility(View.INVISIBLE);
                    videoHover.setVisibility(View.VISIBLE);

                    musicListView.setVisibility(View.GONE);
                    videoListView.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //////////
    // User //
    //////////
    private String getUsername() {
        // The user name keys the collection queries and insertUserDetail.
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
        switch (view.getId()) {

        }
    }

    private void initListener() {

    }

    public void backPressed() {
        collectionFragmentListener.onSwitchToNextFragment();
    }

    //////////////
    // Loading //
    /////////////
    private void showLoading() {
        try {
            // The activity check makes calls after detachment do nothing.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideLoading() {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void fetchCloudCollectionFromAPI(final String userId, final String apiKey) {
        // The spinner is shown before queueing; both the success and the error callback hide it
        // again.
        showLoading();

        String tag_string_req = "req_cloud";

        cloudRequest = new StringRequest(Request.Method.POST,
                ApiConfig.URL_CLOUD_COLLECTION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Cloud collection Response: " + response.toString());
                hideLoading();

                try {
                    // A JSONException anywhere aborts the rest of parsing and skips the list
                    // reloads, but items already saved in this loop stay in the database.
                    JSONObject json = new JSONObject(response);

                    // success result?
                    boolean isSuccess = json.getBoolean("status");

                    if (isSuccess) {
                        JSONArray mediaListJSON = json.getJSONArray("data");

                        if (mediaListJSON != null) {
                            // loop over all objects inside it
                            ArrayList<SongModel> listOfSongs = new ArrayList<SongModel>();
                            boolean hasNewSongData = false;
                            for (int i = 0; i < mediaListJSON.length(); i++) {
                                JSONObject mediaJSON = mediaListJSON.getJSONObject(i);
                                // Items with type 1 become songs; any other type value, for
                                // example 2, is handled as a video.
                                if (mediaJSON.getInt("type") == 1) {
                                    SongModel songModel = new SongModel();
                                    songModel.setApiId(mediaJSON.getString("media_id"));
                                    songModel.setSongName(mediaJSON.getString("media_name"));
                                    songModel.setSongCloudPath(mediaJSON.getString("download_path"));
                                    songModel.setStreamingLink(mediaJSON.getString("stream_path"));
                                    songModel.setSongImageUrl(mediaJSON.getString("thumbnail_path"));
                                    songModel.setSongArtist(mediaJSON.getString("artist_name"));
                                    songModel.setSongAlbum(mediaJSON.getString("album_name"));
                                    // A newly seen song starts marked as not downloaded, stored as
                                    // the string "false".
                                    songModel.setIsDownload("false");
                                    // A song is inserted only when its media_id is not yet in the
                                    // local database. For example, with 3 songs of which 2 are
                                    // already stored, there is one insert, listOfSongs holds 1
                                    // song and hasNewSongData becomes true.
                                    if (new SongModel().getSongModelByApiId(getActivity(), songModel.getApiId()) == null) {
                                        hasNewSongData = true;
                                        // save to db
                                        try {
                                            // insertData returns the new row id, which is kept on
                                            // the model. If it throws, the song is left out of
                                            // listOfSongs, but hasNewSongData is already true.
                                            long songId = new SongModel().insertData(getActivity(), songModel);
                                            songModel.setId(songId);
                                            listOfSongs.add(songModel);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    VideoModel video = new VideoModel();
                                    video.setVideoId(mediaJSON.getString("media_id"));
                                    video.setTitle(mediaJSON.getString("media_name"));
                                    video.setAlbum(mediaJSON.getString("album_name"));
                                    video.setLink(mediaJSON.getString("download_path"));
                                    video.setThumbnail(mediaJSON.getString("thumbnail_path"));
                                    // Each video is saved without the existence lookup used for
                                    // songs.
                                    video.save(getActivity());
                                }
                            }

                            // if there are new song? then reload list
                            if (hasNewSongData) {
                                // save user has songs as cached data
                                try {
                                    // Links the newly inserted songs to the current user name so
                                    // that getAllUserCollections returns them.
                                    new UserModel().insertUserDetail(getActivity(), getUsername(), listOfSongs);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                // reload from local db
                                songModels.clear();
                                try {
                                    // The whole collection is reloaded rather than listOfSongs
                                    // being appended, so the shown list matches what the database
                                    // returns.
                                    songModels.addAll(new UserModel().getAllUserCollections(getActivity(), getUsername()));
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                // Volley delivers responses on the main thread, so the adapter can
                                // be notified directly here.
                                songCloudAdapter.notifyDataSetChanged();
                            }

                            // Videos are reloaded after every successful response, because they
                            // are saved every time, whether or not any song was new.
                            videoList.clear();
                            try {
                                videoList.addAll(VideoModel.getAllVideo(getActivity()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            videoAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // When status is false, the server's message is shown in a popup and both
                        // lists are left as they are.
                        String errorMsg = json.getString("message");
                        AlertPopup.show(getActivity(), "ERROR", errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing is saved on the error path; the lists are refilled from the database
                // only, so cached items still show.
                Log.e("DEBUG", "Cloud collection Error: " + error.getMessage());
                hideLoading();

                // reload from local db
                songModels.clear();
                try {
                    songModels.addAll(new UserModel().getAllUserCollections(getActivity(), getUsername()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                songCloudAdapter.notifyDataSetChanged();
                videoList.clear();
                try {
                    videoList.addAll(VideoModel.getAllVideo(getActivity()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                videoAdapter.notifyDataSetChanged();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to cloud collection url
                Map<String, String> params = new HashMap<String, String>();
                // user_id is sent as a form parameter, with page and limit fixed to the string
                // "0".
                params.put("user_id", userId);
                params.put("page", "0");
                params.put("limit", "0");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The API key travels in the X-API-KEY header rather than in the body.
                params.put("X-API-KEY", apiKey);
                return params;
            }
        };

        // set policy (1,1)
        cloudRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConfig.TIMEOUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(cloudRequest, tag_string_req);
    }

    @Subscribe
    public void onDownloadFinished(EventDownloadFinished event) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songCloudAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
