/*
 * Shows a news banner slider and a news list, both filled either from the server or from a local
 * database cache. On the first creation while the static MainActivity.firstLoadNews flag is set
 * and a network is available, two Volley POST requests fetch the list and the featured banner
 * items. Each response wipes and rewrites its cache table, then refreshes its view. Otherwise both
 * collections are read from the cache. After every change to newsModels the ListView is resized to
 * the summed height of its rows, so that resize must follow each notifyDataSetChanged.
 */
package com.ixlebex.entrytunes.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.INewsFragmentListener;
import com.ixlebex.entrytunes.adapter.NewsImageSlideAdapter;
import com.ixlebex.entrytunes.adapter.listview.NewsAdapter;
import com.ixlebex.entrytunes.model.BannerNewsModel;
import com.ixlebex.entrytunes.model.NewsModel;
import com.ixlebex.entrytunes.model.UserModel;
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

public class NewsFragment extends Fragment {

    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Static, so every instance shares it and each newInstance call replaces the listener that
     * earlier instances pass to their adapters.
     */
    static INewsFragmentListener iNewsFragmentListener;
    ArrayList<NewsModel> newsModels;
    ArrayList<BannerNewsModel> newsModelsBanner;
    NewsAdapter adapter;
    NewsImageSlideAdapter imageSlideAdapter;
    ViewPager viewPager;
    ListView listMainNews;
    private int mPage;

    /**
     * The page number travels in the arguments Bundle, which onCreate reads back, while the
     * listener is stored in the shared static field.
     */
    public static NewsFragment newInstance(int page, INewsFragmentListener iNewsFragmentListener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(args);
        NewsFragment.iNewsFragmentListener = iNewsFragmentListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only for instances built through newInstance.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        initVar(view);
        initListener();

        // The title and menu are only changed when MainActivity reports page 4.
        if (((MainActivity)getActivity()).getPage() == 4){
            ((MainActivity)getActivity()).setTitle("News");
            ((MainActivity)getActivity()).showMenuByLayout(MainActivity.Menu.News);
        }

        return view;
    }

    private void initVar(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        listMainNews = (ListView) view.findViewById(R.id.list_main_news);

        // A 9:5 ratio makes the slider's height five ninths of the screen width.
        setHeightByRatio(viewPager, 9, 5);

        newsModels = new ArrayList<>();
        adapter = new NewsAdapter(getActivity(), newsModels, iNewsFragmentListener);
        listMainNews.setAdapter(adapter);
        // The adapter is still empty here, so this first call sets the list height to 0.
        setListViewHeightBasedOnChildren(listMainNews);

        newsModelsBanner = new ArrayList<>();


        // The flag is cleared as soon as the requests are queued, not when they succeed, so a
        // failed fetch still sends later creations down the cache branch.
        if (MainActivity.firstLoadNews && CheckNetworkConnection.isConnectionAvailable(getActivity())){
            getListNews("100", "1");

            getBannerListNews("100", "1");

            MainActivity.firstLoadNews = false;
        }else {
            try {
                // Replaces the field with the list read from the database, so the slide adapter
                // built below holds that list, not the empty one created above.
                newsModelsBanner = new BannerNewsModel().getNewsModels(getActivity());

                // Cleared before refilling because this list object is the one the adapter already
                // holds.
                newsModels.clear();
                newsModels.addAll(new NewsModel().getNewsModels(getActivity()));
            } catch (SQLException e) {
                e.printStackTrace();
            }

            imageSlideAdapter = new NewsImageSlideAdapter(getActivity(), newsModelsBanner, this, iNewsFragmentListener);
            viewPager.setAdapter(imageSlideAdapter);

            adapter.notifyDataSetChanged();
            setListViewHeightBasedOnChildren(listMainNews);
        }
    }

    /**
     * Example: a 1080 px wide screen at density 3.0 gives dpWidth 360; with ratio 9:5, dpHeight is
     * 200, and 200 * 3 + 0.5 = 600.5 truncates to 600 px. The density terms cancel, so the result
     * is the pixel width scaled by ratioHeight / ratioWidth, rounded to the nearest pixel. Nothing
     * changes if the view has no layout params yet.
     */
    private void setHeightByRatio(View view, int ratioWidth, int ratioHeight) {
        // get the screen's width and height in pixels
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // get the screen width in dp
        float density = getActivity().getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // calculate the height in dp using ratio
        float dpHeight = (dpWidth * ratioHeight) / ratioWidth;

        // convert to actual pixels
        int pixels = (int) (dpHeight * density + 0.5f);

        // update layout params
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().height = pixels;
            view.requestLayout();
        }
    }

    private void initListener() {

    }

    /**
     * Inflates every row with no recycled view and measures it unconstrained, so the cost grows
     * with the item count. Example: three rows of 100 px and a 2 px divider give 300 + 2 * 2 = 304
     * px. An empty adapter gives 0, because Math.max keeps the divider count from going negative.
     */
    public void setListViewHeightBasedOnChildren(ListView mListView) {
        ListAdapter mListAdapter = mListView.getAdapter();
        if (mListAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                View listItem = mListAdapter.getView(i, null, mListView);
                // Passing 0 for both specs means MeasureSpec.UNSPECIFIED, so each row reports its
                // natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = mListView.getLayoutParams();
            params.height = totalHeight
                    + (mListView.getDividerHeight() * Math.max(mListAdapter.getCount() - 1, 0));
            mListView.setLayoutParams(params);
            mListView.requestLayout();
        }
    }

    private void getBannerListNews(final String limit, final String page) {
        // tag used to cancel the request
        String tag_string_req = "req_news";

        // One progress dialog per request; each callback path hides this same dialog.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        Helper.showDialog(pDialog);
        Helper.setMessageDialog("Get News ...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_GET_LIST_NEWS_FEATURED, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Response: " + response.toString());

                Helper.hideDialog(pDialog);
                // A fragment that has left its activity has no context for the database or adapter.
                if (getActivity() == null) {
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean isSuccess = jObj.getBoolean("status");

                    // Proceed only when the server reports success
                    if (isSuccess) {
                        JSONArray jsonNews = new JSONArray(jObj.getString("data"));

                        // The old banners are dropped from memory and the database only when the
                        // server sends at least one item. An empty array keeps the previous cache.
                        if (jsonNews.length() > 0){
                            newsModelsBanner.clear();
                            new BannerNewsModel().deleteAllData(getActivity());
                        }

                        // Each item is appended in server order and inserted into the cache right
                        // away. A JSONException partway leaves the earlier items in both the list
                        // and the database.
                        for (int j = 0; j < jsonNews.length(); j++) {
                            BannerNewsModel newsModel = new BannerNewsModel();

                            JSONObject n = jsonNews.getJSONObject(j);

                            newsModel.setDateNews(n.getString("news_date"));
                            newsModel.setTitleNews(n.getString("news_title"));
                            newsModel.setContentNews(n.getString("content"));
                            newsModel.setImageUrl(n.getString("news_image"));
                            newsModel.setImageThumbnailUrl(n.getString("thumbnail_path"));

                            newsModelsBanner.add(newsModel);
                            new BannerNewsModel().insertData(getActivity(), newsModel);
                        }

                        // A new slide adapter is built on each successful response rather than
                        // notifying the existing one.
                        imageSlideAdapter = new NewsImageSlideAdapter(getActivity(), newsModelsBanner, NewsFragment.this, iNewsFragmentListener);
                        viewPager.setAdapter(imageSlideAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Helper.hideDialog(pDialog);
                } catch (SQLException e) {
                    e.printStackTrace();
                    Helper.hideDialog(pDialog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Login Error: " + error.getMessage());

                Helper.hideDialog(pDialog);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Read from UserModel on every header request, so the key current at send time is
                // used.
                params.put("X-API-KEY", getApiKey());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields of the POST body. The only caller passes limit "100" and
                // page "1".
                Map<String, String> params = new HashMap<String, String>();
                params.put("limit", limit);
                params.put("page", page);
                return params;
            }
        };
        // Starts with a 5000 ms timeout, then retries with Volley's default retry count and
        // backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private void getListNews(final String limit, final String page) {
        // tag used to cancel the request
        String tag_string_req = "req_news";

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        Helper.showDialog(pDialog);
        Helper.setMessageDialog("Get News ...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_GET_LIST_NEWS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Response: " + response.toString());

                Helper.hideDialog(pDialog);
                // A fragment that has left its activity has no context for the database or adapter.
                if (getActivity() == null) {
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean isSuccess = jObj.getBoolean("status");

                    // Proceed only when the server reports success
                    if (isSuccess) {
                        JSONArray jsonNews = new JSONArray(jObj.getString("data"));

                        // As with the banner, the cache is wiped only when at least one item
                        // arrived.
                        if (jsonNews.length() > 0){
                            newsModels.clear();

                            new NewsModel().deleteAllData(getActivity());
                        }

                        for (int j = 0; j < jsonNews.length(); j++) {
                            NewsModel newsModel = new NewsModel();

                            JSONObject n = jsonNews.getJSONObject(j);

                            newsModel.setDateNews(n.getString("news_date"));
                            newsModel.setTitleNews(n.getString("news_title"));
                            newsModel.setContentNews(n.getString("content"));
                            newsModel.setImageUrl(n.getString("news_image"));
                            newsModel.setImageThumbnailUrl(n.getString("thumbnail_path"));

                            newsModels.add(newsModel);
                            new NewsModel().insertData(getActivity(), newsModel);
                        }

                        // The resize must follow the notify, because the height is computed from
                        // the adapter's current rows.
                        adapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(listMainNews);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A bad item after the wipe leaves the items read before it, and the list
                    // must be told so.
                    adapter.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren(listMainNews);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Login Error: " + error.getMessage());

                Helper.hideDialog(pDialog);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-API-KEY", getApiKey());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("limit", limit);
                params.put("page", page);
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

    private  String getApiKey(){
        return new UserModel().getApiKey(getActivity());
    }

    /**
     * Returns "" for null and the same string otherwise.
     */
    private String checkNull(String data){
        String newData = data;

        if (data == null){
            newData = "";
        }
        return newData;
    }

}
