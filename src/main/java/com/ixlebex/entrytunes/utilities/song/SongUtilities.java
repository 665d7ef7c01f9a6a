package com.ixlebex.entrytunes.utilities.song;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ixlebex.entrytunes.utilities.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Song file, artwork and time helpers. Only the app's own Song/ and Temp/ folders under its files
 * dir are ever changed here; the user's music is only read.
 */
public class SongUtilities {

    public void clearTemporaryFolder(Context context) {
        clearFolder(new File(SongsManager.getInternalTemporaryPath(context)));
    }

    /**
     * Deletes the downloaded songs, which DownloadTask stores in <filesDir>/Song/.
     */
    public void clearSongFolder(Context context) {
        clearFolder(new File(SongsManager.getInternalMediaDirectory(context)));
    }

    private void clearFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Writes the playable copy of a downloaded song to the temporary file that PlayerManager plays.
     * DownloadTask stores the server's bytes unchanged, so the copy is the bytes as stored. False
     * when the song can not be read or copied.
     */
    public boolean decryptFile(Context context, String sourcePath) {
        File target = new File(SongsManager.getInternalMusicTemporaryFile(context));
        target.getParentFile().mkdirs();
        try {
            InputStream in = new FileInputStream(sourcePath);
            OutputStream out = new FileOutputStream(target);
            try {
                Helper.copyFile(in, out);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The MediaStore album art of a local song's album, or null when there is none.
     */
    public Bitmap getArtworkQuick(Context context, long albumId) {
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        try {
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
            try {
                return BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
            } finally {
                fd.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A file uri for picture bytes embedded in a song, written to the cache dir under a name taken
     * from the bytes, so the same picture gives the same uri. Null when it can not be written.
     */
    public Uri getImageUri(Context context, byte[] imageData) {
        File file = new File(context.getCacheDir(), "art_" + Arrays.hashCode(imageData));
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(imageData);
            } finally {
                out.close();
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Played share in percent; 0 while the total is not known.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        return totalDuration == 0 ? 0 : (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * Seek bar progress (a percentage) to a position in milliseconds.
     */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((progress / 100.0) * totalDuration);
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour up.
     */
    public String milliSecondsToTimer(long milliseconds) {
        long seconds = milliseconds / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
