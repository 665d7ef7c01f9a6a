/*
 * Holds one video's local row id, server id, title, subtitle, thumbnail, link, artist and album as
 * plain getter and setter properties. writeToParcel and the private Parcel constructor used by
 * CREATOR move these eight fields in one fixed order. save and getAllVideo each open a DataSource,
 * make a single call on it and close it in finally, so no connection stays open after either
 * method returns.
 */
package com.ixlebex.entrytunes.model;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlebex.entrytunes.utilities.sqlite.DataSource;

import java.util.ArrayList;

/**
 * A video row, Parcelable so an album holding videos survives a Bundle. The SQL lives in
 * DataSource; videoId is the server id the rows are matched on.
 */
public class VideoModel implements Parcelable {
    /**
     * Local row id; it stays 0 on objects built from a server response, as in
     * DetailArtistFragment.getAlbum.
     */
    private long id;
    private String videoId;
    private String title;
    private String subtitle;
    private String thumbnail;
    private String link;
    private String artist;
    private String album;

    public VideoModel(){
    }

    /**
     * Reads must follow the exact order of writeToParcel.
     */
    private VideoModel(Parcel in){
        this.id         = in.readLong();
        this.videoId    = in.readString();
        this.title      = in.readString();
        this.subtitle   = in.readString();
        this.thumbnail  = in.readString();
        this.link       = in.readString();
        this.artist     = in.readString();
        this.album      = in.readString();
    }

    @Override
    public int describeContents() {
        // The object writes no file descriptors, so it reports no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the parcel format the Parcel constructor reads back. A new field has to be
        // added at the same position in both places.
        parcel.writeLong(this.getId());
        parcel.writeString(this.getVideoId());
        parcel.writeString(this.getTitle());
        parcel.writeString(this.getSubtitle());
        parcel.writeString(this.getThumbnail());
        parcel.writeString(this.getLink());
        parcel.writeString(this.getArtist());
        parcel.writeString(this.getAlbum());
    }

    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            // Parcel uses this to build typed arrays; the elements start as null.
            return new VideoModel[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Inserts this video, or updates the row with the same server id. Errors are printed and
     * swallowed.
     */
    public void save(Activity activity){
        // db starts as null so that finally closes only a DataSource that was actually created. A
        // failure inside open still reaches close.
        DataSource db = null;
        try {
            db = new DataSource(activity);
            db.open();
            db.saveVideo(this);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.close();
        }
    }

    /**
     * All stored videos. On any failure the list is empty, never null.
     */
    public static ArrayList<VideoModel> getAllVideo(Activity activity){
        // The list is created before the try, so an exception in the constructor, in open or in
        // the query returns this empty list.
        ArrayList<VideoModel> videoModels = new ArrayList<>();
        DataSource db = null;
        try {
            db = new DataSource(activity);
            db.open();
            videoModels = db.getAllVideo();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.close();
        }
        return videoModels;
    }
}
