/*
 * Runs the app's main screen: a five-page tabbed ViewPager, a container that slides in over it for
 * pushed fragments, a mini player bar, a download bar and a toolbar with a user menu.
 * showMenuByLayout resets all of this chrome and then shows the pieces for one Menu value;
 * onPageSelected and onBackPressed pick that value from the page index and from which fragment the
 * adapter holds at that index. Main playback goes through the PlayerManager singleton, and Otto
 * events, received only between onResume and onPause, repaint its buttons. A separate MediaPlayer
 * streams previews for DetailArtistFragment, and downloads run as a chain of DownloadSong tasks,
 * each starting one DownloadTask that DownloadHelper can cancel.
 */
package com.ixlebex.entrytunes;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.adapter.SampleFragmentPagerAdapter;
import com.ixlebex.entrytunes.adapter.spinner.SpinnerMenuAdapter;
import com.ixlebex.entrytunes.model.DataSingleton;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.ui.custom.CustomViewPager;
import com.ixlebex.entrytunes.ui.fragment.AddMusicDetailFragment;
import com.ixlebex.entrytunes.ui.fragment.AddMusicFragment;
import com.ixlebex.entrytunes.ui.fragment.CloudCollectionFragment;
import com.ixlebex.entrytunes.ui.fragment.CollectionFragment;
import com.ixlebex.entrytunes.ui.fragment.DetailArtistFragment;
import com.ixlebex.entrytunes.ui.fragment.DetailNewsFragment;
import com.ixlebex.entrytunes.ui.fragment.DetailPlaylistFragment;
import com.ixlebex.entrytunes.ui.fragment.PlaylistFragment;
import com.ixlebex.entrytunes.ui.fragment.ScanCodeFragment;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.utilities.BusProvider;
import com.ixlebex.entrytunes.utilities.connection.CheckNetworkConnection;
import com.ixlebex.entrytunes.utilities.download.DownloadHelper;
import com.ixlebex.entrytunes.utilities.download.DownloadTask;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;
import com.ixlebex.entrytunes.utilities.song.SongUtilities;
import com.ixlebex.entrytunes.utilities.song.event.EventRepeatOff;
import com.ixlebex.entrytunes.utilities.song.event.EventRepeatOn;
import com.ixlebex.entrytunes.utilities.song.event.EventShuffleOff;
import com.ixlebex.entrytunes.utilities.song.event.EventShuffleOn;
import com.ixlebex.entrytunes.utilities.song.event.EventSongFailedToPlay;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPaused;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPlayed;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPrepared;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for tab, page, click, spinner and seek bar callbacks. The
 * ActionBar.TabListener methods only show toasts; page changes arrive through the
 * PagerSlidingTabStrip, which is bound to the pager in initAdapterAndListener.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    
    public static boolean firstLoadHome = true;
    public static boolean firstLoadPlaylist = true;
    public static boolean firstLoadNews = true;
    Activity currentActivity = this;
    PagerSlidingTabStrip tabsStrip;
    CustomViewPager viewPager;
    ImageView playPauseButton;
    ImageView scanButton;
    ImageView repeatButton;
    ImageView shuffleButton;
    LinearLayout collectionLL;
    LinearLayout musicPlayerLL;
    LinearLayout rightButtonLL;
    LinearLayout backButtonActionBar;
    LinearLayout repeatButtonActionBar;
    LinearLayout shuffleButtonActionBar;
    View viewSeparator;
    FrameLayout containerBody;
    /**
     * The fragment last pushed into containerBody by changeFragment. onBackPressed sets it back to
     * null when it returns to the pager, and it checks this field's class to tell which back path
     * to take.
     */
    Fragment currentFragment;
    RelativeLayout menuButtonRL;
    Spinner menuSpinner;
    
    /**
     * The title shown on page 1 while that page holds DetailPlaylistFragment; it is set from
     * outside through setPlaylistName.
     */
    String playlistName = "";
    /**
     * Chooses between onBackPressed's two exits from a pushed scan or artist screen: true pops a
     * back stack, false slides back to the pager. The scan button clears it before pushing its
     * fragment, and onBackPressed clears it after use.
     */
    boolean fromDetail = false;
    boolean isLoaded = false;
    
    /**
     * The last index reported by onPageSelected, 0 to 4. setPage can overwrite it without moving
     * the pager.
     */
    int page = 0;
    
    /**
     * The stream preview player for DetailArtistFragment, kept apart from PlayerManager.
     * streamLink creates it, and it is released when leaving that fragment by back and in
     * onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Sets the seek bar once from PlayerManager's position and duration. It does not post itself
     * again, so each updateProgressBar call gives a single update 100 ms later.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            
            if (PlayerManager.getInstance().getCurrentSong() != null) {
                long totalDuration = PlayerManager.getInstance().getDuration();
                long currentDuration = PlayerManager.getInstance().getCurrentPosition();
                
                //Updating progress bar
                SongUtilities songUtils = new SongUtilities();
                int progress = songUtils.getProgressPercentage(currentDuration, totalDuration);
                songSeekbar.setProgress(progress);
            } else {
                // With no current song the bar is reset to the start.
                songSeekbar.setProgress(0);
            }
            
        }
    };
    /**
     * The id of the song loaded into mp, compared in streamLink to tell whether a tap means a new
     * song or the same one again.
     */
    long songId = -1;
    /**
     * False while the stream player is still preparing; onPrepared starts it then.
     */
    boolean streamPrepared;
    Toolbar mToolbar;
    TextView songTitleTV;
    SeekBar songSeekbar;
    RobotoTextView downloadingSongNameTV;
    private SongUtilities songUtils;
    private boolean isMpRelease = false;
    LinearLayout downloadContainerLL;
    RobotoTextView downloadingTextTV;
    DonutProgress donutProgress;
    /**
     * Created while the activity is built on the main thread, so the runnables posted to it run on
     * the UI thread and may touch songSeekbar.
     */
    private Handler mHandler = new Handler();
    TextView progressTextTV;
    /**
     * True for 2000 ms after a first back press at the root of a page; a second press inside that
     * window exits.
     */
    private boolean doubleBackToExitPressedOnce;
    
    /**
     * Dragging does not seek as the thumb moves; the new position is applied only when the finger
     * is lifted.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }
    
    /**
     * Turns the bar's progress into a time within PlayerManager's current song through
     * SongUtilities and seeks there. The pending update is cancelled first so it cannot redraw the
     * old position over the new one before the seek lands.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        int currentPosition = new SongUtilities().progressToTimer(seekBar.getProgress(), PlayerManager.getInstance().getDuration());
        
        // forward or backward to certain seconds
        PlayerManager.getInstance().seek(currentPosition);
        
        // update timer progress again
        updateProgressBar();
    }
    
    /**
     * Releases the stream player and empties the temporary folder, the same folder onCreate also
     * clears when the screen starts.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isMpRelease = true;
        if (mp != null)
            mp.release();
        new SongUtilities().clearTemporaryFolder(this);
    }
    
    /**
     * Starts a chain of downloads only when a network is up, no download is running and the list
     * is not empty. An empty list is silently ignored. The helper gets the whole list, and the
     * chain begins at index 0.
     */
    public void downloadSongs(final ArrayList<SongModel> songs) {
        
        if (CheckNetworkConnection.isConnectionAvailable(this)) {
            if (!DownloadHelper.instance().isDownloading()) {
                if (songs.size() > 0) {
                    DownloadHelper.instance().setDownloadList(songs);
                    DownloadSong downloadSong = new DownloadSong(songs, 0);
                    downloadSong.execute();
                }
            } else {
                // runOnUiThread runs the alert at once when called on the UI thread and posts it
                // otherwise, so this method may be called from either thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertPopup.show(MainActivity.this, "Can not download song", "Other download is still running");
                    }
                });
                
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertPopup.show(MainActivity.this, "Can not download song", "No internet connection");
                }
            });
        }
    }
    
    /**
     * Deletes the song's file, if one exists at its local path, then removes the entry from the
     * caller's list in place. It then asks whichever of the collection (page 2), playlist or
     * playlist detail (page 1) fragments the adapter holds to redraw.
     */
    public void deleteSongFromCollection(List<SongModel> songs, int position) {
        if (new File(songs.get(position).getSongLocalPath()).exists())
            new File(songs.get(position).getSongLocalPath()).delete();
        if (position < songs.size()) {
            songs.remove(position);
        }
        // getItem with a fixed index is used to reach the fragment the adapter serves for that
        // page; the instanceof checks skip pages that currently hold a different fragment.
        if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2) instanceof CollectionFragment) {
            ((CollectionFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2)).refreshList();
        }
        if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof PlaylistFragment) {
            ((PlaylistFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1)).refreshList();
        }
        if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof DetailPlaylistFragment) {
            ((DetailPlaylistFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1)).refreshList();
        }
    }
    
    /**
     * Same refresh as after a delete, except that a shown playlist detail gets the updated model
     * rather than a plain list refresh.
     */
    public void refreshNewDataPlaylist(PlaylistModel playlistModel) {
        if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2) instanceof CollectionFragment) {
            ((CollectionFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2)).refreshList();
        }
        if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof PlaylistFragment) {
            ((PlaylistFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1)).refreshList();
        }
        if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof DetailPlaylistFragment) {
            ((DetailPlaylistFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1)).refreshPlaylist(playlistModel);
        }
    }
    
    /**
     * Order matters: the layout must be set before any findViewById. setUpToolbar must run before
     * initAdapterAndListener, because that step wires menuButtonRL and menuSpinner, which are
     * found inside the toolbar, and calls showMenuByLayout, which needs the support action bar
     * installed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new SongUtilities().clearTemporaryFolder(this);
        setUpToolbar();
        initVar();
        initAdapterAndListener();
        // The seek bar starts with its thumb drawn fully transparent.
        setSeekBarThumb(false);
        InitAll task = new InitAll();
        task.execute();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    /**
     * Registers with the bus, then repaints from PlayerManager, because events posted while the
     * activity was paused and unregistered were never delivered here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        updateNowPlaying();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
    
    /**
     * Finds the toolbar, fills the user menu spinner with the user's name at position 0 and
     * "Logout" at position 1, and makes the toolbar the support action bar. Its navigation icon
     * runs the same back handling as the hardware key.
     */
    private void setUpToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        menuButtonRL = (RelativeLayout) mToolbar.findViewById(R.id.menu_button);
        menuSpinner = (Spinner) mToolbar.findViewById(R.id.menu_spinner);
        UserModel userModel = getCurrentUser();
        menuSpinner.setAdapter(new SpinnerMenuAdapter(currentActivity, R.layout.custom_menu_spinner, new String[]{userModel.getName(), "Logout"}));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
    private UserModel getCurrentUser() {
        return UserModel.getCurrentUser(this);
    }
    
    /**
     * Binds every view field to the layout and must run after setContentView; the listeners in
     * initAdapterAndListener depend on these fields being set.
     */
    private void initVar() {
        songSeekbar = (SeekBar) findViewById(R.id.song_seekbar);
        collectionLL = (LinearLayout) findViewById(R.id.collection_ll);
        rightButtonLL = (LinearLayout) findViewById(R.id.right_button_ll);
        musicPlayerLL = (LinearLayout) findViewById(R.id.music_player_ll);
        downloadContainerLL = (LinearLayout) findViewById(R.id.download_container_ll);
        backButtonActionBar = (LinearLayout) findViewById(R.id.back_button_action_bar);
        shuffleButtonActionBar = (LinearLayout) findViewById(R.id.shuffle_button_action_bar);
        repeatButtonActionBar = (LinearLayout) findViewById(R.id.repeat_button_action_bar);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        scanButton = (ImageView) findViewById(R.id.scan_button);
        repeatButton = (ImageView) findViewById(R.id.repeat_button);
        shuffleButton = (ImageView) findViewById(R.id.shufle_button);
        playPauseButton = (ImageView) findViewById(R.id.play_pause_button);
        containerBody = (FrameLayout) findViewById(R.id.container_body);
        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
        progressTextTV = (TextView) findViewById(R.id.progress_text_tv);
        songTitleTV = (TextView) findViewById(R.id.song_title_tv);
        downloadingTextTV = (RobotoTextView) findViewById(R.id.downloading_text_tv);
        downloadingSongNameTV = (RobotoTextView) findViewById(R.id.downloading_song_name_tv);
        viewSeparator = findViewById(R.id.view_separator);
        songUtils = new SongUtilities();
        
    }
    
    private void initAdapterAndListener() {
        viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager()));
        // The first page is 0, so the Home layout is applied before any page change is reported.
        showMenuByLayout(Menu.Home);
        tabsStrip.setViewPager(viewPager);
        tabsStrip.setOnPageChangeListener(this);
        playPauseButton.setOnClickListener(this);
        collectionLL.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        menuButtonRL.setOnClickListener(this);
        backButtonActionBar.setOnClickListener(this);
        shuffleButtonActionBar.setOnClickListener(this);
        repeatButtonActionBar.setOnClickListener(this);
        // Selecting item 0 before the listener is set keeps the Spinner's first layout from
        // reporting it as picked, which would open the profile every time this screen starts.
        menuSpinner.setSelection(0, false);
        menuSpinner.setOnItemSelectedListener(this);
        songSeekbar.setOnSeekBarChangeListener(this);
        View cancelDownload = findViewById(R.id.cancel_download);
        cancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });
    }
    
    /**
     * Sets the seek bar thumb's alpha to 255 to show it or 0 to hide it. mutate gives the bar its
     * own copy of the drawable's state, so other views sharing that drawable keep their alpha.
     * SeekBar.getThumb needs Jelly Bean, hence the version check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setSeekBarThumb(boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (show) {
                songSeekbar.getThumb().mutate().setAlpha(255);
            } else {
                songSeekbar.getThumb().mutate().setAlpha(0);
            }
        }
    }
    
    /**
     * An overload taking String, separate from Activity.setTitle(CharSequence): it writes into the
     * toolbar's own title_tv rather than the action bar title. Before setUpToolbar has run it does
     * nothing.
     */
    public void setTitle(String title) {
        if (mToolbar != null) {
            TextView titleTV = (TextView) mToolbar.findViewById(R.id.title_tv);
            titleTV.setText(title);
        }
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Toast.makeText(this, "On Tab Selected", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Toast.makeText(this, "On Tab UnSelected", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Toast.makeText(this, "On Tab ReSelected", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onPageScrolled(int i, float v, int i2) {
    
    }
    
    /**
     * Page indexes are fixed: 0 home, 1 playlist, 2 collection, 3 local storage, 4 news. Pages 1,
     * 2 and 4 check which fragment the adapter now holds. For example, selecting page 2 while it
     * holds CloudCollectionFragment shows "My Cloud Collection" with the back arrow instead of the
     * plain collection bars.
     */
    @Override
    public void onPageSelected(int i) {
        page = i;
        switch (i) {
            case 0:
                setTitle("Welcome");
                showMenuByLayout(Menu.Home);
                break;
            case 1:
                if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof DetailPlaylistFragment) {
                    setTitle(playlistName);
                    showMenuByLayout(Menu.PlaylistDetail);
                } else {
                    setTitle("Playlist");
                    showMenuByLayout(Menu.Playlist);
                }
                
                break;
            case 2:
                if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2) instanceof CloudCollectionFragment) {
                    setTitle("My Cloud Collection");
                    showMenuByLayout(Menu.MyCloudCollection);
                } else {
                    setTitle("My Collection");
                    showMenuByLayout(Menu.Collection);
                }
                
                break;
            
            case 3:
                setTitle("My Local Storage");
                showMenuByLayout(Menu.LocalStorage);
                break;
            case 4:
                if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(4) instanceof DetailNewsFragment) {
                    setTitle("News Detail");
                    showMenuByLayout(Menu.NewsDetail);
                } else {
                    setTitle("News");
                    showMenuByLayout(Menu.News);
                }
                
                break;
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int i) {
    
    }
    
    /**
     * Routes every click this activity is registered for. The scan button always opens the scanner
     * as a non-detail push.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_button:
                setFromDetail(false);
                changeFragment(new ScanCodeFragment());
                break;
            // Without a current song in PlayerManager the tap only shows a toast.
            case R.id.play_pause_button:
                if (PlayerManager.getInstance().getCurrentSong() != null) {
                    playPauseSong();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "No song available", Toast.LENGTH_LONG).show();
                        }
                    });
                    
                }
                break;
            case R.id.collection_ll:
                openMusicPlayer();
                break;
            // The visible menu button opens the spinner's dropdown by clicking the spinner for the
            // user.
            case R.id.menu_button:
                menuSpinner.performClick();
                break;
            case R.id.back_button_action_bar:
                onBackPressed();
                break;
            case R.id.shuffle_button_action_bar:
                toggleShuffle();
                break;
            case R.id.repeat_button_action_bar:
                toggleRepeatList();
                break;
        }
    }
    
    /**
     * Slides the container in over the pager and pushes the fragment onto the support back stack.
     * Chrome is first reset to the common pushed state, so the tabs and scan button are hidden and
     * the action bar and mini player are shown. DetailArtistFragment also loses the action bar and
     * mini player and runs full screen.
     */
    public void changeFragment(Fragment fragment) {
        viewPagerToFragment();
        showTabBar();
        showActionBar();
        showMiniMusicPlayer();
        hideRightButtonActionBar();
        showScanButton();
        currentFragment = fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        fragmentTransaction.replace(R.id.container_body, fragment).addToBackStack(null);
        fragmentTransaction.commit();
        hideTabBar();
        hideScanButton();
        if (fragment.getClass() == DetailArtistFragment.class) {
            hideActionBar();
            hideMiniMusicPlayer();
        }
        
    }
    
    @Override
    public void onBackPressed() {
        
        // First path: a pushed scanner or artist screen is showing. Any other pushed fragment, or
        // none, falls to the second path, which handles back navigation inside the pager's own
        // pages.
        if (currentFragment != null && (currentFragment.getClass() == ScanCodeFragment.class || currentFragment.getClass() == DetailArtistFragment.class)) {
            // Leaving the artist screen stops its preview: no row is marked as playing, and songId
            // of -1 makes the next streamLink build a new player.
            if (currentFragment.getClass() == DetailArtistFragment.class) {
                if (mp != null) {
                    songId = -1;
                    DetailArtistFragment.curPlay = -1;
                    mp.release();
                    mp = null;
                }
            }
            if (fromDetail) {
                // When getFragmentManager() reports an empty back stack, the default back handling
                // runs and the HomeDetail layout leaves every bar hidden; otherwise that manager's
                // top entry is popped.
                int count = getFragmentManager().getBackStackEntryCount();
                if (count == 0) {
                    super.onBackPressed();
                    showMenuByLayout(Menu.HomeDetail);
                } else {
                    getFragmentManager().popBackStack();
                }
                fromDetail = false;
            } else {
                // Returning to the pager: the layout is chosen again from the current page and
                // from the fragment the adapter holds there, since that fragment may have changed
                // while the pushed screen was open.
                currentFragment = null;
                fragmentToViewPager();
                if (viewPager.getCurrentItem() == 0) {
                    showMenuByLayout(Menu.Home);
                } else if (viewPager.getCurrentItem() == 1) {
                    if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof AddMusicDetailFragment) {
                        showMenuByLayout(Menu.AddMusicDetail);
                    } else if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof AddMusicFragment) {
                        showMenuByLayout(Menu.AddMusic);
                    } else if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof DetailPlaylistFragment) {
                        showMenuByLayout(Menu.PlaylistDetail);
                    } else if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof PlaylistFragment) {
                        showMenuByLayout(Menu.Playlist);
                    } else {
                        showMenuByLayout(Menu.MusicPlayer);
                    }
                    
                } else if (viewPager.getCurrentItem() == 2) {
                    if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2) instanceof CloudCollectionFragment) {
                        showMenuByLayout(Menu.MyCloudCollection);
                    } else if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2) instanceof CollectionFragment) {
                        showMenuByLayout(Menu.Collection);
                    } else {
                        showMenuByLayout(Menu.MusicPlayer);
                    }
                    
                } else if (viewPager.getCurrentItem() == 4) {
                    if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(4) instanceof DetailNewsFragment) {
                        showMenuByLayout(Menu.NewsDetail);
                    } else {
                        showMenuByLayout(Menu.News);
                    }
                    
                }
            }
            
        } else {
            
            // Second path: each detail level inside a page shows its parent's layout, then lets
            // the fragment step back itself. For example, on page 1, AddMusicDetailFragment goes
            // back to the AddMusic layout and AddMusicFragment goes back to PlaylistDetail. Any
            // page already at its root leads to the exit prompt.
            if (viewPager.getCurrentItem() == 1) {
                if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof AddMusicDetailFragment) {
                    showMenuByLayout(Menu.AddMusic);
                    ((AddMusicDetailFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1)).backPressed();
                } else if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof AddMusicFragment) {
                    showMenuByLayout(Menu.PlaylistDetail);
                    ((AddMusicFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1)).backPressed();
                } else if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof DetailPlaylistFragment) {
                    showMenuByLayout(Menu.Playlist);
                    ((DetailPlaylistFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1)).backPressed();
                } else {
                    exitFromHere();
                }
            } else if (viewPager.getCurrentItem() == 2) {
                if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2) instanceof CloudCollectionFragment) {
                    showMenuByLayout(Menu.Collection);
                    ((CloudCollectionFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2)).backPressed();
                } else {
                    exitFromHere();
                }
            } else if (viewPager.getCurrentItem() == 3) {
                exitFromHere();
            } else if (viewPager.getCurrentItem() == 4) {
                if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(4) instanceof DetailNewsFragment) {
                    showMenuByLayout(Menu.News);
                    ((DetailNewsFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(4)).backPressed();
                } else {
                    exitFromHere();
                }
            } else {
                exitFromHere();
            }
            
        }
        
    }
    
    /**
     * Back at a page root needs two presses within 2000 ms. For example, a press at 0 s shows the
     * toast, a press at 1.5 s ends the process, and a press at 2.5 s counts as a first press
     * again. While a download runs the second press only shows an alert, and the flag is cleared
     * by the timer from the first press.
     */
    private void exitFromHere() {
        if (doubleBackToExitPressedOnce) {
            if (!DownloadHelper.instance().isDownloading())
                System.exit(0);
            else {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        AlertPopup.show(MainActivity.this, "Can not exit now", "Download is still running");
                    }
                });
            }
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
        
        // Posted on the UI thread's looper, so the flag is reset on the same thread that reads it.
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
        
    }
    
    public void hideMiniMusicPlayer() {
        viewSeparator.setVisibility(View.GONE);
        musicPlayerLL.setVisibility(View.GONE);
    }
    
    public void showMiniMusicPlayer() {
        viewSeparator.setVisibility(View.VISIBLE);
        musicPlayerLL.setVisibility(View.VISIBLE);
    }
    
    public void hideScanButton() {
        scanButton.setVisibility(View.GONE);
    }
    
    public void showScanButton() {
        scanButton.setVisibility(View.VISIBLE);
    }
    
    public void hideTabBar() {
        tabsStrip.setVisibility(View.GONE);
    }
    
    public void showTabBar() {
        tabsStrip.setVisibility(View.VISIBLE);
    }
    
    /**
     * Turns off the toolbar's up arrow and hides the custom back layout.
     */
    public void hideBackButtonActionBar() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        backButtonActionBar.setVisibility(View.GONE);
    }
    
    /**
     * Shows the toolbar's up arrow, whose click reaches onBackPressed through the navigation
     * listener set in setUpToolbar; the custom back layout is set to GONE here too.
     */
    public void showBackButtonActionBar() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        backButtonActionBar.setVisibility(View.GONE);
    }
    
    /**
     * The repeat and shuffle buttons are always shown or hidden together.
     */
    public void hideRightButtonActionBar() {
        repeatButtonActionBar.setVisibility(View.GONE);
        shuffleButtonActionBar.setVisibility(View.GONE);
    }
    
    public void showRightButtonActionBar() {
        repeatButtonActionBar.setVisibility(View.VISIBLE);
        shuffleButtonActionBar.setVisibility(View.VISIBLE);
    }
    
    public void hideActionBar() {
        this.getSupportActionBar().hide();
    }
    
    public void showActionBar() {
        this.getSupportActionBar().show();
    }
    
    /**
     * Passes false to the pager's setPagingEnabled. showMenuByLayout turns paging on for every
     * layout, then off again for MusicPlayer, AddMusic and AddMusicDetail.
     */
    public void disableSwipeListener() {
        viewPager.setPagingEnabled(false);
    }
    
    public void enableSwipeListener() {
        viewPager.setPagingEnabled(true);
    }
    
    /**
     * Lets the window draw the status bar background and drops translucency, then sets an orange
     * colour on Lollipop and later, where setStatusBarColor exists. The transparent variant below
     * differs only in the colour resource.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void changeColorStatusBarOrange() {
        Window window = currentActivity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(currentActivity.getResources().getColor(R.color.orange_background_button_hover));
        }
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void changeColorStatusBarTransparent() {
        Window window = currentActivity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(currentActivity.getResources().getColor(R.color.transparent));
        }
    }
    
    public boolean isFromDetail() {
        return fromDetail;
    }
    
    public void setFromDetail(boolean fromDetail) {
        this.fromDetail = fromDetail;
    }
    
    /**
     * Each value names one combination of tab bar, action bar, mini player, scan, back and
     * repeat/shuffle visibility, as applied in showMenuByLayout.
     */
    public enum Menu {
        Home,
        HomeDetail,
        Playlist,
        PlaylistDetail,
        Collection,
        MyCloudCollection,
        News,
        NewsDetail,
        MusicPlayer,
        AddMusic,
        AddMusicDetail,
        LocalStorage
    }
    
    /**
     * Position 0, the user's name, opens the profile screen; this method takes no action for
     * position 1.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (i == 0) {
            Intent intent = new Intent(currentActivity, ProfileActivity.class);
            startActivity(intent);
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        
    }
    
    /**
     * Slides the container out to the right and the pager in from the left, and swaps their
     * visibility. viewPagerToFragment does the reverse, so after either call exactly one of the
     * two is visible.
     */
    public void fragmentToViewPager() {
        Animation slideOutRight = AnimationUtils.loadAnimation(currentActivity, R.anim.slide_out_right);
        containerBody.startAnimation(slideOutRight);
        containerBody.setVisibility(View.GONE);
        Animation slideInLeft = AnimationUtils.loadAnimation(currentActivity, R.anim.slide_in_left);
        viewPager.startAnimation(slideInLeft);
        viewPager.setVisibility(View.VISIBLE);
    }
    
    public void viewPagerToFragment() {
        Animation slideInRight = AnimationUtils.loadAnimation(currentActivity, R.anim.slide_in_right);
        containerBody.startAnimation(slideInRight);
        containerBody.setVisibility(View.VISIBLE);
        Animation slideOutLeft = AnimationUtils.loadAnimation(currentActivity, R.anim.slide_out_left);
        viewPager.startAnimation(slideOutLeft);
        viewPager.setVisibility(View.GONE);
    }
    
    /**
     * Slides the download bar down and hides it; showDownloadBar slides it up and shows the name
     * of the song being downloaded.
     */
    public void hideDownloadBar() {
        Animation bottomDown = AnimationUtils.loadAnimation(currentActivity, R.anim.bottom_down);
        downloadContainerLL.startAnimation(bottomDown);
        downloadContainerLL.setVisibility(View.GONE);
    }
    
    public void showDownloadBar(SongModel song) {
        Animation bottomUp = AnimationUtils.loadAnimation(currentActivity, R.anim.bottom_up);
        downloadContainerLL.startAnimation(bottomUp);
        downloadContainerLL.setVisibility(View.VISIBLE);
        downloadingSongNameTV.setText(song.getSongName());
    }
    
    /**
     * Reports whether the download bar is currently visible.
     */
    public boolean isShow() {
        return downloadContainerLL.getVisibility() == View.VISIBLE;
    }
    
    public String getPlaylistName() {
        return playlistName;
    }
    
    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }
    
    /**
     * Hides every piece of chrome; showMenuByLayout starts from this blank state.
     */
    public void hideAll() {
        hideTabBar();
        hideActionBar();
        hideMiniMusicPlayer();
        hideRightButtonActionBar();
        hideScanButton();
        hideBackButtonActionBar();
    }
    
    /**
     * Hides everything and turns paging on, then shows only what the chosen layout needs. For
     * example, PlaylistDetail shows the tabs, mini player, action bar, up arrow and
     * repeat/shuffle, and leaves the scan button hidden. HomeDetail shows nothing, and the three
     * music player and add music layouts show nothing and also lock swiping.
     */
    public void showMenuByLayout(Menu menu) {
        hideAll();
        enableSwipeListener();
        switch (menu) {
            case Home:
                showTabBar();
                showMiniMusicPlayer();
                showActionBar();
                showScanButton();
                break;
            case HomeDetail:
                break;
            case Playlist:
                showTabBar();
                showMiniMusicPlayer();
                showRightButtonActionBar();
                showActionBar();
                break;
            case PlaylistDetail:
                showTabBar();
                showMiniMusicPlayer();
                showActionBar();
                showBackButtonActionBar();
                showRightButtonActionBar();
                break;
            case Collection:
                showTabBar();
                showMiniMusicPlayer();
                showRightButtonActionBar();
                showActionBar();
                showScanButton();
                break;
            case MyCloudCollection:
                showTabBar();
                showMiniMusicPlayer();
                showBackButtonActionBar();
                showActionBar();
                showScanButton();
                break;
            case News:
                showTabBar();
                showMiniMusicPlayer();
                showActionBar();
                showScanButton();
                break;
            case NewsDetail:
                showTabBar();
                showMiniMusicPlayer();
                showBackButtonActionBar();
                showActionBar();
                showScanButton();
                break;
            case MusicPlayer:
                disableSwipeListener();
                break;
            case AddMusic:
                disableSwipeListener();
                break;
            case AddMusicDetail:
                disableSwipeListener();
                break;
            case LocalStorage:
                showTabBar();
                showMiniMusicPlayer();
                showRightButtonActionBar();
                showActionBar();
                break;
        }
    }
    
    public int getPage() {
        return page;
    }
    
    /**
     * Only records the index; the pager itself is not moved.
     */
    public void setPage(int page) {
        this.page = page;
    }
    
    /**
     * One link of the download chain. Each instance handles a single index of the shared list, and
     * its onPostExecute creates the instance for the next index.
     */
    private class DownloadSong extends AsyncTask<Void, Integer, Void> {
        
        ArrayList<SongModel> songModels;
        int curPos;
        DownloadTask downloadTask;
        
        /**
         * position is the index in models that this instance downloads.
         */
        public DownloadSong(ArrayList<SongModel> models, int position) {
            this.songModels = models;
            this.curPos = position;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        /**
         * Only posts the DownloadTask creation and start to the UI thread and returns at once. Both
         * tasks run on AsyncTask's serial executor, and the DownloadTask is queued before the next
         * instance, so the next index starts only after this download has finished.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // An index past the end starts nothing.
            if (curPos < songModels.size()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadTask = new DownloadTask(currentActivity, songModels.get(curPos));
                        // The helper keeps just this task, the next one the serial executor runs,
                        // and it is the one cancelDownload can reach.
                        DownloadHelper.instance().setActiveDownload(downloadTask);
                        downloadTask.execute();
                    }
                });
                
            }
            return null;
        }
        
        /**
         * Runs on the UI thread and starts the next index. With three songs, instances for 0, 1
         * and 2 run and the chain stops after 2, because 2 + 1 is not below 3.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (curPos + 1 < songModels.size()) {
                DownloadSong downloadSong = new DownloadSong(songModels, curPos + 1);
                downloadSong.execute();
            }
        }
    }
    
    /**
     * Shows an indeterminate "Loading" dialog, then closes it and asks the pager adapter to
     * rebuild its pages. The background step does no work, so the dialog closes as soon as that
     * step returns.
     */
    private class InitAll extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progress;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(currentActivity, "Loading", "Load data", true);
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            isLoaded = true;
            // Makes the pager ask its adapter for the current fragments again.
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }
    
    /**
     * Sets the donut to the given percentage and writes it as text; for example, 42 becomes "42
     * %".
     */
    public void setProgressDownload(int progress) {
        donutProgress.setProgress(progress);
        progressTextTV.setText(String.valueOf(progress) + " %");
    }
    
    /**
     * Plays the stream at position through mp. It first pauses PlayerManager so the two players do
     * not sound together, and marks that row as playing in DetailArtistFragment.
     */
    public void streamLink(final ArrayList<SongModel> songs, int position) {
        PlayerManager.getInstance().pauseSong();
        DetailArtistFragment.curPlay = position;
        DetailArtistFragment.refreshAdapter();
        // songId is -1 while no stream player holds a song. onBackPressed resets songId and mp
        // together, and a link that fails resets songId, so a non-matching id always means a
        // fresh player is needed.
        if (songId != songs.get(position).getId()) {
            // Both the main seek bar and the one kept in DataSingleton restart at zero for a new
            // stream.
            if (songSeekbar != null)
                songSeekbar.setProgress(0);
            if (DataSingleton.getInstance().getSeekBarMain() != null)
                DataSingleton.getInstance().getSeekBarMain().setProgress(0);
            songId = songs.get(position).getId();
            if (mp != null)
                mp.release();
            mp = new MediaPlayer();
            // When a stream ends, no row is shown as playing.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    DetailArtistFragment.curPlay = -1;
                    DetailArtistFragment.refreshAdapter();
                }
            });
            mp.reset();
            try {
                mp.setDataSource(songs.get(position).getStreamingLink());
                // The stream is prepared off the UI thread and starts once it is ready, unless
                // its row was paused meanwhile.
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        streamPrepared = true;
                        if (DetailArtistFragment.curPlay != -1)
                            mediaPlayer.start();
                    }
                });
                streamPrepared = false;
                mp.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing can play: the row is not shown as playing, and the next tap builds a
                // new player.
                songId = -1;
                pauseStream();
            }
        } else {
            if (songId != -1 && streamPrepared && !mp.isPlaying())
                mp.start();
        }
    }
    
    /**
     * Clears the playing row and pauses mp only if it is actually playing. During preparation,
     * clearing curPlay alone stops onPrepared from starting playback.
     */
    public void pauseStream() {
        DetailArtistFragment.curPlay = -1;
        DetailArtistFragment.refreshAdapter();
        if (songId != -1 && mp != null && mp.isPlaying()) {
            mp.pause();
        }
    }
    
    /**
     * Rebuilds the pager's pages, then refreshes the collection list if page 2 holds it. Any
     * exception there is only printed.
     */
    public void refreshSongCollection(){
        viewPager.getAdapter().notifyDataSetChanged();
        try {
            if(((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2) instanceof CollectionFragment){
                ((CollectionFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(2)).refreshList();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Schedules a single seek bar update in 100 ms; callers repeat it when they want further
     * updates.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }
    
    /**
     * Removes the song from the playlist through PlaylistModel and redraws page 1 if it shows a
     * playlist detail. An SQLException is printed and the redraw still runs; the passed
     * playlistModel's song list is not changed here.
     */
    public void deletePlaylistSong(PlaylistModel playlistModel, SongModel songModel) {
        try {
            new PlaylistModel().deleteSongFromPlaylist(currentActivity, playlistModel, songModel.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1) instanceof DetailPlaylistFragment) {
            ((DetailPlaylistFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(1)).refreshList();
        }
    }
    
    /**
     * Adds a song from outside the cloud only if no song in the playlist without a cloud path has
     * the same local path. A new song is inserted first to get its id, then linked to the
     * playlist; on success it is appended to the model and the views refresh. For example, adding
     * a second song with an existing local path does nothing. Any exception is printed.
     */
    public void addExternalSongToPlaylist(PlaylistModel playlistModel, SongModel songModel) {
        try {
            boolean notExist = true;
            for(SongModel song: playlistModel.getPlaylistSongs()){
                if(song.getSongCloudPath() == null){
                    if(song.getSongLocalPath().equals(songModel.getSongLocalPath())){
                        notExist = false;
                    }
                }
            }
            if(notExist){
                songModel.setId(new SongModel().insertData(currentActivity, songModel));
                if (new PlaylistModel().insertSongToPlaylist(currentActivity, playlistModel, songModel)) {
                    playlistModel.getPlaylistSongs().add(songModel);
                    refreshNewDataPlaylist(playlistModel);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * No duplicate check: the in-memory list and views change only when the insert reports
     * success.
     */
    public void addSongToPlaylist(PlaylistModel playlistModel, SongModel songModel) {
        try {
            if (new PlaylistModel().insertSongToPlaylist(currentActivity, playlistModel, songModel)) {
                playlistModel.getPlaylistSongs().add(songModel);
                refreshNewDataPlaylist(playlistModel);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    private String getUsername() {
        return new UserModel().getApiUserName(this);
    }
    
    private String getApiUserId() {
        return new UserModel().getApiUserId(this);
    }
    
    private String getApiKey() {
        return new UserModel().getApiKey(this);
    }
    
    /**
     * Like onStopTrackingTouch, but seeks the stream player mp rather than PlayerManager, using
     * mp's own duration; mp must exist when this is called.
     */
    public void stopTrackingTouchCallback(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mp.getDuration();
        int currentPosition = songUtils.progressToTimer(seekBar.getProgress(), totalDuration);
        
        // forward or backward to certain seconds
        mp.seekTo(currentPosition);
        
        updateProgressBar();
    }
    
    /**
     * Cancels only the task the helper marks as active, and only while a download is running.
     * cancel(true) also lets AsyncTask interrupt its running background thread.
     */
    private void cancelDownload() {
        if (DownloadHelper.instance().isDownloading() && DownloadHelper.instance().getActiveDownload() != null) {
            DownloadHelper.instance().getActiveDownload().cancel(true);
        }
    }
    
    /**
     * Repaints the repeat, shuffle, play/pause and title from PlayerManager's current state. The
     * pause icon shows only when the player is playing and not paused, and progress updates resume
     * only when a song is set.
     */
    private void updateNowPlaying() {
        final SongModel currentSong = PlayerManager.getInstance().getCurrentSong();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
                if (PlayerManager.getInstance().isRepeatList()) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_top_icon_on);
                } else {
                    repeatButton.setImageResource(R.drawable.ic_repeat_top_icon_off);
                }
                
                if (PlayerManager.getInstance().isShuffle()) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_top_icon_on);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_top_icon_off);
                }
                
                if (currentSong != null) {
                    songTitleTV.setText(currentSong.getSongName());
                    if (PlayerManager.getInstance().isPlaying() && !PlayerManager.getInstance().isPaused()) {
                        playPauseButton.setImageResource(R.drawable.pause);
                    } else {
                        playPauseButton.setImageResource(R.drawable.play);
                    }
                    
                    updateProgressBar();
                } else {
                    songTitleTV.setText(getResources().getString(R.string.select_song));
                }
            }
        });
        
    }
    
    /**
     * The full player screen opens only when PlayerManager has a current song; otherwise a toast
     * is shown.
     */
    private void openMusicPlayer() {
        if (PlayerManager.getInstance().getCurrentSong() != null) {
            Intent intent = new Intent(this, MusicPlayerActivity.class);
            startActivity(intent);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "No song available", Toast.LENGTH_SHORT).show();
                }
            });
            
        }
    }
    
    private void playPauseSong() {
        PlayerManager.getInstance().playPauseAction();
    }
    
    private void toggleShuffle() {
        PlayerManager.getInstance().toggleShuffle();
    }
    
    private void toggleRepeatList() {
        PlayerManager.getInstance().toggleRepeat();
    }
    
    /**
     * Bus handlers. Each one routes its view work through runOnUiThread, so it runs on the UI
     * thread whichever thread posted the event.
     */
    @Subscribe
    public void onSongPrepared(EventSongPrepared event) {
        updateSongInformation();
    }
    
    @Subscribe
    public void onSongPlayed(EventSongPlayed event) {
        setPlayedState();
    }
    
    @Subscribe
    public void onSongPaused(EventSongPaused event) {
        setPausedState();
    }
    
    /**
     * Playback failure is reported only as a short toast.
     */
    @Subscribe
    public void onSongFailedToPlay(EventSongFailedToPlay event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Song failed to play", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Subscribe
    public void onShuffleOn(EventShuffleOn event) {
        setShuffleOn();
    }
    
    @Subscribe
    public void onShuffleOff(EventShuffleOff event) {
        setShuffleOff();
    }
    
    @Subscribe
    public void onRepeatOn(EventRepeatOn event) {
        setRepeatOn();
    }
    
    @Subscribe
    public void onRepeatOff(EventRepeatOff event) {
        setRepeatOff();
    }
    
    /**
     * Shows the new song's title and sets the seek bar for it at once, then schedules one more
     * update. The runOnUiThread inside updateDuration runs directly, since this code is already on
     * the UI thread.
     */
    private void updateSongInformation() {
        final SongModel currentSong = PlayerManager.getInstance().getCurrentSong();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentSong != null) {
                    songTitleTV.setText(currentSong.getSongName());
                    updateDuration();
                    updateProgressBar();
                } else {
                    songTitleTV.setText(getResources().getString(R.string.select_song));
                }
            }
        });
        
    }
    
    /**
     * Does the same calculation as mUpdateTimeTask, but right away instead of after a delay.
     */
    private void updateDuration() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PlayerManager.getInstance().getCurrentSong() != null) {
                    long totalDuration = PlayerManager.getInstance().getDuration();
                    long currentDuration = PlayerManager.getInstance().getCurrentPosition();
            
                    //Updating progress bar
                    SongUtilities songUtils = new SongUtilities();
                    int progress = songUtils.getProgressPercentage(currentDuration, totalDuration);
                    songSeekbar.setProgress(progress);
                } else {
                    songSeekbar.setProgress(0);
                }
            }
        });
    }
    
    /**
     * The play/pause button shows the pause icon while a song plays; setPausedState switches it
     * back to the play icon.
     */
    private void setPlayedState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPauseButton.setImageResource(R.drawable.pause);
            }
        });
        
    }
    
    private void setPausedState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPauseButton.setImageResource(R.drawable.play);
            }
        });
        
    }
    
    /**
     * The shuffle and repeat setters only swap icons, as events report changes made inside
     * PlayerManager.
     */
    private void setShuffleOn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shuffleButton.setImageResource(R.drawable.ic_shuffle_top_icon_on);
            }
        });
        
    }
    
    private void setShuffleOff() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shuffleButton.setImageResource(R.drawable.ic_shuffle_top_icon_off);
            }
        });
        
    }
    
    private void setRepeatOn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                repeatButton.setImageResource(R.drawable.ic_repeat_top_icon_on);
            }
        });
        
    }
    
    private void setRepeatOff() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                repeatButton.setImageResource(R.drawable.ic_repeat_top_icon_off);
            }
        });
        
    }
    
}
