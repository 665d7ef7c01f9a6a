/*
 * Feeds the home banner ViewPager. Each page is a full-size, centre-cropped ImageView that Glide
 * loads from its album's image url; instantiateItem builds it and destroyItem removes it. A tap on
 * a page builds a DetailArtistFragment from the album parcel and its id and passes it to
 * MainActivity.changeFragment, so the hosting activity must be a MainActivity. Each page that is
 * instantiated registers the home fragment again as the pager's touch listener.
 */
package com.ixlebex.entrytunes.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.model.AlbumModel;
import com.ixlebex.entrytunes.ui.fragment.DetailArtistFragment;
import com.ixlebex.entrytunes.ui.fragment.HomeFragment;

import java.util.List;

/**
 * Home banner pager, one image page per banner album. Tapping a page opens its artist detail.
 */
public class ImageSlideAdapter extends PagerAdapter {

    private FragmentActivity activity;
    private List<AlbumModel> albumModels;
    private HomeFragment homeFragment;

    /**
     * The list is kept by reference, so getCount follows any later change to it.
     */
    public ImageSlideAdapter(FragmentActivity activity, List<AlbumModel> albumModels, HomeFragment homeFragment) {
        this.activity = activity;
        this.albumModels = albumModels;
        this.homeFragment = homeFragment;
    }

    @Override
    public int getCount() {
        // HomeFragment.onTouch wraps the auto-slide at albumModels.size(), so the count must match.
        return albumModels == null ? 0 : albumModels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the ImageView itself, so a page is matched to its
        // key by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final AlbumModel albumModel = albumModels.get(position);

        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try {
            // Exceptions thrown while the load is being started, such as Glide rejecting a
            // destroyed activity, are printed, and the page stays blank.
            Glide.with(activity).load(albumModel.getAlbumImageUrl()).into(imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Same arguments as a card tap in HomeFragment.getAlbumView.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("album", albumModel);
                // DetailArtistFragment fetches nothing when this is empty or "null" and uses the
                // songs carried in the parcel.
                bundle.putString("album_id", String.valueOf(albumModel.getApiId()));

                Fragment fragment = new DetailArtistFragment();
                fragment.setArguments(bundle);
                ((MainActivity) activity).changeFragment(fragment);
            }
        });

        // The container is HomeFragment's view_pager, so its onTouch sees the pager's id and
        // pauses and restarts the auto-slide.
        container.setOnTouchListener(homeFragment);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same ImageView that instantiateItem added and returned for this position.
        container.removeView((View) object);
    }
}
