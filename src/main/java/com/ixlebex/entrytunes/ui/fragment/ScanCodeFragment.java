/*
 * Shows a full-screen QR scanner with an animated red line, reads one code, and sends it as a
 * voucher code for the current user to a redeem endpoint. onCreateView wires the layout, caches
 * the host activity, and hides the host's tab bar, action bar and swipe handling. onResume starts
 * InitAll, which builds the camera view on the UI thread and registers a read listener that fires
 * once. A read code goes to redeemVoucher when a connection exists. The response is split into
 * songs and videos, stored locally, and the songs are passed to the host for download. Every
 * outcome then leaves through the host's back action.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.app.ProgressDialog;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.model.VideoModel;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.utilities.AppController;
import com.ixlebex.entrytunes.utilities.Helper;
import com.ixlebex.entrytunes.utilities.config.ApiConfig;
import com.ixlebex.entrytunes.utilities.connection.CheckNetworkConnection;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks on the back button layout are routed to onClick.
 */
public class ScanCodeFragment extends Fragment implements View.OnClickListener{

    /**
     * Key under which newInstance stores the page number in the arguments bundle.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    private int mPage;
    LinearLayout backButtonLL;

    /**
     * Red line that the scan animation moves up and down; its animation is cleared once a code is
     * read.
     */
    ImageView line_image;

    // Cached in initDefaultValue. The redeem response uses it, because getActivity() is null once
    // the fragment has been detached while the request was pending.
    FragmentActivity activity;

    /**
     * Camera reader created in InitAll; it stays null if construction throws.
     */
    QRCodeReaderView mydecoderview;
    /**
     * Holds the reader view; onResume uses its child count to tell whether the reader was already
     * added.
     */
    LinearLayout qrCodeContainer;

    /**
     * Songs newly inserted while handling a redeem response; this list is what gets stored as user
     * detail and passed to the host for download.
     */
    ArrayList<SongModel> songModels;

    /**
     * The page number travels in the arguments bundle set here, so a fragment built this way
     * carries it under ARG_PAGE.
     */
    public static ScanCodeFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        ScanCodeFragment fragment = new ScanCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_code, container, false);
        // Order matters: initDefaultValue animates line_image, which initVar finds, and it caches
        // activity, which getParentActivity reads on the following lines; reversing these calls
        // would dereference null.
        initVar(view);
        initDefaultValue();
        initListener();
        getParentActivity().hideTabBar();
        getParentActivity().disableSwipeListener();
        getParentActivity().hideActionBar();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds the reader only when the container is empty: the first resume sees 0 children and
        // runs InitAll, and a later resume sees 1 and skips it. If the camera was not found
        // nothing was added, so every resume tries again.
        if(qrCodeContainer.getChildCount() == 0) {
            InitAll init = new InitAll();
            init.execute();
        }
    }

    private void initVar(View view) {
        line_image = (ImageView) view.findViewById(R.id.red_line_image);
        backButtonLL = (LinearLayout) view.findViewById(R.id.back_button_ll);
        qrCodeContainer = (LinearLayout) view.findViewById(R.id.qr_code_container);
        songModels = new ArrayList<>();
    }

    /**
     * Sizes a view to a width:height ratio of the screen width by converting to dp, scaling and
     * converting back with rounding: widthPixels 1080 at density 3 gives 360 dp, a 16:9 ratio
     * gives 202.5 dp, and 202.5 × 3 + 0.5 truncates to 608 px.
     */
    private void setHeightByRatio(View v,int ratioWidth,int ratioHeight)
    {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getActivity().getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;

        float dpHeight = dpWidth*ratioHeight/ratioWidth;

        int px = (int) (dpHeight * density + 0.5f);

        // A view without layout params keeps its height.
        if(v.getLayoutParams()!=null)
        {
            v.getLayoutParams().height =  px;
            v.requestLayout();
        }
    }

    private void initDefaultValue() {
        // X stays fixed while Y travels from the parent's top to a full parent height below, 1000
        // ms each way, reversing forever at constant speed.
        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
        mAnimation.setDuration(1000);
        mAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        mAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        mAnimation.setInterpolator(new LinearInterpolator());
        line_image.setAnimation(mAnimation);
        activity = getActivity();
    }

    private void initListener() {
        backButtonLL.setOnClickListener(this);
    }

    /**
     * Casts the cached activity, so the host must be a MainActivity; any other host throws
     * ClassCastException.
     */
    private MainActivity getParentActivity(){
        return (MainActivity) activity;
    }

    /**
     * Posts the alert to the UI thread; any exception, such as getActivity() returning null after
     * detach, is caught and printed.
     */
    private void cameraNotFound() {
        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertPopup.show(getActivity(), "Error", "Camera not found");
                }
            });
        } catch(Exception e) {e.printStackTrace();}
    }

    /**
     * doInBackground only queues the reader setup onto the UI thread and returns. The progress
     * dialog shown in onPreExecute is dismissed in onPostExecute independently of when that queued
     * setup runs.
     */
    private class InitAll extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The final true makes the dialog indeterminate.
            progress = ProgressDialog.show(getActivity(), "Loading", "Loading data", true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The reader is a View, so it is created and added on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QRCodeReaderView currentView;
                    try {
                        currentView = new QRCodeReaderView(getActivity());
                    } catch (RuntimeException e) {
                        // The reader's constructor throws when the device has no camera.
                        cameraNotFound();
                        return;
                    }
                    currentView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mydecoderview = currentView;
                    qrCodeContainer.addView(mydecoderview);
                    mydecoderview.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
                        @Override
                        public void onQRCodeRead(String text, PointF[] points) {

                            // Dropping the listener and stopping the camera first means later
                            // frames showing the same code cannot start a second redeem.
                            mydecoderview.setOnQRCodeReadListener(null);
                            mydecoderview.stopCamera();

                            // STOP ANIMATION ON RED LINE.
                            line_image.clearAnimation();

                            // Without a connection the user sees the alert and the fragment
                            // closes, so there is no rescan.
                            if(CheckNetworkConnection.isConnectionAvailable(getActivity()))
                                redeemVoucher(getApiUserId(), text);
                            else{
                                try{
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertPopup.show(getActivity(), "Can not redeem code", "No internet connection");
                                        }
                                    });
                                } catch(Exception e) {e.printStackTrace();}

                                getParentActivity().onBackPressed();
                            }
                        }

                        // Frames without a code are ignored.
                        public void QRCodeNotFoundOnCamImage() {

                        }
                    });
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progress.dismiss();
        }
    }


    /**
     * Posts user_id and voucher_code as form parameters, with the key from getApiKey in the
     * X-API-KEY header. The progress dialog stays up while the request is pending and is hidden on
     * success, on server rejection, on parse or database errors, and on network failure; each of
     * these paths then calls the host's back action.
     */
    private void redeemVoucher(final String userId, final String voucherCode){
        String tag_string_req = "req_redeem_voucher";

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        Helper.showDialog(pDialog);

        Helper.setMessageDialog("Redeem Voucher ...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST, ApiConfig.URL_REDEEM_VOUCHER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Response: " + response.toString());
                Helper.hideDialog(pDialog);

                try {
                    JSONObject jObj = new JSONObject(response);
                    // The body must be a JSON object with a boolean "status"; if it is missing or
                    // has the wrong type, JSONException sends control to the catch below.
                    boolean isSuccess = jObj.getBoolean("status");
                    if (isSuccess) {
                        // "data" is read as text and parsed again as a JSON array of media items.
                        JSONArray jsonAlbum = new JSONArray(jObj.getString("data"));

                        // An empty array leaves the list as it was.
                        if(jsonAlbum.length() > 0)
                            songModels.clear();

                        for(int j = 0; j < jsonAlbum.length(); j++){
                            JSONObject song = jsonAlbum.getJSONObject(j);

                            // Type 1 means a song; every other type value is stored as a video.
                            if(song.getInt("type") == 1){
                                SongModel songModel = new SongModel();
                                songModel.setApiId(song.getString("media_id"));
                                songModel.setSongName(song.getString("media_name"));
                                songModel.setSongCloudPath(song.getString("download_path"));
                                songModel.setStreamingLink(song.getString("stream_path"));
                                songModel.setSongImageUrl(song.getString("thumbnail_path"));
                                songModel.setSongArtist(song.getString("artist_name"));
                                songModel.setSongAlbum(song.getString("album_name"));
                                // New songs start marked as not downloaded.
                                songModel.setIsDownload("false");

                                // A song whose API id already exists locally is skipped entirely,
                                // so it is neither inserted nor queued for download again.
                                SongModel songModelDb = new SongModel().getSongModelByApiId(activity, songModel.getApiId());

                                if(songModelDb == null){
                                    try {
                                        // The returned row id is set on the model before the model
                                        // joins the list.
                                        long id = new SongModel().insertData(activity, songModel);
                                        songModel.setId(id);
                                        songModels.add(songModel);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else{
                                VideoModel videoModel = new VideoModel();
                                videoModel.setVideoId(song.getString("media_id"));
                                videoModel.setTitle(song.getString("media_name"));
                                videoModel.setAlbum(song.getString("album_name"));
                                videoModel.setLink(song.getString("download_path"));
                                videoModel.setThumbnail(song.getString("thumbnail_path"));

                                videoModel.save(activity);
                            }
                        }

                        // User detail is written only when at least one new song was inserted.
                        if(songModels.size() > 0)
                            new UserModel().insertUserDetail(activity, getUsername(), songModels);

                        // The host receives the list even when it is empty.
                        getParentActivity().downloadSongs(songModels);

                        getParentActivity().onBackPressed();
                    }
                    else{
                        // On status false the server's "message" is shown; if the message is
                        // missing, the JSONException path runs instead.
                        final String message = jObj.getString("message");
                        try{
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertPopup.show(getActivity(), "Can not redeem code", message);
                                }
                            });
                        } catch(Exception e) {e.printStackTrace();}
                        getParentActivity().onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Helper.hideDialog(pDialog);

                    getParentActivity().onBackPressed();
                } catch (SQLException e) {
                    e.printStackTrace();
                    Helper.hideDialog(pDialog);

                    getParentActivity().onBackPressed();
                }
            }
        }, new Response.ErrorListener() {
            // Called for network errors and timeouts once the retry policy gives up.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Login Error: " + error.getMessage());
                Helper.hideDialog(pDialog);

                getParentActivity().onBackPressed();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-API-KEY", getApiKey());
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", userId);
                params.put("voucher_code", voucherCode);
                return params;
            }
        };

        // Each attempt has a 5000 ms initial timeout; the retry count and backoff multiplier are
        // Volley's defaults.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The tag lets the app-wide queue identify this request.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The user id and API key are read through getActivity(), while the username uses the cached
     * activity because it is read inside the response callback.
     */
    private String getApiUserId(){
        return new UserModel().getApiUserId(getActivity());
    }
    private String getUsername() { return new UserModel().getApiUserName(activity);}
    private String getApiKey(){
        return new UserModel().getApiKey(getActivity());
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled; any other id does nothing.
        switch (view.getId()){
            case R.id.back_button_ll:
                getParentActivity().onBackPressed();
                break;
            default:break;
        }
    }
}
