package com.ixlebex.entrytunes.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.INewsFragmentListener;
import com.ixlebex.entrytunes.model.NewsModel;

/**
 * One news article in the news tab: image, date, title and content.
 */
public class DetailNewsFragment extends Fragment {

    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Static and set by newInstance, as in NewsFragment. Only the page number is kept in the
     * arguments bundle.
     */
    static INewsFragmentListener iNewsFragmentListener;
    static NewsModel newsModel;
    private int mPage;

    public static DetailNewsFragment newInstance(int page, NewsModel model, INewsFragmentListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        DetailNewsFragment fragment = new DetailNewsFragment();
        fragment.setArguments(args);
        iNewsFragmentListener = listener;
        newsModel = model;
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
        View view = inflater.inflate(R.layout.fragment_detail_news, container, false);

        ImageView newsIV = (ImageView) view.findViewById(R.id.news_iv);
        TextView dateTV = (TextView) view.findViewById(R.id.date_tv);
        TextView newsTitleTV = (TextView) view.findViewById(R.id.news_title_tv);
        TextView contentTV = (TextView) view.findViewById(R.id.content_tv);

        dateTV.setText(newsModel.getDateNews());
        newsTitleTV.setText(newsModel.getTitleNews());
        // The content is CMS text, so its markup is interpreted as in AlertPopup.
        contentTV.setText(Html.fromHtml(newsModel.getContentNews()));
        try {
            Glide.with(getActivity()).load(newsModel.getImageUrl()).into(newsIV);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (((MainActivity) getActivity()).getPage() == 4) {
            ((MainActivity) getActivity()).setTitle("News Detail");
            ((MainActivity) getActivity()).showMenuByLayout(MainActivity.Menu.NewsDetail);
        }

        return view;
    }

    /**
     * Restores the "News" title, then lets the listener swap back to the news list.
     */
    public void backPressed() {
        ((MainActivity) getActivity()).setTitle("News");
        iNewsFragmentListener.onSwitchToNextFragment(newsModel);
    }
}
