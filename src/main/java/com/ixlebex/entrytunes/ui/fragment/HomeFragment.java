/*
 * Builds the home screen: a banner pager at the top and, below it, a column of featured rows, each
 * a titled horizontal strip of album cards. On the first home visit with a network connection it
 * fetches banners and featured lists through Volley, replaces the stored copies through
 * BannerModel and FeaturedModel, and fills the views on the UI thread. On other visits it rebuilds
 * both from those stored copies. The banner list in albumModels is shared by the fetch, the pager
 * adapter and the touch handler, which pauses auto-sliding during a drag and restarts it with a
 * longer delay on lift. Card taps switch MainActivity to a detail or scan screen.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.ImageSlideAdapter;
import com.ixlebex.entrytunes.model.AlbumModel;
import com.ixlebex.entrytunes.model.BannerModel;
import com.ixlebex.entrytunes.model.FeaturedModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.model.VideoModel;
import com.ixlebex.entrytunes.utilities.AppController;
import com.ixlebex.entrytunes.utilities.Helper;
import com.ixlebex.entrytunes.utilities.config.ApiConfig;
import com.ixlebex.entrytunes.utilities.connection.CheckNetworkConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnTouchListener {
    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Both this and animateViewPager are replaced on each runnable call; onTouch and onDestroyView
     * remove the pending task through them, so they must refer to the task that was last posted.
     */
    private Handler handler;
    private Runnable animateViewPager;
    /**
     * Delay in milliseconds between automatic page advances, so 8 seconds.
     */
    private static final long ANIM_VIEWPAGER_DELAY = 8000;
    /**
     * First delay after the user lifts a finger from the pager, 15 seconds, longer than the normal
     * 8-second step.
     */
    private static final long ANIM_VIEWPAGER_DELAY_USER_VIEW = 15000;
    ViewPager mViewPager;
    /**
     * Set on a drag and cleared on lift; while true the slide task neither advances nor reposts
     * itself, which ends the loop.
     */
    boolean stopSliding = false;

    private int mPage;
    LinearLayout mainFeatureLL;

    /**
     * Banner albums shown in the pager; loaded from the database or rebuilt by getBanner, and its
     * size is the wrap-around point given to runnable.
     */
    ArrayList<AlbumModel> albumModels;

    ImageSlideAdapter imageSlideAdapter;

    public static HomeFragment newInstance(int page) {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initVar(view);
        initListener();
        // Pager height is the screen width times 5/9; on a 1080 px screen at density 3 that is 360
        // dp wide, 200 dp tall, 600 px.
        setHeightByRatio(mViewPager, 9, 5);

        // Starts as an empty list so the touch handler and getBanner find a list rather than null
        // before any data arrives.
        albumModels = new ArrayList<AlbumModel>();
        // The fetch happens at most once per set firstLoadHome flag; the flag is cleared right
        // after queuing, so later visits and offline visits build from the database even if that
        // fetch fails.
        if (MainActivity.firstLoadHome && CheckNetworkConnection.isConnectionAvailable(getActivity())) {
            getBanner();
            getFeatured();
            MainActivity.firstLoadHome = false;
        } else {
            ArrayList<FeaturedModel> featuredModels = new ArrayList<FeaturedModel>();
            // A database failure is only logged; the pager then shows whatever albumModels holds
            // (still empty if the banner read failed) and the featured rows stay empty.
            try {
                BannerModel bannerModel = new BannerModel().getBannerModel(getActivity());
                albumModels = bannerModel.getAlbumModels();
                featuredModels = new FeaturedModel().getFeaturedModels(getActivity());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            imageSlideAdapter = new ImageSlideAdapter(getActivity(), albumModels, this);
            mViewPager.setAdapter(imageSlideAdapter);
            // Clears rows from an earlier build, then adds one row per stored featured list that
            // has at least one album; empty lists get no title either.
            mainFeatureLL.removeAllViews();
            for (FeaturedModel featuredModel : featuredModels) {
                if (featuredModel.getAlbumModels().size() > 0) {
                    addViewFeatured(featuredModel.getAlbumModels(), featuredModel.getName());
                }
            }
        }
        // Title and menu are changed only when MainActivity reports page 0.
        if (((MainActivity) getActivity()).getPage() == 0) {
            ((MainActivity) getActivity()).setTitle("Welcome");
            ((MainActivity) getActivity()).showMenuByLayout(MainActivity.Menu.Home);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The auto-slide task reposts itself, so it goes with the pager it drives.
        if (handler != null) {
            handler.removeCallbacks(animateViewPager);
        }
    }

    /**
     * Sets the view's height to the screen width scaled by newH/newW, converting pixels to dp and
     * back with +0.5f rounding; a view with no layout params yet is left unchanged.
     */
    private void setHeightByRatio(View viewToLoad, int newW, int newH) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getActivity().getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        float resizedH = (dpWidth * newH / newW);

        int sizeH = (int) (resizedH * density + 0.5f);
        if (viewToLoad.getLayoutParams() != null) {
            viewToLoad.getLayoutParams().height = sizeH;
            viewToLoad.requestLayout();
        }
    }

    /**
     * Makes the view a third of the screen width wide and that width times newH/newW tall; with
     * 130 and 130 on a 1080 px screen at density 3 that is 120 dp, so 360 by 360 px.
     */
    private void setWidthAndHeightIV(View viewToLoad, int newW, int newH) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getActivity().getResources().getDisplayMetrics().density;
        float dpWidth = (outMetrics.widthPixels / density) / 3;

        int sizeW = (int) (dpWidth * density + 0.5f);
        if (viewToLoad.getLayoutParams() != null) {
            viewToLoad.getLayoutParams().width = sizeW;
            viewToLoad.requestLayout();
        }

        float resizedH = (dpWidth * newH / newW);

        int sizeH = (int) (resizedH * density + 0.5f);
        if (viewToLoad.getLayoutParams() != null) {
            viewToLoad.getLayoutParams().height = sizeH;
            viewToLoad.requestLayout();
        }
    }

    private void initVar(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mainFeatureLL = (LinearLayout) view.findViewById(R.id.main_feature);
    }


    private void initListener() {
    }

    /**
     * Builds the auto-advance task but does not post it, so the caller schedules the first run.
     * The last page (size - 1) jumps back to 0 without animation and other pages animate forward.
     * The task reposts itself every 8000 ms until stopSliding is set or the view is destroyed.
     * Each call replaces both handler and animateViewPager, and the no-arg Handler binds to the
     * calling thread's Looper.
     */
    public void runnable(final int size) {
        handler = new Handler();
        animateViewPager = new Runnable() {
            public void run() {
                if (!stopSliding) {
                    if (mViewPager.getCurrentItem() == size - 1) {
                        mViewPager.setCurrentItem(0);
                    } else {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                    }
                    handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
                }
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only touches on the view with id view_pager are handled; false is always returned, so
        // the touch is not consumed and the pager can still swipe.
        switch (view.getId()) {
            case R.id.view_pager:
                // Disallow the touch request for parent scroll on touch of child view
                view.getParent().requestDisallowInterceptTouchEvent(true);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Only the first move of a drag pauses sliding; later moves find
                        // stopSliding already true.
                        if (handler != null && !stopSliding) {
                            stopSliding = true;
                            handler.removeCallbacks(animateViewPager);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // With no banners there is nothing to slide, so a lift leaves sliding
                        // stopped.
                        if (albumModels != null && albumModels.size() != 0) {
                            stopSliding = false;
                            // A lift with no move seen here leaves the running task posted; it is
                            // removed so only one task slides the pager.
                            if (handler != null) {
                                handler.removeCallbacks(animateViewPager);
                            }
                            // A new handler and task are built for the current banner count and
                            // posted with the 15-second delay.
                            runnable(albumModels.size());
                            handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY_USER_VIEW);
                        }
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * Fetches the featured lists while a progress dialog shows, replaces the stored lists and
     * on-screen rows only when the response has at least one entry, and adds a row for each list
     * that has albums.
     */
    private void getFeatured() {
        String tag_string_req = "req_get_featured";
        final ProgressDialog pDialog = new ProgressDialog(getActivity());

        // runOnUiThread runs this at once when already on the UI thread and posts it otherwise, so
        // the dialog is shown from the UI thread either way.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helper.showDialog(pDialog);
                Helper.setMessageDialog("Get Featured ...", pDialog);
            }
        });

        StringRequest strReq = new StringRequest(Request.Method.GET,
                ApiConfig.URL_GET_LIST_FEATURED, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Login Response: " + response.toString());
                // A fragment that has left its activity has no screen or context to fill.
                if (getActivity() == null) {
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing status or data key throws JSONException, which dismisses the
                    // dialog; any lists stored and rows added before that point remain.
                    boolean isSuccess = jObj.getBoolean("status");
                    if (isSuccess) {
                        final JSONArray jsonArray = jObj.getJSONArray("data");

                        // An empty data array keeps the old stored lists and rows; they are
                        // deleted only when replacements are present.
                        if (jsonArray.length() > 0) {
                            new FeaturedModel().deleteAllData(getActivity());
                            // Row clearing goes through runOnUiThread before any row addition in
                            // the loop below does, so old rows are cleared first.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainFeatureLL.removeAllViews();
                                }
                            });
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final FeaturedModel featuredModel = new FeaturedModel();
                            JSONObject featuredObj = jsonArray.getJSONObject(i);
                            featuredModel.setName(featuredObj.getString("featured_name"));

                            // media_card is read as a string and parsed again as an array of
                            // cards.
                            JSONArray jsonAlbum = new JSONArray(featuredObj.getString("media_card"));
                            final ArrayList<AlbumModel> featureAlbumModels = new ArrayList<AlbumModel>();
                            for (int j = 0; j < jsonAlbum.length(); j++) {
                                final AlbumModel albumModel = new AlbumModel();
                                JSONObject media = jsonAlbum.getJSONObject(j);

                                albumModel.setAlbumName(media.getString("card_name"));
                                albumModel.setApiId(media.getString("card_id"));
                                albumModel.setAlbumImageUrl(media.getString("card_image"));
                                featureAlbumModels.add(albumModel);
                            }
                            featuredModel.setAlbumModels(featureAlbumModels);

                            // Every list is stored, even one with no albums; only lists with
                            // albums get an on-screen row.
                            new FeaturedModel().insertData(getActivity(), featuredModel);

                            if (featureAlbumModels.size() > 0) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addViewFeatured(featureAlbumModels, featuredModel.getName());
                                    }
                                });
                            }
                        }
                    }
                    // While the fragment is attached, the dialog is dismissed on every path:
                    // success, a false status, a JSON or database error, and a network error.
                    hideDialog(pDialog);
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    hideDialog(pDialog);
                } catch (SQLException e) {
                    e.printStackTrace();
                    hideDialog(pDialog);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Login Error: " + error.getMessage());
                hideDialog(pDialog);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The key is read from UserModel each time Volley asks for headers, so the request
                // carries whatever key is stored at that moment.
                params.put("X-API-KEY", getApiKey());
                return params;
            }
        };
        // 5000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Fetches banner albums and their songs, replaces albumModels and the stored banners when the
     * response has entries, and installs a new pager adapter on each successful status.
     */
    private void getBanner() {
        String tag_string_req = "req_get_banner";
        final ProgressDialog pDialog = new ProgressDialog(getActivity());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helper.showDialog(pDialog);
                Helper.setMessageDialog("Get Banner ...", pDialog);
            }
        });

        StringRequest strReq = new StringRequest(Request.Method.GET,
                ApiConfig.URL_GET_BANNER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Login Response: " + response.toString());
                if (getActivity() == null) {
                    return;
                }
                // The dialog is dismissed as soon as a response arrives, before parsing, so the
                // parse-error paths below need no extra dismiss.
                hideDialog(pDialog);

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean isSuccess = jObj.getBoolean("status");
                    if (isSuccess) {
                        final JSONArray jsonArray = jObj.getJSONArray("data");

                        // Recreated when null so the clear and adds below always have a list to
                        // work on.
                        if (albumModels == null)
                            albumModels = new ArrayList<AlbumModel>();
                        // An empty data array leaves the old banners in memory and storage, yet
                        // the adapter below is still rebuilt from them.
                        if (jsonArray.length() > 0) {
                            albumModels.clear();
                            new BannerModel().deleteAllData(getActivity());
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final AlbumModel albumModel = new AlbumModel();
                            JSONObject bannerObj = jsonArray.getJSONObject(i);

                            albumModel.setAlbumName(bannerObj.getString("card_name"));
                            albumModel.setAlbumImageUrl(bannerObj.getString("banner_path"));
                            albumModel.setArtistName(bannerObj.getString("banner_name"));

                            JSONArray jsonAlbum = new JSONArray(bannerObj.getString("media_card"));
                            final ArrayList<SongModel> songModels = new ArrayList<SongModel>();
                            final ArrayList<VideoModel> videoModels = new ArrayList<VideoModel>();
                            for (int j = 0; j < jsonAlbum.length(); j++) {
                                final SongModel songModel = new SongModel();
                                final VideoModel videoModel = new VideoModel();
                                JSONObject media = jsonAlbum.getJSONObject(j);
                                // Entries with type "1" become songs with download, stream,
                                // trial-duration, name, artist and album fields; any other type
                                // adds a VideoModel with no fields set.
                                if (media.getString("type").equalsIgnoreCase("1")) {
                                    songModel.setSongCloudPath(media.getString("download_path"));
                                    songModel.setStreamingLink(media.getString("stream_path"));
                                    songModel.setDurationTrial(media.getString("streaming_duration"));
                                    songModel.setSongName(media.getString("media_name"));
                                    songModel.setSongArtist(media.getString("artist_name"));
                                    songModel.setSongAlbum(media.getString("album_name"));

                                    songModels.add(songModel);
                                } else {
                                    videoModels.add(videoModel);
                                }
                            }
                            albumModel.setSongModels(songModels);
                            albumModel.setVideoModels(videoModels);
                            albumModels.add(albumModel);
                        }
                        // albumModels is set on this BannerModel, which is then stored and whose
                        // list feeds the new adapter; a second BannerModel performs the insert.
                        final BannerModel bannerModel = new BannerModel();
                        bannerModel.setAlbumModels(albumModels);

                        new BannerModel().insertData(getActivity(), bannerModel);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The new adapter receives this fragment and replaces any adapter
                                // the pager held.
                                imageSlideAdapter = new ImageSlideAdapter(getActivity(), bannerModel.getAlbumModels(), HomeFragment.this);
                                mViewPager.setAdapter(imageSlideAdapter);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                } catch (SQLException e) {
                    // Parse and database errors are only logged; albumModels may then hold a
                    // partial list, since it was cleared before the failing entry.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Login Error: " + error.getMessage());
                hideDialog(pDialog);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-API-KEY", getApiKey());
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Does nothing once the fragment has left its activity, since getActivity() is then null;
     * otherwise dismisses the dialog on the UI thread.
     */
    private void hideDialog(final ProgressDialog pDialog) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helper.hideDialog(pDialog);
            }
        });
    }

    private String getApiKey() {
        UserModel userModel = new UserModel();
        return userModel.getApiKey(getActivity());
    }

    /**
     * Maps null to the empty string and returns any other value unchanged.
     */
    private String checkNull(String value) {
        if (value == null)
            return "";
        else
            return value;
    }

    /**
     * Appends four children to mainFeatureLL per call: the title view, a 16 dp spacer, a
     * horizontal scroller of album cards and another 16 dp spacer. Inside the scroller each card
     * is followed by a 16 dp wide gap, so the last card has one after it too.
     */
    private void addViewFeatured(final ArrayList<AlbumModel> albumModels, String featuredName) {
        View childView = getActivity().getLayoutInflater().inflate(R.layout.roboto_text_view, null);
        RobotoTextView featuredTV = (RobotoTextView) childView.findViewById(R.id.feature_roboto_tv);
        featuredTV.setText(featuredName);

        final int dpValue = 16;
        float d = getActivity().getResources().getDisplayMetrics().density;
        // 16 dp in pixels, truncated; at density 2.625 this gives 42 px.
        int margin = (int) (dpValue * d);

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, 0);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setLayoutParams(layoutParams);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(lLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (final AlbumModel albumModel : albumModels) {
            linearLayout.addView(getAlbumView(albumModel));

            View view = new View(getActivity());
            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
                    margin, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams1);
            linearLayout.addView(view);
        }

        horizontalScrollView.addView(linearLayout);

        mainFeatureLL.addView(childView);

        View viewBorderTop = new View(getActivity());
        ViewGroup.LayoutParams layoutParamsTop = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, margin);
        viewBorderTop.setLayoutParams(layoutParamsTop);
        mainFeatureLL.addView(viewBorderTop);

        mainFeatureLL.addView(horizontalScrollView);

        View viewBorder = new View(getActivity());
        ViewGroup.LayoutParams layoutParamsBottom = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, margin);
        viewBorder.setLayoutParams(layoutParamsBottom);
        mainFeatureLL.addView(viewBorder);
    }

    /**
     * Builds one album card: the image loaded by Glide, the album name, the artist name (hidden
     * when null or empty), a download area that opens ScanCodeFragment, and an image tap that
     * opens DetailArtistFragment with the album and its id.
     */
    private View getAlbumView(final AlbumModel albumModel) {
        View childView = getActivity().getLayoutInflater().inflate(R.layout.custom_layout_card, null);
        ImageView albumIV = (ImageView) childView.findViewById(R.id.album_feature_iv);

        RelativeLayout layout = (RelativeLayout) childView.findViewById(R.id.album_feature_rl);

        RobotoTextView albumFeatureArtistTV = (RobotoTextView) childView.findViewById(R.id.album_feature_artist_tv);
        RobotoTextView albumFeatureAlbumTV = (RobotoTextView) childView.findViewById(R.id.album_feature_album_tv);
        LinearLayout downloadLL = (LinearLayout) childView.findViewById(R.id.download_ll);

        if (albumModel.getArtistName() != null && albumModel.getArtistName().length() > 0)
            albumFeatureArtistTV.setText(albumModel.getArtistName());
        else
            albumFeatureArtistTV.setVisibility(View.GONE);
        albumFeatureAlbumTV.setText(albumModel.getAlbumName());
        downloadLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).setFromDetail(false);
                ((MainActivity) getActivity()).changeFragment(new ScanCodeFragment());
            }
        });

        // Listening to album image click
        albumIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The album goes into the bundle as a Parcelable, so AlbumModel must implement
                // Parcelable.
                bundle.putParcelable("album", albumModel);
                bundle.putString("album_id", String.valueOf(albumModel.getApiId()));

                Fragment fragment = new DetailArtistFragment();
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).changeFragment(fragment);
            }
        });

        // A failure while starting the image load is logged, and the card is still returned
        // without its image.
        try {
            Glide.with(getActivity()).load(albumModel.getAlbumImageUrl()).into(albumIV);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Equal ratio values make the image square, one third of the screen width on each side.
        setWidthAndHeightIV(albumIV, 130, 130);

        return childView;
    }
}
