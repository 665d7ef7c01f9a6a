/*
 * Checks the plumbing helpers one at a time under Robolectric. It covers SongUtilities' time and
 * progress arithmetic, its copy of a stored song into the temporary playback file and its folder
 * clearing, and SongsManager's sample playlists. It also covers the pager's swipe lock for each
 * shown menu, VideoModel through an album Parcel and the database, and CheckNetworkConnection
 * against the shadowed active network. The file tests write real files through the write helper,
 * which creates missing parent folders. Only the pager and video tests launch activities; the rest
 * use the application context directly.
 */
package com.ixlebex.entrytunes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixlebex.entrytunes.model.AlbumModel;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.model.VideoModel;
import com.ixlebex.entrytunes.ui.custom.CustomViewPager;
import com.ixlebex.entrytunes.utilities.connection.CheckNetworkConnection;
import com.ixlebex.entrytunes.utilities.song.SongUtilities;
import com.ixlebex.entrytunes.utilities.song.SongsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules the jobs rest on in the plumbing classes: timers, song files, paging lock, videos, network. */
public class PlumbingTest extends AppTest {
    /**
     * Robolectric's application; the song and temporary file paths below are resolved against it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SongUtilities utils = new SongUtilities();

    @Test
    public void timerAndPercentageConversions() {
        assertEquals("00:00", utils.milliSecondsToTimer(0));
        // 185999 ms is 185.999 s, so 3 min 5 s: the expected "03:05" means leftover milliseconds
        // are dropped, not rounded up to "03:06".
        assertEquals("03:05", utils.milliSecondsToTimer(185999));
        // One millisecond under an hour still has no hour field; at 3600000 the hour appears
        // unpadded as "1:" while minutes and seconds keep two digits.
        assertEquals("59:59", utils.milliSecondsToTimer(3599999));
        assertEquals("1:00:00", utils.milliSecondsToTimer(3600000));
        // 3725000 ms is 3600 + 120 + 5 seconds, which gives "1:02:05".
        assertEquals("1:02:05", utils.milliSecondsToTimer(3725000));
        // A total duration of zero is expected to give 0 instead of failing on the division.
        assertEquals(0, utils.getProgressPercentage(1500, 0));
        assertEquals(0, utils.getProgressPercentage(0, 185000));
        // 92000 / 185000 is 49.7%, and the expected 49 shows the percentage is truncated.
        assertEquals(49, utils.getProgressPercentage(92000, 185000));
        assertEquals(100, utils.getProgressPercentage(185000, 185000));
        assertEquals(0, utils.progressToTimer(0, 185000));
        // This is the inverse mapping: 50% of 185000 ms is 92500 ms, and 0 and 100 map exactly to
        // the two ends.
        assertEquals(92500, utils.progressToTimer(50, 185000));
        assertEquals(185000, utils.progressToTimer(100, 185000));
    }

    @Test
    public void decryptFileCopiesTheSongToTheTemporaryFile() throws Exception {
        // The first 1000 bytes stay zero and the rest are 0x5a, so a copy that shifted or dropped
        // bytes would not compare equal.
        File song = new File(SongsManager.getInternalMediaDirectory(context), "7.mp3");
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, 1000, 3000, (byte) 0x5a);
        write(song, bytes);
        File temp = new File(SongsManager.getInternalMusicTemporaryFile(context));
        // The temporary file's folder is absent beforehand, so decryptFile is expected to create
        // it.
        assertFalse(temp.getParentFile().exists());

        assertTrue(utils.decryptFile(context, song.getPath()));
        // The expected result is a byte-for-byte copy of the song.
        assertArrayEquals(bytes, Files.readAllBytes(temp.toPath()));
        // A source path that does not exist gives false rather than an exception.
        assertFalse(utils.decryptFile(context, song.getPath() + ".missing"));
    }

    @Test
    public void eachSamplePlaylistListsTheFolderSongsOnce() throws Exception {
        // MEDIA_PATH is read from an instance here; the two files written into it are what each
        // playlist is expected to list.
        SongsManager songs = new SongsManager();
        write(new File(songs.MEDIA_PATH, "a.mp3"), new byte[]{1});
        write(new File(songs.MEDIA_PATH, "b.mp3"), new byte[]{2});
        List<PlaylistModel> playlists = songs.getPlayListDummy(context);
        // There are five sample playlists, each listing both songs exactly once: two files give
        // size 2, so a song listed twice would show as 3.
        assertEquals(5, playlists.size());
        for (PlaylistModel playlist : playlists)
            assertEquals(2, playlist.getPlaylistSongs().size());
    }

    @Test
    public void clearFoldersEmptyOnlyTheAppsOwnFolders() throws Exception {
        // One file goes in each area: a song, the temporary file, and an unrelated file directly
        // in the files folder that neither clear call may touch.
        File song = new File(SongsManager.getInternalMediaDirectory(context), "3.mp3");
        File temp = new File(SongsManager.getInternalMusicTemporaryFile(context));
        File other = new File(context.getFilesDir(), "keep.txt");
        write(song, new byte[]{1});
        write(temp, new byte[]{2});
        write(other, new byte[]{3});

        // Clearing the temporary folder must leave songs in place; clearing the song folder then
        // removes the song but still keeps the unrelated file.
        utils.clearTemporaryFolder(context);
        assertFalse(temp.exists());
        assertTrue(song.exists());
        utils.clearSongFolder(context);
        assertFalse(song.exists());
        assertTrue(other.exists());
        assertTrue(song.getParentFile().delete()); // a logout with no Song/ folder must not fail
        utils.clearSongFolder(context);
    }

    @Test
    public void pagerSwipesOnlyWhilePagingIsEnabled() {
        UserModel.saveUserNameAndPhoneNumber(context, "+628111111111");
        MainActivity main = launch(MainActivity.class);
        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.viewpager);
        // swipeLeft measures its drag in fractions of the pager width, so with a width of 0 the
        // drag would have no length and every swipe would stay on page 0 regardless of the lock.
        assertTrue(pager.getWidth() > 0);

        // While the AddMusic or MusicPlayer menu is shown, the same swipe must leave the pager on
        // page 0; only once Home is shown does it move to page 1.
        main.showMenuByLayout(MainActivity.Menu.AddMusic);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        main.showMenuByLayout(MainActivity.Menu.MusicPlayer);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());

        main.showMenuByLayout(MainActivity.Menu.Home);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void videosSurviveAnAlbumParcelAndTheDatabase() {
        AlbumModel album = new AlbumModel();
        album.setAlbumName("Langit");
        album.setSongModels(new ArrayList<SongModel>());
        album.setVideoModels(new ArrayList<>(Arrays.asList(video("v1", "Clip", "http://x/v1.mp4"),
                video("v2", "Live", "http://x/v2.mp4"))));
        // The album is written into a Parcel and read back through CREATOR; setDataPosition(0)
        // rewinds first, since reading from the write position would find no data.
        Parcel parcel = Parcel.obtain();
        album.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        List<VideoModel> videos = AlbumModel.CREATOR.createFromParcel(parcel).getVideoModels();
        parcel.recycle();
        assertEquals(2, videos.size());
        assertVideo(videos.get(1), "v2", "Live", "http://x/v2.mp4");
        // Besides the id, title, link and thumbnail, the first video's subtitle, artist and album
        // must survive: "sub v1", "Artist" and "Langit", joined with spaces.
        assertEquals("sub v1 Artist Langit", videos.get(0).getSubtitle() + " " + videos.get(0).getArtist() + " " + videos.get(0).getAlbum());

        // The launched activity is the context for the database calls, and the video table is
        // expected to be empty at first.
        SplashScreenActivity activity = launch(SplashScreenActivity.class);
        assertTrue(VideoModel.getAllVideo(activity).isEmpty());
        videos.get(0).save(activity);
        // A second video with the same id "v1" and only a new title is saved over the first. The
        // table must still hold one row, with the new title but the link, thumbnail and artist
        // from the first save, although this object never set them.
        VideoModel renamed = new VideoModel();
        renamed.setVideoId("v1");
        renamed.setTitle("Clip (HD)");
        renamed.save(activity);
        videos = VideoModel.getAllVideo(activity);
        assertEquals(1, videos.size());
        assertVideo(videos.get(0), "v1", "Clip (HD)", "http://x/v1.mp4");
        assertEquals("Artist", videos.get(0).getArtist());
    }

    @Test
    public void connectionFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is expected to count as available.
        assertTrue(CheckNetworkConnection.isConnectionAvailable(context));
        // A Wi-Fi network that is still CONNECTING must not count, and neither must having no
        // active network at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(CheckNetworkConnection.isConnectionAvailable(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(CheckNetworkConnection.isConnectionAvailable(context));
    }

    private static VideoModel video(String id, String title, String link) {
        VideoModel video = new VideoModel();
        video.setVideoId(id);
        video.setTitle(title);
        video.setSubtitle("sub " + id);
        video.setThumbnail(link + ".jpg");
        video.setLink(link);
        video.setArtist("Artist");
        video.setAlbum("Langit");
        return video;
    }

    /**
     * The thumbnail is not passed in but expected as link + ".jpg", matching how video() builds
     * it.
     */
    private static void assertVideo(VideoModel video, String id, String title, String link) {
        assertEquals(id, video.getVideoId());
        assertEquals(title, video.getTitle());
        assertEquals(link, video.getLink());
        assertEquals(link + ".jpg", video.getThumbnail());
    }

    /**
     * Creates any missing parent folders first, then replaces the file's content with the given
     * bytes.
     */
    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** A finger dragged right to left across most of the pager. */
    private static void swipeLeft(CustomViewPager pager) {
        // All events share one down time and are stamped 10 ms apart, with the up event 110 ms
        // after the down.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 8% of the width each carry x from 90% down to 10% of the width; with a
            // width of 1000 that is 820, 740, ... 100.
            float x = from - pager.getWidth() * 0.08f * i;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at from * 0.1, which is 9% of the width, just past the last move.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, from * 0.1f, y, 0));
        idle();
    }
}
