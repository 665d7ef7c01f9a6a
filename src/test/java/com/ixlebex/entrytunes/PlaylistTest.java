/*
 * Robolectric tests for the playlist tab (page 1) and My Collection (page 2), checking both the
 * rows shown and what PlaylistModel and UserModel read back from storage. collect writes songs,
 * the user link and an optional playlist straight into storage, then tells the playlist fragment
 * to reload. Pages are reached through the pager adapter's getItem and rows are bound with adapter
 * getView, so checks do not depend on what is laid out. settle runs the looper 100 ms after each
 * tap so swapped pages are laid out before the next lookup.
 */
package com.ixlebex.entrytunes;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlebex.entrytunes.adapter.SampleFragmentPagerAdapter;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.ui.custom.CustomViewPager;
import com.ixlebex.entrytunes.ui.fragment.AddMusicDetailFragment;
import com.ixlebex.entrytunes.ui.fragment.DetailPlaylistFragment;
import com.ixlebex.entrytunes.ui.fragment.PlaylistFragment;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;
import com.ixlebex.entrytunes.utilities.song.SongsManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists in tab 1: create, open and play, remove a song, rename/delete, add music, and "Add To" from My Collection. */
public class PlaylistTest extends AppTest {

    @Test
    public void createPlaylistFromAddButtonAndSlideUpMenu() throws Exception {
        MainActivity main = signIn();
        tab(main, 1);
        // The add button and the slide-up menu both open the new-playlist dialog that save fills
        // in.
        view(main, 1).findViewById(R.id.addButton).performClick();
        save("Road Trip");
        view(main, 1).findViewById(R.id.playlist_menu).performClick();
        // One second lets the slide-up menu finish opening before its entry is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(main, 1).findViewById(R.id.add_playlist_ll).getVisibility());
        view(main, 1).findViewById(R.id.add_playlist_ll).performClick();
        save("Gym");

        ListView list = list(main, 1, R.id.list_main_playlist);
        assertEquals("Road Trip", text(row(list, 0), R.id.playlist_name_tv));
        // An empty playlist reads "0 Song".
        assertEquals("0 Song", text(row(list, 0), R.id.total_song_tv));
        assertEquals("Gym", text(row(list, 1), R.id.playlist_name_tv));
        assertEquals(2, stored(main).size());
        // The stored playlist carries the signed-in user's API id.
        assertEquals(new UserModel().getApiUserId(main), stored(main).get(0).getUserApiId());
    }

    @Test
    public void openPlaylistAndPlayItsSongs() throws Exception {
        MainActivity main = signIn();
        collect(main, "Mix", "Alpha", "Beta");
        tab(main, 1);
        // Tapping a playlist replaces page 1 with its detail page titled by the playlist name.
        row(list(main, 1, R.id.list_main_playlist), 0).performClick();
        settle();
        assertTrue(page(main, 1) instanceof DetailPlaylistFragment);
        assertEquals("Mix", title(main));
        ListView list = list(main, 1, R.id.list_main_detail_playlist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha", text(row(list, 0), R.id.song_title_tv));

        row(list, 1).performClick();
        next(main, MusicPlayerActivity.class);
        assertEquals("Beta", PlayerManager.getInstance().getCurrentSong().getSongName());
        // Songs started from the detail page are played with the PLAYLIST source.
        assertEquals(PlayerManager.Source.PLAYLIST, PlayerManager.getInstance().getSource());
        assertTrue(PlayerManager.getInstance().isPlaying());

        // Leaving the tab and coming back keeps the detail page; back then returns to the list
        // titled "Playlist".
        tab(main, 2);
        tab(main, 1);
        assertEquals("Mix", title(main));
        main.onBackPressed();
        settle();
        assertTrue(page(main, 1) instanceof PlaylistFragment);
        assertEquals("Playlist", title(main));
    }

    @Test
    public void removeSongFromPlaylist() throws Exception {
        MainActivity main = signIn();
        collect(main, "Mix", "Alpha", "Beta");
        ListView list = openPlaylist(main);
        // Entry 1 of a song row's menu is delete; its popup quotes the song name.
        menu(row(list, 0), 1);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("\"Alpha\"", text(popup.getWindow().getDecorView(), R.id.delete_text_2));
        popup.findViewById(R.id.save_ll).performClick();
        settle();

        list = list(main, 1, R.id.list_main_detail_playlist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Beta", text(row(list, 0), R.id.song_title_tv));
        assertEquals("Beta", stored(main).get(0).getPlaylistSongs().get(0).getSongName());
        assertEquals(1, stored(main).get(0).getPlaylistSongs().size());
        // Removing a song from the playlist leaves both songs in the user's collection.
        assertEquals(2, new UserModel().getUserCollections(main, new UserModel().getApiUserName(main)).size());
    }

    @Test
    public void renameAndDeletePlaylist() throws Exception {
        MainActivity main = signIn();
        collect(main, "Mix", "Alpha");
        openPlaylist(main);
        // The edit popup starts filled with the current name, and saving renames the toolbar title
        // and the list row.
        view(main, 1).findViewById(R.id.edit_playlist_ll).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText name = (EditText) popup.findViewById(R.id.playlist_et);
        assertEquals("Mix", name.getText().toString());
        name.setText("Chill");
        popup.findViewById(R.id.save_ll).performClick();
        settle();
        assertFalse(popup.isShowing());
        assertEquals("Chill", title(main));
        main.onBackPressed();
        settle();
        assertEquals("Chill", text(row(list(main, 1, R.id.list_main_playlist), 0), R.id.playlist_name_tv));

        openPlaylist(main);
        // Deleting asks for confirmation quoting the name, then returns to an empty list and empty
        // storage.
        view(main, 1).findViewById(R.id.delete_playlist_ll).performClick();
        popup = ShadowDialog.getLatestDialog();
        assertEquals("\"Chill\"", text(popup.getWindow().getDecorView(), R.id.delete_text_2));
        popup.findViewById(R.id.save_ll).performClick();
        settle();
        assertFalse(popup.isShowing());
        assertTrue(page(main, 1) instanceof PlaylistFragment);
        assertEquals(0, list(main, 1, R.id.list_main_playlist).getAdapter().getCount());
        assertEquals(0, stored(main).size());
    }

    @Test
    public void playlistsStayAfterThePhoneNumberChanges() throws Exception {
        MainActivity main = signIn();
        collect(main, "Mix", "Alpha");
        main.findViewById(R.id.menu_button).performClick();
        idle();
        // The first entry of the menu dialog opens the profile.
        ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(0).performClick();
        final ProfileActivity profile = next(main, ProfileActivity.class);
        // A number unlikely to be in use, e.g. a remainder of 1234 gives +6285710001234.
        final String newPhone = "+62857" + (10000000 + System.nanoTime() % 90000000);
        profile.findViewById(R.id.edit_phone_number_ll).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.phone_number_et)).setText(newPhone);
        popup.findViewById(R.id.save_ll).performClick();
        // The change finishes asynchronously, so the test polls until the stored user name is the
        // new number.
        waitUntil("phone number change", new Callable<Boolean>() {
            public Boolean call() {
                return newPhone.equals(new UserModel().getApiUserName(profile));
            }
        });

        ((PlaylistFragment) page(main, 1)).refreshList();
        tab(main, 1);
        ListView list = list(main, 1, R.id.list_main_playlist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 Song", text(row(list, 0), R.id.total_song_tv));
    }

    @Test
    public void addSongsFromMyCollectionAndSdCard() throws Exception {
        MainActivity main = signIn();
        // A name with no songs makes an empty playlist; the null call then adds a song to the
        // collection only.
        collect(main, "Mix");
        collect(main, null, "Alpha");
        // Two rows sit under /storage/sdcard1 and one under /storage/emulated/0; the jingle runs
        // only 5000 ms.
        PlayerTest.deviceMusic(new Object[]{1, "Band", "Sea Song", "/storage/sdcard1/sea.mp3", "sea.mp3", 200000, "Sea", 7},
                new Object[]{2, "Band", "Phone Song", "/storage/emulated/0/phone.mp3", "phone.mp3", 200000, "Sea", 7},
                new Object[]{3, "Band", "Jingle", "/storage/sdcard1/jingle.mp3", "jingle.mp3", 5000, "Sea", 7});

        openPlaylist(main);
        view(main, 1).findViewById(R.id.add_music_ll).performClick();
        settle();
        assertEquals("Add Music", title(main));
        // Row 0 of Add Music is My Collection and row 1 the SD card source.
        row(list(main, 1, R.id.list_main_add_music), 0).performClick();
        settle();
        assertEquals("Add Music From My Collection", text(view(main, 1), R.id.page_title_tv));
        ListView songs = list(main, 1, R.id.list_main_add_music_detail);
        assertEquals(1, songs.getAdapter().getCount());
        row(songs, 0).performClick();
        settle();
        assertEquals(1, list(main, 1, R.id.list_main_detail_playlist).getAdapter().getCount());

        view(main, 1).findViewById(R.id.add_music_ll).performClick();
        settle();
        row(list(main, 1, R.id.list_main_add_music), 1).performClick();
        settle();
        assertTrue(page(main, 1) instanceof AddMusicDetailFragment);
        songs = list(main, 1, R.id.list_main_add_music_detail);
        // Only one of the three device rows is offered: the internal-storage song and the 5000 ms
        // jingle are left out.
        assertEquals(1, songs.getAdapter().getCount());
        assertEquals("Sea Song", text(row(songs, 0), R.id.title_song_tv));
        row(songs, 0).performClick();
        settle();

        ListView list = list(main, 1, R.id.list_main_detail_playlist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sea Song", text(row(list, 1), R.id.song_title_tv));
        List<SongModel> stored = stored(main).get(0).getPlaylistSongs();
        assertEquals("Alpha", stored.get(0).getSongName());
        // A device song is stored by its path on the card.
        assertEquals("/storage/sdcard1/sea.mp3", stored.get(1).getSongLocalPath());
    }

    @Test
    public void addMusicFromMyCollectionComesBackWhenTheSystemRestoresIt() throws Exception {
        MainActivity main = signIn();
        collect(main, "Mix");
        collect(main, null, "Alpha");
        openPlaylist(main);
        view(main, 1).findViewById(R.id.add_music_ll).performClick();
        settle();
        row(list(main, 1, R.id.list_main_add_music), 0).performClick();
        settle();

        // The system saves the screen, kills the process (its static fields start unset again)
        // and later rebuilds the activity from the saved state.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // Clearing these static fields of AddMusicDetailFragment imitates their loss when the
        // process dies.
        for (String name : new String[]{"playlistFragmentListener", "playlistModel", "sourceMusic"}) {
            Field field = AddMusicDetailFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The new activity is set up from the saved bundle, as the system would rebuild it.
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        settle();
        View page = null;
        // The restored page is found among the restored activity's fragments, not through the old
        // pager.
        for (android.support.v4.app.Fragment fragment : restored.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AddMusicDetailFragment) {
                page = fragment.getView();
            }
        }
        assertEquals("Add Music From My Collection", text(page, R.id.page_title_tv));
        assertEquals(1, ((ListView) page.findViewById(R.id.list_main_add_music_detail)).getAdapter().getCount());
        // The second activity is torn down so it does not outlive the test.
        restored.pause().stop().destroy();
    }

    @Test
    public void addCollectionSongToPlaylistFromItsRow() throws Exception {
        MainActivity main = signIn();
        collect(main, "Mix");
        collect(main, null, "Alpha");
        openPlaylist(main);
        tab(main, 2);
        // The same song is offered to the same playlist twice from the collection row's menu; each
        // pick closes the popup.
        for (int i = 0; i < 2; i++) {
            menu(row(list(main, 2, R.id.list_main_collection), 0), 1);
            Dialog popup = ShadowDialog.getLatestDialog();
            ListView playlists = (ListView) popup.findViewById(R.id.list_main);
            assertEquals("Mix", text(row(playlists, 0), R.id.playlist_name_tv));
            playlists.performItemClick(row(playlists, 0), 0, 0);
            settle();
            assertFalse(popup.isShowing());
        }
        // added once: the second tap finds the song already in the playlist
        assertEquals(1, stored(main).get(0).getPlaylistSongs().size());
        tab(main, 1);
        ListView list = list(main, 1, R.id.list_main_detail_playlist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alpha", text(row(list, 0), R.id.song_title_tv));
    }

    @Test
    public void playingSongAndPlaylistCanNotBeDeleted() throws Exception {
        MainActivity main = signIn();
        collect(main, "Mix", "Alpha", "Beta");
        ListView list = openPlaylist(main);
        // Entry 0 of a song row's menu plays it and opens the full player.
        menu(row(list, 0), 0);
        next(main, MusicPlayerActivity.class);

        // Delete is refused on the playing row, while row 1 still gets the confirmation popup.
        menu(row(list, 0), 1);
        assertAlert("Can not delete song", "Song is still played");
        menu(row(list, 1), 1);
        assertEquals("Delete This Song", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_tv));
        // The playlist holding the playing song cannot be deleted, and both songs stay stored.
        view(main, 1).findViewById(R.id.delete_playlist_ll).performClick();
        settle();
        assertAlert("Can not delete playlist", "Playlist is still played");
        assertEquals(2, stored(main).get(0).getPlaylistSongs().size());
    }

    @Test
    public void nowPlayingMarkIsOnThePlayingRow() throws Exception {
        MainActivity main = signIn();
        collect(main, "Mix", "Alpha", "Beta");
        ListView list = openPlaylist(main);
        // Only the playing row shows the mark, on the detail page and again on the collection tab.
        row(list, 1).performClick();
        settle();
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.play_status).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.play_status).getVisibility());

        tab(main, 2);
        list = list(main, 2, R.id.list_main_collection);
        row(list, 1).performClick();
        settle();
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.play_status).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.play_status).getVisibility());
    }

    /**
     * Setup: downloaded songs as DownloadTask and ScanCodeFragment leave them (a file under
     * filesDir/Song, a song row, a user_detail row), in a stored playlist when one is named, which the
     * playlist tab then reloads. The player plays them from the decrypted temp file.
     */
    private static void collect(MainActivity main, String playlist, String... names) throws Exception {
        ArrayList<SongModel> songs = new ArrayList<>();
        for (String name : names) {
            // An empty file under the internal media directory stands where a download would be;
            // playback reads the temp file registered below, not this one.
            File file = new File(SongsManager.getInternalMediaDirectory(main), name + ".mp3");
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
            SongModel song = new SongModel();
            song.setApiId("api-" + name);
            song.setSongName(name);
            song.setSongCloudPath(server.baseUrl() + name + ".mp3");
            song.setSongLocalPath(file.getPath());
            song.setIsDownload("true");
            // insertData's returned id is put back so the song objects match their stored rows.
            song.setId(new SongModel().insertData(main, song));
            songs.add(song);
        }
        String user = new UserModel().getApiUserName(main);
        // Links the songs to the current user so they show in My Collection.
        new UserModel().insertUserDetail(main, user, songs);
        if (playlist != null) {
            PlaylistModel model = new PlaylistModel();
            model.setPlaylistName(playlist);
            // Playlists are keyed by the user's local id, which stored() reads back the same way.
            model.setUserid(new UserModel().getUserId(main, user));
            model.setPlaylistSongs(songs);
            model.insertData(main, model);
            ((PlaylistFragment) page(main, 1)).refreshList();
        }
        // Registers a 180000 ms duration for the shared temp file so any of these songs can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SongsManager.getInternalMusicTemporaryFile(main)),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    private ListView openPlaylist(MainActivity main) {
        // Opens the first playlist and returns its song list on the detail page.
        tab(main, 1);
        row(list(main, 1, R.id.list_main_playlist), 0).performClick();
        settle();
        return list(main, 1, R.id.list_main_detail_playlist);
    }

    /** Runs the main looper past the next frame, where the pager lays out a swapped page. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void save(String name) {
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.new_playlist_et)).setText(name);
        popup.findViewById(R.id.save_ll).performClick();
        settle();
    }

    /** Taps a tab of the strip. */
    private static void tab(MainActivity main, int i) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
        settle();
    }

    private static android.support.v4.app.Fragment page(MainActivity main, int i) {
        // The fragment for page i is taken from the pager adapter's getItem.
        return ((SampleFragmentPagerAdapter) ((CustomViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(i);
    }

    private static View view(MainActivity main, int page) {
        return page(main, page).getView();
    }

    private static ListView list(MainActivity main, int page, int id) {
        return (ListView) view(main, page).findViewById(id);
    }

    /** The row the list shows at i, bound by its adapter. */
    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate and bind a fresh row each call.
        return list.getAdapter().getView(i, null, list);
    }

    /** Opens a row's menu and taps item i of its dropdown. */
    private static void menu(View row, int i) {
        row.findViewById(R.id.menu_button_RL).performClick();
        // The row menu shows as an AlertDialog whose list holds the entries.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.getAdapter().getView(i, null, items).findViewById(R.id.root).performClick();
        settle();
    }

    private static void assertAlert(String title, String content) {
        // Alerts are read from the latest dialog's decor view.
        View alert = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(title, text(alert, R.id.title_tv));
        assertEquals(content, text(alert, R.id.content_tv));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String title(MainActivity main) {
        // The screen title lives in the toolbar's title_tv.
        return text(main.findViewById(R.id.toolbar), R.id.title_tv);
    }

    private static List<PlaylistModel> stored(MainActivity main) throws Exception {
        UserModel user = new UserModel();
        // Reads playlists by the local id of the current API user name, the same key collect
        // writes with.
        return new PlaylistModel().getPlaylistModels(main, user.getUserId(main, user.getApiUserName(main)));
    }
}
