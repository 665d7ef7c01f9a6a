/*
 * Shows an album's cover, name and artist with two tabs, a song list and a video list, switched by
 * showMusic and showVideo. onCreate copies the album's songs and videos into lists owned by this
 * fragment. When there are no songs, it posts the card id to the server, and the response appends
 * to the same lists the adapters hold and then notifies them. The static song adapter and curPlay
 * let MainActivity redraw the song rows while it streams, so only the most recently created view's
 * song list can be refreshed.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.listview.DetailCardSongAdapter;
import com.ixlebex.entrytunes.adapter.listview.DetailCardVideoAdapter;
import com.ixlebex.entrytunes.model.AlbumModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.model.VideoModel;
import com.ixlebex.entrytunes.utilities.AppController;
import com.ixlebex.entrytunes.utilities.config.ApiConfig;
import com.ixlebex.entrytunes.utilities.connection.CheckNetworkConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of one album card, shown over the pager in container_body. Its songs stream as previews
 * through MainActivity, its videos open the video player, and "get it" opens the voucher scanner.
 * Cards without songs (featured cards) load their media by card id.
 */
public class DetailArtistFragment extends Fragment implements View.OnClickListener {

    /**
     * Row now streaming, written by MainActivity and read by DetailCardSongAdapter; -1 is none.
     */
    public static int curPlay = -1;
    /**
     * What refreshAdapter notifies. Cleared in onDestroyView so it does not keep the Activity.
     */
    private static DetailCardSongAdapter songAdapter;

    /**
     * Required argument; onCreate reads it without a null check, so the fragment must be created
     * with an "album" parcel.
     */
    AlbumModel album;
    String albumId;
    /**
     * The adapters and getAlbum share these two lists, so fetched media appears by appending to
     * them and then notifying.
     */
    ArrayList<SongModel> songModels;
    ArrayList<VideoModel> videoModels;

    ListView musicListView;
    ListView videoListView;
    /**
     * Kept in a field so that getAlbum can notify it; it is null until onCreateView runs, which
     * getAlbum checks for.
     */
    DetailCardVideoAdapter videoAdapter;

    private LinearLayout backButtonLL;
    private LinearLayout downloadLL;
    private LinearLayout musicMenu;
    private LinearLayout videoMenu;
    private View musicHover;
    private View videoHover;

    /**
     * The system recreates fragments through this constructor, so every input travels in the
     * arguments Bundle.
     */
    public DetailArtistFragment() {
        // Required empty public constructor
    }

    /**
     * Static so MainActivity can redraw the song rows, for example after changing curPlay, without
     * a reference to this fragment. It does nothing while no detail view exists.
     */
    public static void refreshAdapter() {
        if (songAdapter != null)
            songAdapter.notifyDataSetChanged();
    }

    /**
     * The lists are filled here, once, because the view is created again when the user comes
     * back from the scanner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, so the fragment must not be created without its
        // Bundle.
        album = getArguments().getParcelable("album");
        albumId = getArguments().getString("album_id");
        // Reset so that a row left playing on an earlier detail screen is not shown as playing on
        // this one.
        curPlay = -1;

        // New lists are created, so appending in getAlbum never changes the lists inside the album
        // parcel.
        songModels = new ArrayList<>();
        videoModels = new ArrayList<>();
        if (album.getSongModels() != null)
            songModels.addAll(album.getSongModels());
        if (album.getVideoModels() != null)
            videoModels.addAll(album.getVideoModels());

        // Banner albums carry their songs and have no card id ("null"); featured cards are loaded.
        if (songModels.size() == 0 && albumId != null && albumId.length() > 0 && !albumId.equals("null")
                && CheckNetworkConnection.isConnectionAvailable(getActivity())) {
            // For example, albumId "12" with no songs is fetched, while "null" is not. With no
            // connection nothing is fetched and no message appears, so both tabs show only what
            // the album carried.
            getAlbum(albumId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_detail_artist, container, false);

        initVar(view);
        initListener();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, refreshAdapter does nothing until onCreateView sets a new adapter.
        songAdapter = null;
    }

    private void initVar(View view) {
        ImageView albumIV = (ImageView) view.findViewById(R.id.album_feature_iv);
        RobotoTextView albumTV = (RobotoTextView) view.findViewById(R.id.album_feature_album_tv);
        RobotoTextView artistTV = (RobotoTextView) view.findViewById(R.id.album_feature_artist_tv);

        backButtonLL = (LinearLayout) view.findViewById(R.id.back_button_ll);
        downloadLL = (LinearLayout) view.findViewById(R.id.download_ll);
        musicMenu = (LinearLayout) view.findViewById(R.id.music_menu);
        videoMenu = (LinearLayout) view.findViewById(R.id.video_menu);
        musicHover = view.findViewById(R.id.music_hover);
        videoHover = view.findViewById(R.id.video_hover);
        musicListView = (ListView) view.findViewById(R.id.list_main_detail_artist);
        videoListView = (ListView) view.findViewById(R.id.video_list_view);

        // The artist line is hidden when empty, as on the card that opens this screen.
        if (album.getArtistName() != null && album.getArtistName().length() > 0)
            artistTV.setText(album.getArtistName());
        else
            artistTV.setVisibility(View.GONE);
        albumTV.setText(album.getAlbumName());
        try {
            // Exceptions raised while the load is being started, such as Glide rejecting a
            // destroyed activity, are printed, and the cover stays empty.
            Glide.with(getActivity()).load(album.getAlbumImageUrl()).into(albumIV);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A new adapter over the same lists is made each time the view is created, so media
        // fetched earlier still shows when the user comes back.
        songAdapter = new DetailCardSongAdapter(getActivity(), songModels);
        musicListView.setAdapter(songAdapter);
        videoAdapter = new DetailCardVideoAdapter(getActivity(), videoModels);
        videoListView.setAdapter(videoAdapter);

        // Music is the tab shown by default.
        showMusic();
    }

    private void initListener() {
        backButtonLL.setOnClickListener(this);
        downloadLL.setOnClickListener(this);
        musicMenu.setOnClickListener(this);
        videoMenu.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button_ll:
                // Leaves the screen through the activity's back handling, the same as the system
                // back key.
                getActivity().onBackPressed();
                break;
            case R.id.download_ll:
                // The preview is paused before the scanner opens; back from the scanner returns
                // here through the fromDetail branch of MainActivity.onBackPressed.
                ((MainActivity) getActivity()).pauseStream();
                ((MainActivity) getActivity()).setFromDetail(true);
                ((MainActivity) getActivity()).changeFragment(new ScanCodeFragment());
                break;
            case R.id.music_menu:
                showMusic();
                break;
            case R.id.video_menu:
                showVideo();
                break;
        }
    }

    /**
     * The tab underlines are made INVISIBLE rather than GONE so the tab row keeps its layout,
     * while the hidden list is GONE and takes no space.
     */
    private void showMusic() {
        musicHover.setVisibility(View.VISIBLE);
        videoHover.setVisibility(View.INVISIBLE);

        musicListView.setVisibility(View.VISIBLE);
        videoListView.setVisibility(View.GONE);
    }

    private void showVideo() {
        musicHover.setVisibility(View.INVISIBLE);
        videoHover.setVisibility(View.VISIBLE);

        musicListView.setVisibility(View.GONE);
        videoListView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the stored login key each time it is called; getAlbum reads it once, when it builds
     * the request.
     */
    private String getApiKey() {
        return new UserModel().getApiKey(getActivity());
    }

    /**
     * POSTs card_id with the X-API-KEY header. The response is {status, data: [media]}; type "1"
     * becomes a song and any other type a video. Fetched songs are not stored, so each gets a
     * distinct negative id (-2, -3, ...) for MainActivity.streamLink to tell them apart.
     */
    private void getAlbum(final String cardId) {
        String tag_string_req = "req_get_album";
        final String apiKey = getApiKey();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_GET_ALBUM_BY_ID, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Volley delivers the response on the main thread, so the lists and adapters can
                // be touched directly in this callback.
                Log.d("DEBUG", "Album Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing field throws and goes to the catch below. If that happens part way
                    // through the array, the items already appended stay in the lists, but the
                    // notify calls are skipped. A false status is ignored without any message.
                    boolean isSuccess = jObj.getBoolean("status");
                    if (isSuccess) {
                        JSONArray jsonArray = jObj.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject media = jsonArray.getJSONObject(i);
                            if (media.getString("type").equalsIgnoreCase("1")) {
                                SongModel songModel = new SongModel();
                                // For example, with an empty list the first song gets -(0+2) = -2
                                // and the third song gets -(2+2) = -4; videos do not change the
                                // count.
                                songModel.setId(-(songModels.size() + 2));
                                songModel.setApiId(media.getString("media_id"));
                                songModel.setSongName(media.getString("media_name"));
                                songModel.setSongArtist(media.getString("artist_name"));
                                songModel.setSongAlbum(media.getString("album_name"));
                                songModel.setSongCloudPath(media.getString("download_path"));
                                songModel.setStreamingLink(media.getString("stream_path"));
                                // DetailCardSongAdapter reads its length, so it must not be null.
                                songModel.setDurationTrial(media.optString("streaming_duration", "0"));
                                songModel.setSongImageUrl(media.getString("thumbnail_path"));
                                songModels.add(songModel);
                            } else {
                                // Videos get no local id or artist, so their id stays 0.
                                VideoModel video = new VideoModel();
                                video.setVideoId(media.getString("media_id"));
                                video.setTitle(media.getString("media_name"));
                                video.setAlbum(media.getString("album_name"));
                                video.setLink(media.getString("download_path"));
                                video.setThumbnail(media.getString("thumbnail_path"));
                                videoModels.add(video);
                            }
                        }
                        // The adapters hold these same lists, so notifying them is enough to show
                        // the new rows.
                        refreshAdapter();
                        if (videoAdapter != null)
                            videoAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, and the lists keep what the album provided.
                Log.e("DEBUG", "Album Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The card id is the album_id argument that passed the checks in onCreate.
                params.put("card_id", cardId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The key was captured when the request was built, so a login change after that
                // does not affect this request.
                params.put("X-API-KEY", apiKey);
                return params;
            }
        };
        // A 5-second timeout, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
