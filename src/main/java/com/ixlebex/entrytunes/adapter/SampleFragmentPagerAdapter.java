/*
 * A five-tab pager adapter that gives each tab its fragment and icon, and lets the fragments on
 * tabs 1, 2 and 4 replace themselves with other screens in place. Each of those fragments gets one
 * of the three inner listeners. When a fragment calls back, its listener removes the current
 * fragment from the FragmentManager, stores a new one in the matching field, and calls
 * notifyDataSetChanged. Because getItemPosition answers POSITION_NONE, the pager then rebuilds its
 * pages, and getItem returns whatever the field now holds. The fields are the state shared by
 * getItem and the listeners, so a swap has to set the field before it notifies.
 */
package com.ixlebex.entrytunes.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.NewsModel;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.ui.fragment.AddMusicDetailFragment;
import com.ixlebex.entrytunes.ui.fragment.AddMusicFragment;
import com.ixlebex.entrytunes.ui.fragment.CloudCollectionFragment;
import com.ixlebex.entrytunes.ui.fragment.CollectionFragment;
import com.ixlebex.entrytunes.ui.fragment.DetailNewsFragment;
import com.ixlebex.entrytunes.ui.fragment.DetailPlaylistFragment;
import com.ixlebex.entrytunes.ui.fragment.HomeFragment;
import com.ixlebex.entrytunes.ui.fragment.LocalStorageFragment;
import com.ixlebex.entrytunes.ui.fragment.NewsFragment;
import com.ixlebex.entrytunes.ui.fragment.PlaylistFragment;

public class SampleFragmentPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider{

    /**
     * Must match the length of tabIcons, since getPageIconResId indexes that array directly by
     * position.
     */
    final int PAGE_COUNT = 5;

    /**
     * Icons in tab order 0 to 4; a position of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    private int tabIcons[] = {R.drawable.ic_home_icon, R.drawable.ic_playlist_icon, R.drawable.ic_collection_icon, R.drawable.ic_storage_icon, R.drawable.ic_update_icon};

    /**
     * One instance of each listener is created in the constructor and passed to every fragment
     * built for its tab, so replacement fragments report back to the same listener.
     */
    PlaylistPageListener listener;
    NewsPageListener listenerNews;
    CollectionPageListener listenerCollection;
    /**
     * Kept so the listeners can remove the outgoing fragment; the pager only calls getItem for a
     * position when it finds no fragment tagged for that position in this manager.
     */
    private final FragmentManager mFragmentManager;
    /**
     * Current fragment for tab 1, null until getItem first builds it and then replaced by the
     * playlist listener; the next two fields follow the same pattern for tabs 2 and 4, while
     * mLocalStorageFragment holds tab 3 and is never swapped.
     */
    public Fragment mFragmentAtPos1;

    public Fragment mFragmentAtPos2;
    public Fragment mFragmentAtPos4;
    public Fragment mLocalStorageFragment;

    public SampleFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        listener = new PlaylistPageListener();
        listenerNews = new NewsPageListener();
        listenerCollection = new CollectionPageListener();
        mFragmentManager = fm;
    }


    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f ;

        switch (position) {
            case 0:
                // The argument is the 1-based tab number: 1 for position 0, and 5 for position 4.
                f = HomeFragment.newInstance(position + 1);
                break;
            case 1:
                if (mFragmentAtPos1 == null)
                    mFragmentAtPos1 = PlaylistFragment.newInstance(position + 1, listener);
                f = mFragmentAtPos1;
                break;
            case 2:
                if (mFragmentAtPos2 == null)
                    mFragmentAtPos2 = CollectionFragment.newInstance(position + 1, listenerCollection);
                f = mFragmentAtPos2;
                break;
            case 3:
                if (mLocalStorageFragment == null)
                    mLocalStorageFragment = LocalStorageFragment.newInstance();
                f = mLocalStorageFragment;
                break;
            case 4:
                if (mFragmentAtPos4 == null)
                    mFragmentAtPos4 = NewsFragment.newInstance(position + 1, listenerNews);

                f = mFragmentAtPos4;
                break;
            default:
                // Only reached for positions outside 0 to 4, which a count of 5 keeps the pager
                // from requesting.
                f = HomeFragment.newInstance(position + 1);
                break;
        }
        return f;
    }

    @Override
    public int getPageIconResId(int position) {
        return tabIcons[position];
    }


    // Forces the pager to rebuild pages so swapped fragments are shown
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private final class CollectionPageListener implements ICollectionFragmentListener {
        @Override
        public void onSwitchToNextFragment() {
            // The old fragment has to be gone before the pager rebuilds, because the pager looks
            // fragments up by a tag built from the position and would otherwise reattach the old
            // one instead of calling getItem; commitNow finishes the removal before the new
            // fragment is created.
            mFragmentManager.beginTransaction().remove(mFragmentAtPos2).commitNow();
            // Toggles the tab: a CollectionFragment becomes a CloudCollectionFragment, and
            // anything else returns to a CollectionFragment.
            if(mFragmentAtPos2 instanceof CollectionFragment)
                SampleFragmentPagerAdapter.this.mFragmentAtPos2 = CloudCollectionFragment.newInstance(1, listenerCollection);
            else
                SampleFragmentPagerAdapter.this.mFragmentAtPos2 = CollectionFragment.newInstance(1, listenerCollection);
            notifyDataSetChanged();
        }

        @Override
        public void onSwitchToMusicFragment(SongModel songModel){
            // Only refreshes the pages; mFragmentAtPos2 is left unchanged, so the same fragment
            // comes back.
            notifyDataSetChanged();
        }
    }

    private final class NewsPageListener implements INewsFragmentListener {
        @Override
        public void onSwitchToNextFragment(NewsModel newsModel) {
            mFragmentManager.beginTransaction().remove(mFragmentAtPos4).commitNow();
            // A NewsFragment opens the detail for newsModel; any other fragment, such as the
            // detail itself, goes back to the list, and newsModel is then ignored.
            if(mFragmentAtPos4 instanceof NewsFragment)
                SampleFragmentPagerAdapter.this.mFragmentAtPos4 = DetailNewsFragment.newInstance(1,newsModel,listenerNews);
            else
                SampleFragmentPagerAdapter.this.mFragmentAtPos4 = NewsFragment.newInstance(1, listenerNews);
            notifyDataSetChanged();
        }
    }

    private final class PlaylistPageListener implements IPlaylistFragmentListener {
        @Override
        public void onSwitchToNextFragment(PlaylistModel playlistModel) {
            mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commitNow();
            // Goes from the list to the detail of the given playlist; from any other fragment on
            // tab 1, including the add-music screens, it goes back to the playlist list.
            if(mFragmentAtPos1 instanceof PlaylistFragment)
                SampleFragmentPagerAdapter.this.mFragmentAtPos1 = DetailPlaylistFragment.newInstance(1,playlistModel,listener);
            else
                SampleFragmentPagerAdapter.this.mFragmentAtPos1 = PlaylistFragment.newInstance(1, listener);
            notifyDataSetChanged();
        }

        @Override
        public void onSwitchToMusicPlayerFragment(PlaylistModel playlistModel, SongModel songModel){
            // Refreshes the pages without replacing mFragmentAtPos1.
            notifyDataSetChanged();
        }

        /**
         * The remaining handlers follow a fixed path: the detail opens AddMusicFragment, which
         * opens AddMusicDetailFragment, whose back returns to AddMusicFragment and whose submit
         * returns to the playlist detail. Each one keeps the same order of remove with commitNow,
         * set the field, then notify.
         */
        @Override
        public void onSwitchFromMusicPlayerFragment(PlaylistModel playlistModel){
            mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commitNow();
            SampleFragmentPagerAdapter.this.mFragmentAtPos1 = DetailPlaylistFragment.newInstance(1,playlistModel,listener);
            notifyDataSetChanged();
        }

        @Override
        public void onSwitchToAddMusicFragment(PlaylistModel playlistModel) {
            mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commitNow();
            SampleFragmentPagerAdapter.this.mFragmentAtPos1 = AddMusicFragment.newInstance(1,playlistModel,listener);
            notifyDataSetChanged();
        }

        @Override
        public void onSwitchFromAddMusicFragment(PlaylistModel playlistModel){
            mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commitNow();
            SampleFragmentPagerAdapter.this.mFragmentAtPos1 = DetailPlaylistFragment.newInstance(1,playlistModel,listener);
            notifyDataSetChanged();
        }

        @Override
        public void onSwitchToAddMusicDetailFragment(PlaylistModel playlistModel, PlaylistFragment.SourceMusic sourceMusic){
            mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commitNow();
            SampleFragmentPagerAdapter.this.mFragmentAtPos1 = AddMusicDetailFragment.newInstance(1,playlistModel, sourceMusic, listener);
            notifyDataSetChanged();
        }

        @Override
        public void onSwitchFromAddMusicDetailFragment(PlaylistModel playlistModel){
            mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commitNow();
            SampleFragmentPagerAdapter.this.mFragmentAtPos1 = AddMusicFragment.newInstance(1,playlistModel,listener);
            notifyDataSetChanged();
        }

        @Override
        public void onSwitchSubmitAddMusicDetailFragment(PlaylistModel playlistModel){
            mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commitNow();
            SampleFragmentPagerAdapter.this.mFragmentAtPos1 = DetailPlaylistFragment.newInstance(1,playlistModel,listener);
            notifyDataSetChanged();
        }
    }
}
