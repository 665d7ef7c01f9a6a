/*
 * Robolectric tests that sign a new account in against the stub server, then drive the home tab,
 * the album detail and the news tab through their real views and check what they show. Each test
 * shares the same few helpers. waitUntil polls while server replies arrive on other threads.
 * settle and elapse move the main looper's clock on, so layouts, pager scrolls and delayed banner
 * slides run without real waiting. texts and views walk the view tree and collect visible
 * TextViews in tree order. Tests that start MainActivity a second time set its static
 * firstLoadHome and firstLoadNews flags to true first.
 */
package com.ixlebex.entrytunes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixlebex.entrytunes.adapter.SampleFragmentPagerAdapter;
import com.ixlebex.entrytunes.ui.fragment.DetailNewsFragment;
import com.ixlebex.entrytunes.ui.fragment.NewsFragment;
import com.ixlebex.entrytunes.ui.fragment.ScanCodeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home (banners, featured cards), the album detail with its preview streams and videos, and news. */
@Config(qualifiers = "w360dp-h1200dp")
public class HomeNewsTest extends AppTest {

    @Test
    public void homeShowsTheServersFeaturedCards() throws Exception {
        MainActivity main = signIn();
        final View home = main.findViewById(R.id.main_feature);
        // The row titles and the card titles are read across the whole home view, so the five card
        // titles span both rows in tree order, and repeats are kept.
        waitUntil("featured rows", () -> texts(home, R.id.feature_roboto_tv).size() == 2);
        assertEquals(Arrays.asList("New Releases", "Top Albums"), texts(home, R.id.feature_roboto_tv));
        assertEquals(Arrays.asList("Langit Biru", "Pesisir", "Bintang", "Bintang", "Langit Biru"),
                texts(home, R.id.album_feature_album_tv));
        assertEquals("Welcome", title(main));
    }

    @Test
    public void cardOpensDetailWithFetchedSongsStreamsPausesAndBackStops() throws Exception {
        // The create listener is set before sign-in, so every player the app makes is captured in
        // creation order.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // ShadowMediaPlayer needs media info for a data source before the app can play it, so both
        // preview URLs are described before any tap.
        describeStream("101");
        describeStream("102");
        MainActivity main = signIn();
        View detail = openCard(main, "Langit Biru");
        final ListView songs = detail.findViewById(R.id.list_main_detail_artist);
        // The song count comes from the stub server's data for this album; the list adapter starts
        // empty and fills when the reply lands.
        waitUntil("the card's songs", () -> songs.getAdapter().getCount() == 3);
        assertEquals("Langit Biru", text(detail, R.id.album_feature_album_tv));
        assertEquals(Arrays.asList("Pagi di Kota", "Hujan Sore", "Jalan Pulang"), texts(songs, R.id.title_song_tv));
        assertEquals(View.GONE, main.findViewById(R.id.music_player_ll).getVisibility());

        row(songs, 0).findViewById(R.id.play_button).performClick();
        idle();
        // stream fails on zero players or on more than one player for the URL, so this check also
        // proves the first tap made exactly one player.
        ShadowMediaPlayer first = stream(players, "101");
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        assertEquals(R.drawable.ic_icon_pause, icon(row(songs, 0)));

        // Another fetched row is another song: a new player for its own stream.
        row(songs, 1).findViewById(R.id.play_button).performClick();
        idle();
        ShadowMediaPlayer second = stream(players, "102");
        assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());
        // END means the first player was released once the second song started, and its row's icon
        // goes back to play.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(R.drawable.ic_icon_play, icon(row(songs, 0)));

        // No idle is needed: the pause and the icon change already happen inside the click.
        row(songs, 1).findViewById(R.id.play_button).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, second.getState());
        assertEquals(R.drawable.ic_icon_play, icon(row(songs, 1)));

        // Back from the detail releases the playing player and shows the tab pager and tab strip
        // again in place of container_body.
        main.onBackPressed();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, second.getState());
        assertEquals(View.GONE, main.findViewById(R.id.container_body).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void bannerPageOpensItsAlbumDetail() throws Exception {
        MainActivity main = signIn();
        final ViewPager banners = main.findViewById(R.id.view_pager);
        // The adapter is null until the banners arrive, so it is checked before the count is read.
        waitUntil("banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3);
        // Passing false jumps straight to page 1 with no smooth scroll, so pageOnScreen finds that
        // page once settled.
        banners.setCurrentItem(1, false);
        idle();
        pageOnScreen(banners).performClick();
        idle();
        View detail = detail(main).getView();
        assertEquals("Pesisir", text(detail, R.id.album_feature_album_tv));
        assertEquals("Raka Band", text(detail, R.id.album_feature_artist_tv));
        assertEquals(Arrays.asList("Ombak Kecil", "Café Senja"),
                texts(detail.findViewById(R.id.list_main_detail_artist), R.id.title_song_tv));
    }

    @Test
    public void videoRowPlaysItsVideoAndItsGetItOpensTheScanner() throws Exception {
        MainActivity main = signIn();
        View detail = openCard(main, "Langit Biru");
        final ListView videos = detail.findViewById(R.id.video_list_view);
        waitUntil("the card's video", () -> videos.getAdapter().getCount() == 1);
        ListView songs = detail.findViewById(R.id.list_main_detail_artist);
        // Song rows hide the "get it" area; only video rows show it.
        assertEquals(View.GONE, row(songs, 0).findViewById(R.id.song_ll).getVisibility());

        // The video menu switches the detail to its video list, which then has one row laid out.
        detail.findViewById(R.id.video_menu).performClick();
        idle();
        View row = row(videos, 0);
        assertEquals("Pagi di Kota (Clip)", text(row, R.id.title_song_tv));
        row.findViewById(R.id.play_button).performClick();
        // next fails unless the row's play tap started VideoPlayerActivity, then launches it from
        // that intent.
        VideoPlayerActivity player = next(main, VideoPlayerActivity.class);
        assertEquals(url("video/201.mp4"), shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());

        // On a video row the "get it" area is shown, and tapping it puts ScanCodeFragment into
        // container_body.
        assertEquals(View.VISIBLE, row.findViewById(R.id.song_ll).getVisibility());
        row.findViewById(R.id.song_ll).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof ScanCodeFragment);
    }

    @Test
    public void newsRowAndFeaturedPageOpenTheirDetailAndBackReturnsToTheList() throws Exception {
        MainActivity main = signIn();
        SampleFragmentPagerAdapter tabs = showNews(main);
        // The adapter swaps the fragment held in mFragmentAtPos4 between list and detail, so the
        // test reads the field again after each change instead of keeping the fragment.
        ListView list = tabs.mFragmentAtPos4.getView().findViewById(R.id.list_main_news);
        assertEquals("News", title(main));
        row(list, 1).performClick();
        idle();
        assertTrue(tabs.mFragmentAtPos4 instanceof DetailNewsFragment);
        assertEquals("News Detail", title(main));
        View detail = tabs.mFragmentAtPos4.getView();
        assertEquals(Arrays.asList("2016-05-08", "Raka Band on tour", "The band plays twelve cities along the coast in June."),
                Arrays.asList(text(detail, R.id.date_tv), text(detail, R.id.news_title_tv), text(detail, R.id.content_tv)));

        // Back puts a NewsFragment in the same slot again, and its list shows all three rows once
        // more.
        main.onBackPressed();
        idle();
        assertTrue(tabs.mFragmentAtPos4 instanceof NewsFragment);
        assertEquals("News", title(main));
        View news = tabs.mFragmentAtPos4.getView();
        assertEquals(3, ((ListView) news.findViewById(R.id.list_main_news)).getAdapter().getCount());

        // The featured page on screen opens its own news detail in the same slot.
        pageOnScreen((ViewPager) news.findViewById(R.id.view_pager)).performClick();
        idle();
        assertEquals(Arrays.asList("Summer festival line-up"), texts(tabs.mFragmentAtPos4.getView(), R.id.news_title_tv));
    }

    @Test
    public void offlineStartRebuildsHomeAndNewsFromTheCache() throws Exception {
        MainActivity online = signIn();
        final View home = online.findViewById(R.id.main_feature);
        final ViewPager banners = online.findViewById(R.id.view_pager);
        waitUntil("home", () -> texts(home, R.id.feature_roboto_tv).size() == 2
                && banners.getAdapter() != null && banners.getAdapter().getCount() == 3);
        showNews(online);

        Context context = online.getApplicationContext();
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A new process starts with these flags set.
        MainActivity.firstLoadHome = true;
        MainActivity.firstLoadNews = true;
        // Nothing is fetched here: a firstLoadHome flag still true afterwards is taken as proof,
        // and home must be rebuilt from what the online run stored.
        MainActivity offline = launch(MainActivity.class);
        assertTrue("no fetch offline", MainActivity.firstLoadHome);
        assertEquals(Arrays.asList("New Releases", "Top Albums"), texts(offline.findViewById(R.id.main_feature), R.id.feature_roboto_tv));
        assertEquals(Arrays.asList("Langit Biru", "Pesisir", "Bintang", "Bintang", "Langit Biru"),
                texts(offline.findViewById(R.id.main_feature), R.id.album_feature_album_tv));
        ViewPager cached = offline.findViewById(R.id.view_pager);
        assertEquals(3, cached.getAdapter().getCount());
        // The first cached banner opens its album, and its songs also come from the cache.
        pageOnScreen(cached).performClick();
        idle();
        assertEquals(Arrays.asList("Pagi di Kota", "Hujan Sore", "Jalan Pulang"),
                texts(detail(offline).getView().findViewById(R.id.list_main_detail_artist), R.id.title_song_tv));
        offline.onBackPressed();
        idle();

        ViewPager pager = offline.findViewById(R.id.viewpager);
        // Index 4 of the tab pager is the news tab.
        pager.setCurrentItem(4);
        idle();
        View news = ((SampleFragmentPagerAdapter) pager.getAdapter()).mFragmentAtPos4.getView();
        assertEquals(Arrays.asList("Sekar Ayu announces a new album", "Raka Band on tour", "Nadia Putri wins best newcomer"),
                texts(news.findViewById(R.id.list_main_news), R.id.news_title_tv));
        assertEquals(2, ((ViewPager) news.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertTrue("no fetch offline", MainActivity.firstLoadNews);
    }

    @Test
    public void bannerTappedMidSlideStillSlidesOnePagePerInterval() throws Exception {
        ViewPager banners = banners(signIn());
        // The drag runs from x 300 to 100; the pager moves on one page and the slide timer starts
        // at the lift.
        swipe(banners);
        // The auto-slide starts 15 s after the finger lifts; the user taps the pager as it slides.
        elapse(15000);
        long time = SystemClock.uptimeMillis();
        // A tap with no move, down and up 50 ms apart, lands while the auto-slide is under way.
        touch(banners, MotionEvent.ACTION_DOWN, 200, time, time);
        touch(banners, MotionEvent.ACTION_UP, 200, time, time + 50);
        // A one-element array lets the anonymous listener change the count. The listener is added
        // after the tap, so only later slides are counted.
        final int[] slides = {0};
        banners.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                slides[0]++;
            }
        });
        // Again 15 s after that lift, then every 8 s.
        elapse(27000);
        assertEquals(2, slides[0]);
    }

    @Test
    public void leavingTheHomeTabStopsItsBannerSlide() throws Exception {
        MainActivity main = signIn();
        ViewPager banners = banners(main);
        swipe(banners);
        // The page is noted before leaving, so any later slide would change it.
        int page = banners.getCurrentItem();
        // Tab 2 as a finished tab scroll leaves it: two pages away, home's view is destroyed.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        idle();
        // Being detached from the window shows the home view was destroyed, not just hidden.
        assertFalse("home's view is gone", banners.isAttachedToWindow());
        // 40 s covers the 15 s start and three 8 s slides, so a slide still running would have
        // moved the page.
        elapse(40000);
        assertEquals(page, banners.getCurrentItem());
    }

    @Test
    public void leavingBeforeTheHomeAndNewsRepliesArriveDoesNotCrash() throws Exception {
        signIn();
        // A new start (the flags as a new process has them) that the user leaves on the news tab
        // before the replies come: the server answers under its own lock.
        MainActivity.firstLoadHome = true;
        MainActivity.firstLoadNews = true;
        synchronized (server) {
            // buildActivity is used in place of launch, so this controller is not in the list that
            // closeActivities tears down; it is destroyed here, inside the lock.
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
            ((ViewPager) left.get().findViewById(R.id.viewpager)).setCurrentItem(4);
            idle();
            left.pause().stop().destroy();
        }
        // The replies reach the fragments that have left.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(40);
            idle();
        }
    }

    /** Opens the news tab as the tab strip does and waits for the server's list and featured pages. */
    private SampleFragmentPagerAdapter showNews(MainActivity main) throws Exception {
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(4);
        idle();
        final View news = ((SampleFragmentPagerAdapter) pager.getAdapter()).mFragmentAtPos4.getView();
        final ListView list = news.findViewById(R.id.list_main_news);
        final ViewPager banners = news.findViewById(R.id.view_pager);
        // The list needs three rows and the featured pager two pages; the pager's adapter is null
        // until its reply arrives.
        waitUntil("news", () -> list.getAdapter().getCount() == 3
                && banners.getAdapter() != null && banners.getAdapter().getCount() == 2);
        return (SampleFragmentPagerAdapter) pager.getAdapter();
    }

    /** The home banner pager once the server's three banners are in. */
    private static ViewPager banners(MainActivity main) throws Exception {
        final ViewPager banners = main.findViewById(R.id.view_pager);
        waitUntil("banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3);
        settle();
        return banners;
    }

    /** Drags the pager a page on by finger; the auto-slide starts 15 s after the lift. */
    private static void swipe(ViewPager pager) {
        long time = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 300, time, time);
        touch(pager, MotionEvent.ACTION_MOVE, 200, time, time + 10);
        touch(pager, MotionEvent.ACTION_MOVE, 100, time, time + 20);
        touch(pager, MotionEvent.ACTION_UP, 100, time, time + 30);
    }

    /**
     * The event is recycled once dispatched, and each event moves the looper clock 10 ms, so later
     * events fall at later times.
     */
    private static void touch(View view, int action, float x, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * idleFor moves the looper's clock on and runs every delayed post due in that span, so long
     * waits cost no real time.
     */
    private static void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the featured card of that name, taps its image and returns the detail's view. */
    private View openCard(MainActivity main, final String name) throws Exception {
        // Names repeat across rows, so the first card with that exact title in tree order is the
        // one tapped; the tap goes to the image in the title's parent.
        final View home = main.findViewById(R.id.main_feature);
        waitUntil("card " + name, () -> texts(home, R.id.album_feature_album_tv).contains(name));
        for (View card : views(home, R.id.album_feature_album_tv)) {
            if (((TextView) card).getText().toString().equals(name)) {
                ((View) card.getParent()).findViewById(R.id.album_feature_iv).performClick();
                break;
            }
        }
        idle();
        return detail(main).getView();
    }

    private static Fragment detail(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * The part of the base URL from "/api/" on becomes "/files/" plus the file, so "video/201.mp4"
     * gives the base's host followed by /files/video/201.mp4.
     */
    private static String url(String file) {
        return server.baseUrl().replace("/api/", "/files/" + file);
    }

    /** The device's part: the server's preview stream of that song can be played. */
    private static void describeStream(String mediaId) {
        // MediaInfo takes a 60000 ms duration and a preparation delay of 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("stream/" + mediaId + ".wav")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The one player created for that song's preview stream. */
    private static ShadowMediaPlayer stream(List<ShadowMediaPlayer> players, String mediaId) {
        ShadowMediaPlayer found = null;
        for (ShadowMediaPlayer player : players) {
            // Players are matched on their data source as a DataSource, the same form addMediaInfo
            // was given.
            if (DataSource.toDataSource(url("stream/" + mediaId + ".wav")).equals(player.getDataSource())) {
                assertNull("a second player for " + mediaId, found);
                found = player;
            }
        }
        assertNotNull("no player for " + mediaId, found);
        return found;
    }

    private static String title(MainActivity main) {
        return text(main.findViewById(R.id.toolbar), R.id.title_tv);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable resource the background was loaded from, so icons
        // compare with R.drawable ids.
        return shadowOf(row.findViewById(R.id.play_button).getBackground()).getCreatedFromResId();
    }

    /** Runs the main looper on for a moment: layout passes and pager scrolls happen on frames. */
    private static void settle() {
        // 100 ms of looper time is enough for the pending layout passes and frame posts queued up
        // to now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The row of a list on screen at that position. */
    private static View row(ListView list, int position) {
        settle();
        // ListView only holds rows on screen, so the index is taken from the first visible
        // position; a row off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The page of a pager that is on screen. */
    private static View pageOnScreen(ViewPager pager) {
        settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // After settle no scroll is in progress, so the page whose left edge equals the
            // pager's scroll offset is the one fully in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** The texts of the shown views with that id under root, in screen order. */
    private static List<String> texts(View root, int id) {
        settle();
        List<String> texts = new ArrayList<>();
        for (View view : views(root, id)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        // Only the view's own visibility is checked, so a VISIBLE view inside a hidden parent is
        // still collected.
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            // The recursion visits each view before its children and the children in index order,
            // which gives the screen order texts relies on.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }
}
