/*
 * Scans a fixed folder on external storage for files ending in .mp3 or .MP3 and turns each one
 * into either a title/path map or a SongModel filled from its embedded tags through
 * MediaMetadataRetriever. When a file has embedded cover art, the bytes go to
 * SongUtilities.getImageUri, and the returned Uri, if there is one, becomes the model's image URL.
 * getPlayList and getPlayListSong start a new list on every call, keep it in an instance field and
 * return it. getSongByPath reads one file the same way, getPlayListDummy builds five playlists
 * from the same scan, and the static helpers build paths under the app's internal files directory.
 */
package com.ixlebex.entrytunes.utilities.song;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class SongsManager {
    // SDCard Path
    public final String MEDIA_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Entry Tunes/Song/";
    /**
     * Same path as MEDIA_PATH, but static, so code can read it without a SongsManager instance.
     */
    public static final String MEDIA_PATH_STATIC = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Entry Tunes/Song/";
    /**
     * Absolute path of one fixed JPEG file under the external Pictures folder.
     */
    public static final String PICTURE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Test.jpg";
    /**
     * Holds the list built by the latest getPlayList call; that call swaps in a new list rather
     * than clearing this one, so a list handed out earlier keeps its contents.
     */
    private ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
    /**
     * Holds the list built by the latest getPlayListSong call, replaced the same way as songsList.
     */
    private ArrayList<SongModel> songModels = new ArrayList<>();

    /**
     * Appends to the app's private files directory: for a files directory of /x/files the result
     * is /x/files/Song/. The folder is not created here.
     */
    public static String getInternalMediaDirectory(Context context){
        return context.getFilesDir().getAbsolutePath() + "/Song/";
    }

    /**
     * Same pattern with /Temp/; getInternalMusicTemporaryFile builds on this path.
     */
    public static String getInternalTemporaryPath(Context context){
        return context.getFilesDir().getAbsolutePath() + "/Temp/";
    }

    /**
     * Every caller gets the one fixed file inside the Temp folder, e.g.
     * /x/files/Temp/etunes_song.etunes.
     */
    public static String getInternalMusicTemporaryFile(Context context){
        return getInternalTemporaryPath(context) + "etunes_song.etunes";
    }

    /**
     * Function to read all mp3 files from sdcard
     * and store the details in ArrayList
     */
    public ArrayList<HashMap<String, String>> getPlayList() {
        // Only a path object; if the folder is missing or unreadable, listFiles returns null and
        // the check below leaves the list empty.
        File home = new File(MEDIA_PATH);
        // Each call scans afresh, so songs from an earlier call are not listed twice.
        songsList = new ArrayList<>();

        if (home != null && home.listFiles(new FileExtensionFilter()) != null && home.listFiles(new FileExtensionFilter()).length > 0) {
            // File.listFiles gives no ordering guarantee, so the list order is whatever the file
            // system returns.
            for (File file : home.listFiles(new FileExtensionFilter())) {
                HashMap<String, String> song = new HashMap<>();
                // Drops the last four characters, which the filter guarantees are .mp3 or .MP3:
                // Intro.mp3 becomes Intro, and a file named just .mp3 gets an empty title.
                song.put("songTitle", file.getName().substring(0, (file.getName().length() - 4)));
                song.put("songPath", file.getPath());

                // Adding each song to SongList
                songsList.add(song);
            }
        }
        // return songs list array
        return songsList;
    }

    /**
     * Builds SongModel objects from embedded tags instead of file names; the context is needed
     * only to turn cover art into an image Uri.
     */
    public ArrayList<SongModel> getPlayListSong(Context context) {
        File home = new File(MEDIA_PATH);
        // A new list per call, as in getPlayList.
        songModels = new ArrayList<>();

        if (home != null && home.listFiles(new FileExtensionFilter()) != null && home.listFiles(new FileExtensionFilter()).length > 0) {
            for (File file : home.listFiles(new FileExtensionFilter())) {
                SongModel songModel = new SongModel();

                // A separate retriever for each file, released once its values have been copied
                // out.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                // This call sits outside the try block: if the retriever cannot open a file, the
                // exception ends the whole method and no list is returned.
                mmr.setDataSource(file.getPath());
                // extractMetadata returns null for a missing tag, so untagged files give models
                // with a null name, album or artist; unlike getPlayList, this method never falls
                // back to the file name for the title.
                String albumName = mmr
                        .extractMetadata((MediaMetadataRetriever.METADATA_KEY_ALBUM));
                String artistName = mmr
                        .extractMetadata((MediaMetadataRetriever.METADATA_KEY_ARTIST));
                String songName = mmr
                        .extractMetadata((MediaMetadataRetriever.METADATA_KEY_TITLE));
                // Null when the file has no embedded picture.
                byte[] data = mmr.getEmbeddedPicture();
                // Release comes after every read because the strings and byte array are already
                // held; a failure here is only printed, so the scan goes on.
                try {
                    mmr.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Every scanned song gets id 0, so the id cannot tell these models apart; the
                // local path can.
                songModel.setId(0L);
                songModel.setSongName(songName);
                songModel.setSongAlbum(albumName);
                songModel.setSongArtist(artistName);
                songModel.setSongLocalPath(file.getPath());

                // The image URL is set only when there is cover art and getImageUri returns a Uri;
                // otherwise the setter is never called.
                if (data != null) {
                    Uri dataUri = new SongUtilities().getImageUri(context, data);
                    if (dataUri != null) {
                        songModel.setSongImageUrl(
                                new SongUtilities()
                                        .getImageUri(context, data)
                                        .toString()
                        );
                    }
                }

                // Adding each song to SongList
                songModels.add(songModel);
            }
        }
        // return songs list array
        return songModels;
    }

    /**
     * Class to filter files which are having .mp3 extension
     * */
    class FileExtensionFilter implements FilenameFilter {
        /**
         * Compares the name's ending case-sensitively: song.mp3 and song.MP3 pass, song.Mp3 does
         * not; the directory argument is ignored.
         */
        public boolean accept(File dir, String name) {
            return (name.endsWith(".mp3") || name.endsWith(".MP3"));
        }
    }

    /**
     * Reads one file the same way getPlayListSong reads each scanned file.
     */
    public SongModel getSongByPath(Context context, String path) {
        File file = new File(path);
        SongModel songModel = new SongModel();

        // For a missing file the method still returns a new SongModel, just with no setter called,
        // so callers cannot test for null to detect it.
        if (file.exists()) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(file.getPath());
            String albumName = mmr
                    .extractMetadata((MediaMetadataRetriever.METADATA_KEY_ALBUM));
            String artistName = mmr
                    .extractMetadata((MediaMetadataRetriever.METADATA_KEY_ARTIST));
            String songName = mmr
                    .extractMetadata((MediaMetadataRetriever.METADATA_KEY_TITLE));
            byte[] data = mmr.getEmbeddedPicture();
            try {
                mmr.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            songModel.setId(0L);
            songModel.setSongName(songName);
            songModel.setSongAlbum(albumName);
            songModel.setSongArtist(artistName);
            songModel.setSongLocalPath(file.getPath());

            if (data != null) {
                Uri dataUri = new SongUtilities().getImageUri(context, data);
                if (dataUri != null) {
                    songModel.setSongImageUrl(
                            new SongUtilities()
                                    .getImageUri(context, data)
                                    .toString()
                    );
                }
            }
        }

        // Never null.
        return songModel;
    }

    /**
     * Builds five playlists, each holding a freshly read SongModel for every matching file; an
     * empty or missing folder gives an empty list with no playlists at all.
     */
    public ArrayList<PlaylistModel> getPlayListDummy(Context context) {
        File home = new File(MEDIA_PATH);
        ArrayList<PlaylistModel> playlistModels = new ArrayList<>();
        new PlaylistModel();

        if (home != null && home.listFiles(new FileExtensionFilter()) != null && home.listFiles(new FileExtensionFilter()).length > 0) {
            // Fixed count of five: ids 0 to 4 and names Playlist 0 to Playlist 4.
            for (int i = 0; i < 5; i++) {
                PlaylistModel playlistModel = new PlaylistModel();
                ArrayList<SongModel> playlistSongModels = new ArrayList<>();

                playlistModel.setId(i);
                playlistModel.setPlaylistName("Playlist " + i);

                // The folder is listed, and every file's tags are read again, for each playlist:
                // with 3 files the retriever runs 15 times, and no SongModel is shared between
                // playlists.
                for (File file : home.listFiles(new FileExtensionFilter())) {
                    SongModel songModel = new SongModel();

                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(file.getPath());
                    String albumName = mmr
                            .extractMetadata((MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    String artistName = mmr
                            .extractMetadata((MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    String songName = mmr
                            .extractMetadata((MediaMetadataRetriever.METADATA_KEY_TITLE));
                    byte[] data = mmr.getEmbeddedPicture();
                    try {
                        mmr.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    songModel.setId(0L);
                    songModel.setSongName(songName);
                    songModel.setSongAlbum(albumName);
                    songModel.setSongArtist(artistName);
                    songModel.setSongLocalPath(file.getPath());

                    if (data != null) {
                        Uri dataUri = new SongUtilities().getImageUri(context, data);
                        if (dataUri != null) {
                            songModel.setSongImageUrl(
                                    new SongUtilities()
                                            .getImageUri(context, data)
                                            .toString()
                            );
                        }
                    }

                    playlistSongModels.add(songModel);
                }

                // The playlist gets its song list only after every file in the folder has been
                // read.
                playlistModel.setPlaylistSongs(playlistSongModels);

                playlistModels.add(playlistModel);
            }
        }

        return playlistModels;
    }


}
