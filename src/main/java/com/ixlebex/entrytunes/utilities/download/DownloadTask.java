/*
 * Downloads one song's cloud file in the background into the app's internal media directory,
 * mirroring progress on MainActivity's download bar and in a notification. When it finishes it
 * either marks the song downloaded and saves that, or deletes the partial file and shows the
 * failure message. Either way it drops the song from DownloadHelper's list, posts
 * EventDownloadFinished and clears the active download, and a cancel goes to onCancelled for the
 * same cleanup. The context must be a MainActivity, since the callbacks cast it, and the execute
 * parameters are not read.
 */
package com.ixlebex.entrytunes.utilities.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.ixlebex.entrytunes.MainActivity;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.utilities.BusProvider;
import com.ixlebex.entrytunes.utilities.download.event.EventDownloadFinished;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;
import com.ixlebex.entrytunes.utilities.song.SongsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<Integer, Integer, Void> {

    /**
     * Set only after the whole stream was copied and the task was not cancelled; onPostExecute
     * branches on it.
     */
    private boolean downloadSuccess;

    private static final String PREFERENCE_FILE = "preference";
    private static final String ISDOWNLOADED = "isdownloaded";

    /**
     * Shown by onPostExecute whenever downloadSuccess is false, including when the song was
     * already downloaded, a case that replaces this text.
     */
    private String message = "Download failed.\nYou can retry download on cloud collection";
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    private DownloadNotificationHelper mNotificationHelper;

    SongModel songModel;
    Context context;
    String filePath;

    public DownloadTask(Context context, SongModel songModel) {
        this.context = context;
        this.mNotificationHelper = new DownloadNotificationHelper(context);
        this.songModel = songModel;
    }

    /**
     * Returns the first free name in the directory: file_name plus extension, then the bare number
     * plus extension. For example, with "1" and ".mp3" and with 1.mp3 and 2.mp3 present, it checks
     * 1.mp3, then 2.mp3, then returns 3.mp3.
     */
    public static String checkDuplicate(String file_name, String path_to_file, String extension) {
        int postfix_number = 1;
        boolean keepSearching = true;
        while (keepSearching) {
            File fileCheck = new File(path_to_file, postfix_number == 1 ? (file_name + extension) : (String.valueOf(postfix_number) +extension));
            if (fileCheck.exists() && keepSearching) {
                postfix_number++;
            } else {
                keepSearching = false;
            }
        }
        return postfix_number == 1 ? (file_name + extension) : (String.valueOf(postfix_number) +extension);
    }

    @Override
    protected void onPreExecute() {
        ((MainActivity)context).showDownloadBar(songModel);
        mNotificationHelper.createNotification();
        // Gives the cleanup in onPostExecute and onCancelled a non-null path even when no file was
        // opened, since new File(null) would throw.
        filePath = "";
    }

    @Override
    protected Void doInBackground(Integer... params) {
        int count;
        // With no song or no cloud path nothing is fetched and downloadSuccess stays false, so the
        // default failure message is shown.
        if (songModel != null && songModel.getSongCloudPath() != null) {
            if (!songModel.isDownload()) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(songModel.getSongCloudPath());
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // The first connection serves only for the length, which is -1 when the server
                    // sends none; the data itself is read from a second stream opened by
                    // openStream.
                    int lengthOfFile = connection.getContentLength();
                    Log.d("ANDRO_ASYNC", "Length of file: " + lengthOfFile);

                    input = new BufferedInputStream(url.openStream());
                    if (!new File(SongsManager.getInternalMediaDirectory(context)).exists())
                        new File(SongsManager.getInternalMediaDirectory(context)).mkdirs();
                    // Output stream
                    filePath = SongsManager.getInternalMediaDirectory(context) + checkDuplicate("1", SongsManager.getInternalMediaDirectory(context), ".mp3");
                    // The name comes from checkDuplicate, so an existing download is never
                    // overwritten; the directory string and the name are joined directly.
                    output = new FileOutputStream(filePath);

                    byte buffer[] = new byte[1024];

                    long total = 0;

                    // A cancel stops the transfer at the next chunk; onCancelled then deletes the file.
                    while (!isCancelled() && (count = input.read(buffer)) != -1) {
                        total += count;
                        // Publishing the progress, known only when the server sent a length.
                        if (lengthOfFile > 0) {
                            // total is a long, so total * 100 cannot overflow; for example, 512000
                            // of 2048000 bytes gives 25.
                            this.publishProgress((int) (total * 100 / lengthOfFile));
                            Log.d("%Percentage%", "" + (int) (total * 100 / lengthOfFile));
                        }
                        output.write(buffer, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                    // A cancelled transfer is neither a success nor a completed download.
                    if (isCancelled())
                        return null;
                    downloadSuccess = true;

                    // The flag records that at least one download has completed.
                    settings = context.getSharedPreferences(
                            PREFERENCE_FILE, Context.MODE_PRIVATE);
                    editor = settings.edit();
                    editor.putBoolean(ISDOWNLOADED, true);
                    // commit writes synchronously, and here it runs on the background thread.
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // An exception skips the closes above, so the streams are closed here as well.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Already downloaded: no transfer happens, and this text becomes the toast shown
                // in onPostExecute.
                message = "Song has been downloaded";
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread with each published percentage, updating both the download bar and the
     * notification.
     */
    @Override
    protected void onProgressUpdate(final Integer... values) {
        ((MainActivity)context).setProgressDownload(values[0]);
        mNotificationHelper.progressUpdate(values[0]);
    }

    /**
     * Runs on the UI thread once doInBackground returns without a cancel.
     */
    @Override
    protected void onPostExecute(Void v) {
        if (downloadSuccess) {
            try {
                songModel.setIsDownload("true");
                songModel.setSongLocalPath(filePath);
                // A song that finishes while a non-empty COLLECTION queue is loaded is appended to
                // that live list, so it can be played without reloading.
                if (PlayerManager.getInstance().getSource() == PlayerManager.Source.COLLECTION && PlayerManager.getInstance().getSongList().size() > 0) {
                    PlayerManager.getInstance().getSongList().add(songModel);
                }
                new SongModel().updateStatusDownload(context, songModel);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // delete file if download failed
            try {
                File downloadedFile = new File(filePath);
                if (downloadedFile.exists())
                    downloadedFile.delete();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                ((MainActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // Removed before the isDownloading check below, so this song no longer counts as
            // pending.
            DownloadHelper.instance().removeSongFromList(songModel);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        ((MainActivity)context).hideDownloadBar();
        ((MainActivity)context).setProgressDownload(0);
        mNotificationHelper.completed();

        notifyDownloadFinished();

        DownloadHelper.instance().setActiveDownload(null);
        // The final toast fires only when no song remains in DownloadHelper's list.
        if (!DownloadHelper.instance().isDownloading()) {
            try {
                ((Activity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "All download finished", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancelled doInBackground returns, so
     * the output file is already closed when it is deleted here.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        DownloadHelper.instance().setActiveDownload(null);
        // delete file if download failed
        try {
            File downloadedFile = new File(filePath);
            if (downloadedFile.exists())
                downloadedFile.delete();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            DownloadHelper.instance().removeSongFromList(songModel);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        ((MainActivity)context).hideDownloadBar();
        ((MainActivity)context).setProgressDownload(0);
        mNotificationHelper.completed();
        notifyDownloadFinished();
        try {
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Download cancelled", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void notifyDownloadFinished()
    {
        BusProvider.getInstance().post(new EventDownloadFinished());
    }
}
