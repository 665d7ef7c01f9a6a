/*
 * Feeds the news banner ViewPager with one centre-cropped image page per banner entry, loaded by
 * Glide and removed again in destroyItem. A tap converts the banner entry into a NewsModel and
 * hands it to the news-tab listener, which switches the tab to the next screen. When the listener
 * is null, a tap does nothing. A null list gives a pager with no pages.
 */
package com.ixlebex.entrytunes.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixlebex.entrytunes.model.BannerNewsModel;
import com.ixlebex.entrytunes.model.NewsModel;
import com.ixlebex.entrytunes.ui.fragment.NewsFragment;

import java.util.List;

/**
 * News banner pager, one image page per banner news. Tapping a page opens its news detail.
 */
public class NewsImageSlideAdapter extends PagerAdapter {

    private FragmentActivity activity;
    private List<BannerNewsModel> newsModels;
    private NewsFragment newsFragment;
    private INewsFragmentListener newsFragmentListener;

    /**
     * The list is kept by reference; getCount reads its size on every call.
     */
    public NewsImageSlideAdapter(FragmentActivity activity, List<BannerNewsModel> newsModels,
                                 NewsFragment newsFragment, INewsFragmentListener newsFragmentListener) {
        this.activity = activity;
        this.newsModels = newsModels;
        this.newsFragment = newsFragment;
        this.newsFragmentListener = newsFragmentListener;
    }

    @Override
    public int getCount() {
        return newsModels == null ? 0 : newsModels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView as the page key, so a page and its key are
        // compared by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final BannerNewsModel banner = newsModels.get(position);

        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try {
            // Only exceptions raised while the load is being started are caught here; they are
            // printed, and the page stays blank.
            Glide.with(activity).load(banner.getImageUrl()).into(imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The conversion runs on each tap, so the listener gets a new NewsModel every
                // time.
                if (newsFragmentListener != null)
                    newsFragmentListener.onSwitchToNextFragment(toNewsModel(banner));
            }
        });

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    /**
     * The listener takes a NewsModel, which has the same fields as BannerNewsModel.
     */
    private NewsModel toNewsModel(BannerNewsModel banner) {
        // Only the date, title, content, the two image urls and the two bitmaps are copied; any
        // other NewsModel field keeps its default value.
        NewsModel newsModel = new NewsModel();
        newsModel.setDateNews(banner.getDateNews());
        newsModel.setTitleNews(banner.getTitleNews());
        newsModel.setContentNews(banner.getContentNews());
        newsModel.setImageUrl(banner.getImageUrl());
        newsModel.setImageThumbnailUrl(banner.getImageThumbnailUrl());
        newsModel.setImageBitmap(banner.getImageBitmap());
        newsModel.setImageThumbnailBitmap(banner.getImageThumbnailBitmap());
        return newsModel;
    }
}
