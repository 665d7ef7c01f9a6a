/*
 * Keeps one shared record of the songs queued for download and of the DownloadTask currently
 * running; the instance is built on the first call to instance() and reused after that.
 * DownloadTask removes its song from the list when it ends or is cancelled, and isDownloading
 * reports true while any song is still listed, independent of the active task.
 */
package com.ixlebex.entrytunes.utilities.download;

import com.ixlebex.entrytunes.model.SongModel;

import java.util.ArrayList;

public class DownloadHelper {


    private static DownloadHelper instance = null;

    private ArrayList<SongModel> downloadList;
    private DownloadTask activeDownload;

    public static DownloadHelper instance() {
        if (instance == null)
            instance = new DownloadHelper();
        return instance;
    }

    private DownloadHelper() {
        downloadList = new ArrayList<SongModel>();
    }

    private ArrayList<SongModel> getDownloadList() {
        if (downloadList == null)
            downloadList = new ArrayList<SongModel>();
        return downloadList;
    }

    public void removeSongFromList(SongModel song) {
        try {
            for (SongModel songItem : getDownloadList()) {
                try {
                    if (song.getApiId().equalsIgnoreCase(songItem.getApiId())) {
                        downloadList.remove(songItem);
                        // Leaving the for-each right after remove avoids the
                        // ConcurrentModificationException its next step would throw, so only the
                        // first API id match, compared ignoring case, is removed.
                        break;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDownloadList(ArrayList<SongModel> downloadList) {
        // Stores fresh copies that hold only the fields set below; a null list or element is
        // caught, which leaves the copies made so far.
        this.downloadList = new ArrayList<SongModel>();
        try {
            for (SongModel song : downloadList) {
                SongModel copy = new SongModel();
                copy.setId(song.getId());
                copy.setApiId(song.getApiId());
                copy.setDurationTrial(song.getDurationTrial());
                copy.setSongAlbum(song.getSongAlbum());
                copy.setSongArtist(song.getSongArtist());
                copy.setSongName(song.getSongName());
                copy.setSongCloudPath(song.getSongCloudPath());
                copy.setSongImageUrl(song.getSongImageUrl());
                copy.setStreamingLink(song.getStreamingLink());
                this.downloadList.add(copy);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isDownloading() {
        return getDownloadList().size() > 0;
    }

    public DownloadTask getActiveDownload() {
        return activeDownload;
    }

    public void setActiveDownload(DownloadTask activeDownload) {
        this.activeDownload = activeDownload;
    }
}
