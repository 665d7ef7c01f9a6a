/*
 * Robolectric tests that drive the music screens through their views and check playback through
 * the PlayerManager singleton, with audio faked by ShadowMediaPlayer. Every data source the app
 * may open is registered with a duration before it plays. collect signs in, installs an empty fake
 * MediaStore, scans a voucher and waits for two downloads, then registers the temp file the player
 * decrypts into. play taps a row and builds the MusicPlayerActivity it started. deviceMusic swaps
 * the static in-memory table behind the Media provider, so later queries see only the newest rows.
 */
package com.ixlebex.entrytunes;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.VideoView;

import com.ixlebex.entrytunes.utilities.song.PlayerManager;
import com.ixlebex.entrytunes.utilities.song.SongsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ixlebex.entrytunes.VoucherDownloadTest.alert;
import static com.ixlebex.entrytunes.VoucherDownloadTest.collection;
import static com.ixlebex.entrytunes.VoucherDownloadTest.row;
import static com.ixlebex.entrytunes.VoucherDownloadTest.text;
import static com.ixlebex.entrytunes.VoucherDownloadTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing music: My Collection, My Local Storage, the full and the mini player, and cloud videos. */
public class PlayerTest extends AppTest {
    /**
     * Duration registered for every collection song; expected positions derive from it, e.g. a 50%
     * seek gives 4000 / 2 = 2000 ms and 25% gives 1000 ms.
     */
    private static final int SONG_MS = 4000;

    @Test
    public void aDownloadedSongPlaysAndIsDeletedOnlyWhenNotPlaying() throws Exception {
        MainActivity main = collect();
        ListView list = collection(main);
        // Row 1 is the second of the two downloaded songs.
        MusicPlayerActivity player = play(main, list, 1);
        assertTrue(PlayerManager.getInstance().isPlaying());
        assertEquals("Hujan Sore", text(player.findViewById(R.id.song_title_tv)));
        // Songs play from the decrypted temp file, so its bytes must equal the current song's
        // stored file.
        File temp = new File(SongsManager.getInternalMusicTemporaryFile(main));
        assertArrayEquals(Files.readAllBytes(new File(PlayerManager.getInstance().getCurrentSong().getSongLocalPath()).toPath()),
                Files.readAllBytes(temp.toPath()));

        // Entry 2 is delete; on the playing row it is refused with an alert, while the idle row 0
        // gets a confirmation popup.
        menu(list, 1, 2);
        alert("Can not delete song", "Song is still played");
        menu(list, 0, 2);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Delete This Song", text(popup.findViewById(R.id.title_tv)));
        popup.findViewById(R.id.save_ll).performClick();
        idle();
        assertEquals(Arrays.asList("Hujan Sore"), titles(list));
        // Confirming removes the row and its file, leaving one file under filesDir/Song.
        assertEquals(1, new File(main.getFilesDir(), "Song").listFiles().length);
    }

    @Test
    public void aDeviceSongPlaysFromLocalStorage() throws Exception {
        MainActivity main = signIn();
        // Columns follow deviceMusic's order: _id, artist, title, _data, _display_name, duration,
        // album, album_id.
        deviceMusic(new Object[]{7L, "Dewi", "Lagu Lokal", "/sdcard/Music/lokal.mp3", "lokal.mp3", 200000L, "Rumah", 3L});
        // Without media info for this path ShadowMediaPlayer could not prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/lokal.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 0));
        // Page 3 of the pager is My Local Storage.
        main.viewPager.setCurrentItem(3);
        idle();
        assertEquals("My Local Storage", text(main.findViewById(R.id.title_tv)));
        ListView list = (ListView) main.findViewById(R.id.songListView);
        assertEquals("Dewi", text(row(list, 0).findViewById(R.id.artistText)));
        MusicPlayerActivity player = play(main, list, 0);
        assertEquals("Lagu Lokal", text(player.findViewById(R.id.song_title_tv)));
        assertTrue(PlayerManager.getInstance().isPlaying());
        // The playing row shows its play status marker once the adapter rebinds it.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.playStatus).getVisibility());
    }

    @Test
    public void localStorageReopensWithFewerSongsAfterPlaybackStopped() throws Exception {
        MainActivity main = signIn();
        Object[] kept = {7L, "Dewi", "Lagu Lokal", "/sdcard/Music/lokal.mp3", "lokal.mp3", 200000L, "Rumah", 3L};
        // Both songs are listed; only the second gets media info because only it is played.
        deviceMusic(kept, new Object[]{8L, "Eka", "Lagu Kedua", "/sdcard/Music/kedua.mp3", "kedua.mp3", 200000L, "Rumah", 3L});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/kedua.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 0));
        main.viewPager.setCurrentItem(3);
        idle();
        MusicPlayerActivity player = play(main, (ListView) main.findViewById(R.id.songListView), 1);
        // Pausing first leaves the second song loaded but not playing when the table changes under
        // it.
        player.findViewById(R.id.play_pause_button_ll).performClick();
        // Recreating the table with only the kept row stands in for the file disappearing from the
        // device.
        deviceMusic(kept); // the second song is deleted while the tab is away
        // Leaving for page 0 and coming back makes the fragment query the store again.
        main.viewPager.setCurrentItem(0);
        idle();
        main.viewPager.setCurrentItem(3);
        idle();
        ListView list = (ListView) main.findViewById(R.id.songListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Lagu Lokal", text(row(list, 0).findViewById(R.id.titleText)));
    }

    @Test
    public void theFullPlayerControlsPlayback() throws Exception {
        MainActivity main = collect();
        MusicPlayerActivity player = play(main, collection(main), 0);
        // Showing the screen moves Robolectric's clock by a varying amount, so the clock starts from 0.
        seek((SeekBar) player.findViewById(R.id.song_seekbar), 0);
        // After 1.5 s of play the elapsed label reads one second and the finish label shows the
        // 4000 ms length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01", text(player.findViewById(R.id.song_time_start)));
        assertEquals("00:04", text(player.findViewById(R.id.song_time_finish)));

        // Each tap toggles playback and swaps the button between the play and pause drawables.
        player.findViewById(R.id.play_pause_button_ll).performClick();
        assertFalse(PlayerManager.getInstance().isPlaying());
        assertEquals(R.drawable.ic_icon_play, icon(player.findViewById(R.id.play_pause_button)));
        player.findViewById(R.id.play_pause_button_ll).performClick();
        assertTrue(PlayerManager.getInstance().isPlaying());
        assertEquals(R.drawable.ic_icon_pause, icon(player.findViewById(R.id.play_pause_button)));

        // Forward moves from the first song to the second, and backward returns to the first.
        player.findViewById(R.id.forward_button_ll).performClick();
        idle();
        assertEquals("Hujan Sore", text(player.findViewById(R.id.song_title_tv)));
        player.findViewById(R.id.backward_button_ll).performClick();
        idle();
        assertEquals("Pagi di Kota", text(player.findViewById(R.id.song_title_tv)));
        player.findViewById(R.id.shuffle_button_ll).performClick();
        player.findViewById(R.id.repeat_button_ll).performClick();
        idle();
        assertEquals(R.drawable.ic_shuffle_icon_on, icon(player.findViewById(R.id.shuffle_button)));
        assertEquals(R.drawable.ic_repeat_icon_on, icon(player.findViewById(R.id.repeat_button)));

        // A 50% seek on a 4000 ms song must land on 2000 ms.
        seek((SeekBar) player.findViewById(R.id.song_seekbar), 50);
        assertEquals(SONG_MS / 2, PlayerManager.getInstance().getCurrentPosition());
    }

    @Test
    public void theFullPlayerClockStopsWhileTheScreenIsLeftAndTheClosedScreenIsFreed() throws Exception {
        MainActivity main = collect();
        // The activity is built from the started intent by hand so the test keeps the controller
        // and can drive its lifecycle.
        row(collection(main), 0).findViewById(R.id.root_ll).performClick();
        ActivityController<MusicPlayerActivity> screen =
                Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        View elapsed = screen.get().findViewById(R.id.song_time_start);
        seek((SeekBar) screen.get().findViewById(R.id.song_seekbar), 0);
        // While paused the screen stops refreshing the label, so 1.5 s later it still reads 00:00.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:00", text(elapsed));
        // After resume the label catches up with the position playback reached meanwhile.
        screen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("00:01", text(elapsed));

        // Only a weak reference is kept after the full teardown; the strong ones are dropped next
        // so nothing in the test pins the activity.
        WeakReference<MusicPlayerActivity> closed = new WeakReference<>(screen.pause().stop().destroy().get());
        screen = null;
        elapsed = null;
        idle();
        // Collection is requested up to 20 times with 20 ms pauses; the screen passes only if
        // something in the app stops holding it.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull("the closed player screen is still held", closed.get());
    }

    @Test
    public void playbackStopsAfterTheLastSongUnlessRepeatIsOn() throws Exception {
        MainActivity main = collect();
        MusicPlayerActivity player = play(main, collection(main), 1);
        // Row 1 is the last song; running 500 ms past its end shows playback stopping on it with
        // the play icon back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 500));
        assertFalse(PlayerManager.getInstance().isPlaying());
        assertEquals("Hujan Sore", text(player.findViewById(R.id.song_title_tv)));
        assertEquals(R.drawable.ic_icon_play, icon(player.findViewById(R.id.play_pause_button)));

        // With repeat on, the end of the last song wraps to the first one and keeps playing.
        player.findViewById(R.id.repeat_button_ll).performClick();
        player.findViewById(R.id.play_pause_button_ll).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 500));
        assertTrue(PlayerManager.getInstance().isPlaying());
        assertEquals("Pagi di Kota", text(player.findViewById(R.id.song_title_tv)));
    }

    @Test
    public void theMiniPlayerControlsTheCurrentSong() throws Exception {
        MainActivity main = collect();
        // Before anything plays, tapping the mini player area only shows a toast.
        main.findViewById(R.id.collection_ll).performClick();
        assertEquals("No song available", ShadowToast.getTextOfLatestToast());
        play(main, collection(main), 0);
        idle();
        assertEquals("Pagi di Kota", text(main.songTitleTV));

        main.playPauseButton.performClick();
        idle();
        assertFalse(PlayerManager.getInstance().isPlaying());
        assertEquals(R.drawable.play, icon(main.playPauseButton));
        main.playPauseButton.performClick();
        idle();
        assertTrue(PlayerManager.getInstance().isPlaying());
        assertEquals(R.drawable.pause, icon(main.playPauseButton));
        main.findViewById(R.id.shuffle_button_action_bar).performClick();
        main.findViewById(R.id.repeat_button_action_bar).performClick();
        idle();
        assertEquals(R.drawable.ic_shuffle_top_icon_on, icon(main.shuffleButton));
        assertEquals(R.drawable.ic_repeat_top_icon_on, icon(main.repeatButton));
        // A 25% seek on the mini player's bar gives 4000 / 4 = 1000 ms.
        seek(main.songSeekbar, 25);
        assertEquals(SONG_MS / 4, PlayerManager.getInstance().getCurrentPosition());

        // Once a song is current, the same tap opens the full player.
        main.findViewById(R.id.collection_ll).performClick();
        next(main, MusicPlayerActivity.class);
    }

    @Test
    public void aCloudVideoPausesTheMusicAndStreams() throws Exception {
        MainActivity main = collect();
        play(main, collection(main), 0);
        VoucherDownloadTest.cloud(main);
        main.findViewById(R.id.video_menu).performClick();
        ListView videos = (ListView) main.findViewById(R.id.video_list_view);
        View row = row(videos, 0);
        assertEquals("Pagi di Kota (Clip)", text(row.findViewById(R.id.song_title_tv)));
        assertEquals("Langit Biru", text(row.findViewById(R.id.song_album_tv)));
        // The video row hides its download button.
        assertEquals(View.GONE, row.findViewById(R.id.download_button).getVisibility());
        videos.performItemClick(row, 0, 0);
        VideoPlayerActivity video = next(main, VideoPlayerActivity.class);
        // Starting the video pauses the music that play() started.
        assertFalse(PlayerManager.getInstance().isPlaying());
        ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.video_view));
        // The expected URL is the server base with /api/ replaced by the video file path.
        assertEquals(server.baseUrl().replace("/api/", "/files/video/201.mp4"), view.getVideoURIString());
        // ShadowVideoView does not prepare by itself, so the test fires the prepared callback to
        // reach the loaded state.
        view.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, video.findViewById(R.id.loading).getVisibility());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }

    @Test
    public void aPreviewStreamLoadsWithoutHoldingTheScreenAndAnUnreachableOneFailsQuietly() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created ShadowMediaPlayer is collected so the last one can be inspected after the
        // tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Opening stream 101 throws, standing in for a server that cannot be reached.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream("101")), new IOException("unreachable"));
        // Stream 102 lasts 60000 ms and takes 3000 ms to prepare, which the timing check below
        // relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream("102")), new ShadowMediaPlayer.MediaInfo(60000, 3000));
        ListView songs = previews(signIn());

        // Two taps on the failing row both leave the play icon, so a failed open does not flip the
        // row into a playing state.
        for (int tap = 0; tap < 2; tap++) {
            row(songs, 0).findViewById(R.id.play_button).performClick();
            idle();
            assertEquals(R.drawable.ic_icon_play, background(row(songs, 0).findViewById(R.id.play_button)));
        }

        // If the tap blocked on preparation the clock would move by the 3000 ms delay; less than
        // that means the stream prepares without holding the main thread.
        long tapped = SystemClock.uptimeMillis();
        row(songs, 1).findViewById(R.id.play_button).performClick();
        assertTrue("the tap waited for the stream", SystemClock.uptimeMillis() - tapped < 3000);
        // Once the preparation delay has run, the newest player is started and the row shows
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals(R.drawable.ic_icon_pause, background(row(songs, 1).findViewById(R.id.play_button)));
    }

    /** A new account whose scanned voucher put two downloaded songs in My Collection. */
    private MainActivity collect() throws Exception {
        MainActivity main = signIn();
        // An empty MediaStore is installed so screens that query the device find a table.
        deviceMusic();
        VoucherDownloadTest.scan(main, "ETV-LANGIT-001");
        VoucherDownloadTest.waitForDownloads(main, 2);
        // All songs share one temp file, so this single registration covers both.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SongsManager.getInternalMusicTemporaryFile(main)),
                new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        return main;
    }

    /** Taps a song row and opens the full player it starts. */
    private MusicPlayerActivity play(MainActivity main, ListView list, int position) {
        View row = row(list, position);
        // Collection rows take taps on root_ll; lists without it, such as local storage, are
        // tapped through the ListView.
        if (row.findViewById(R.id.root_ll) != null)
            row.findViewById(R.id.root_ll).performClick();
        else
            list.performItemClick(row, position, position);
        return next(main, MusicPlayerActivity.class);
    }

    /** Picks an entry of a collection row's menu. */
    private static void menu(ListView list, int position, int entry) {
        Spinner spinner = (Spinner) row(list, position).findViewById(R.id.menu_spinner);
        // The dropdown row is built from the spinner's adapter and its root clicked, without
        // opening the popup.
        spinner.getAdapter().getDropDownView(entry, null, spinner).findViewById(R.id.root).performClick();
        idle();
    }

    /** Drags a seek bar to a percentage and lets go. */
    private static void seek(SeekBar bar, int percent) {
        // Setting progress and firing both tracking callbacks mimics a drag, so the listener sees
        // a whole gesture before the looper runs.
        bar.setProgress(percent);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /** Opens the Langit Biru card on Home and returns its song list once the server's songs are in. */
    private static ListView previews(final MainActivity main) throws Exception {
        final ArrayList<View> cards = new ArrayList<>();
        waitUntil("the card", () -> {
            // The list is filled on each poll until a view under main_feature shows the card's
            // text.
            main.findViewById(R.id.main_feature).findViewsWithText(cards, "Langit Biru", View.FIND_VIEWS_WITH_TEXT);
            return !cards.isEmpty();
        });
        ((View) cards.get(0).getParent()).findViewById(R.id.album_feature_iv).performClick();
        idle();
        final ListView songs = (ListView) main.findViewById(R.id.list_main_detail_artist);
        // The card's list fills from the server asynchronously, so the test waits for all three
        // songs.
        waitUntil("the card's songs", () -> songs.getAdapter().getCount() == 3);
        return songs;
    }

    private static String stream(String mediaId) {
        // Builds the stream URL for a media id, the same key the shadow registrations use.
        return server.baseUrl().replace("/api/", "/files/stream/" + mediaId + ".wav");
    }

    private static int background(View view) {
        // Gives the resource id a view's background was created from, for comparison with
        // R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static int icon(View view) {
        // Same as background, for an ImageView's image drawable.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The device's MediaStore with these music rows (the columns LocalStorageFragment asks for:
     * _id, artist, title, _data, _display_name, duration, album, album_id); it answers the app's
     * own selection.
     */
    static void deviceMusic(Object[]... rows) {
        // A fresh in-memory database replaces the previous one, so each call defines the whole
        // store.
        Media.rows = SQLiteDatabase.create(null);
        // is_music defaults to 1, so every inserted row is a music row.
        Media.rows.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist, title, _data, _display_name, duration, album, album_id, is_music DEFAULT 1)");
        for (Object[] row : rows)
            Media.rows.execSQL("INSERT INTO audio (_id, artist, title, _data, _display_name, duration, album, album_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", row);
        // Registering under the "media" authority routes the app's MediaStore queries to Media.
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    public static class Media extends ContentProvider {
        /**
         * Static so deviceMusic can swap the table while the registered provider keeps reading it.
         */
        static SQLiteDatabase rows;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // The URI is ignored; projection, selection, arguments and sort order go straight to
            // the audio table.
            return rows.query("audio", projection, where, args, null, null, order);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
