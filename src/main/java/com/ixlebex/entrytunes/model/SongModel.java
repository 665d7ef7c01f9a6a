/*
 * Represents one song's metadata, the location of its file and its cover image bytes. It moves the
 * song between Android components as a Parcelable and between memory and the local SQLite "song"
 * table. setContentValues turns a model into column values for the inserts and updates.
 * cursorToSongModel turns a row back into a model for the lookups by _id or api_id. Every database
 * method opens its own DataSource and closes it before returning, except when an exception
 * interrupts it. Download state is held in two ways: the stored is_download text, and the
 * isDownload() check that the local file exists.
 */
package com.ixlebex.entrytunes.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlebex.entrytunes.utilities.sqlite.DataHelper;
import com.ixlebex.entrytunes.utilities.sqlite.DataSource;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

public class SongModel implements Parcelable {
    private long id;
    private String apiId;
    private String songName;
    private String songArtist;
    private String songAlbum;
    private String songImageUrl;
    private String songLocalPath;
    private String songCloudPath;
    private String durationTrial;
    private String streamingLink;
    /**
     * Stored as text; PlaylistModel only keeps songs whose value here equals "true" in any letter
     * case.
     */
    private String isDownload;
    /**
     * Raw image bytes, stored in the image_bitmap column and sent through the parcel with an
     * explicit length in front.
     */
    private byte[] songImageBitmap;
    /**
     * Only in memory: the parcel and the database mapping both leave it out.
     */
    private boolean isPlayed;
    /**
     * The default -1 applies until a value is set or read from the local_album_id column; the
     * value is not sent through the parcel, so it is -1 again after unparcelling.
     */
    private long localAlbumId = -1;

    public SongModel(){
    }

    /**
     * Must read the fields in the same order writeToParcel writes them, with the image length read
     * before the image bytes.
     */
    private SongModel(Parcel in){
        this.id					= in.readLong();
        this.apiId				= in.readString();
        this.songName			= in.readString();
        this.songArtist			= in.readString();
        this.songAlbum			= in.readString();

        this.songImageUrl		= in.readString();
        int fileLen				= in.readInt();
        // The array is allocated with the length written first, because readByteArray fills an
        // existing array of that size. A song sent with a null image therefore comes back with an
        // empty array rather than null.
        this.songImageBitmap	= new byte[fileLen];
        in.readByteArray(this.songImageBitmap);

        this.songLocalPath		= in.readString();
        this.songCloudPath		= in.readString();
        this.durationTrial		= in.readString();
        this.streamingLink		= in.readString();
        this.isDownload			= in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.getId());
        parcel.writeString(this.getApiId());
        parcel.writeString(this.getSongName());
        parcel.writeString(this.getSongArtist());
        parcel.writeString(this.getSongAlbum());

        parcel.writeString(this.getSongImageUrl());
        // Writing 0 and an empty array in the null case keeps the layout the same, so the reader
        // always finds a length followed by an array.
        if(this.getSongImageBitmap() != null){
            parcel.writeInt(this.getSongImageBitmap().length);
            parcel.writeByteArray(this.getSongImageBitmap());
        }
        else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
        }

        parcel.writeString(this.getSongLocalPath());
        parcel.writeString(this.getSongCloudPath());
        parcel.writeString(this.getDurationTrial());
        parcel.writeString(this.getStreamingLink());
        parcel.writeString(this.getIsDownload());
    }

    public static final Creator<SongModel> CREATOR = new Creator<SongModel>() {
        @Override
        public SongModel createFromParcel(Parcel in) {
            return new SongModel(in);
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSongArtist() {
        return songArtist;
    }

    public void setSongArtist(String songArtist) {
        this.songArtist = songArtist;
    }

    public String getSongAlbum() {
        return songAlbum;
    }

    public void setSongAlbum(String songAlbum) {
        this.songAlbum = songAlbum;
    }

    public String getSongImageUrl() {
        return songImageUrl;
    }

    public void setSongImageUrl(String songImageUrl) {
        this.songImageUrl = songImageUrl;
    }

    public byte[] getSongImageBitmap() {
        return songImageBitmap;
    }

    public void setSongImageBitmap(byte[] songImageBitmap) {
        this.songImageBitmap = songImageBitmap;
    }

    public String getSongLocalPath() {
        return songLocalPath;
    }

    public void setSongLocalPath(String songLocalPath) {
        this.songLocalPath = songLocalPath;
    }

    public String getSongCloudPath() {
        return songCloudPath;
    }

    public void setSongCloudPath(String songCloudPath) {
        this.songCloudPath = songCloudPath;
    }

    public String getDurationTrial() {
        return durationTrial;
    }

    public void setDurationTrial(String durationTrial) {
        this.durationTrial = durationTrial;
    }

    public String getStreamingLink() {
        return streamingLink;
    }

    public void setStreamingLink(String streamingLink) {
        this.streamingLink = streamingLink;
    }

    public String getIsDownload() {
        return isDownload;
    }

    public void setIsDownload(String isDownload) {
        this.isDownload = isDownload;
    }

    /**
     * Reports whether the local path names a file that currently exists, independent of the stored
     * is_download text. A null or empty path, or any exception from the check, gives false.
     */
    public boolean isDownload(){
        boolean isValid = false;
        try {
            if(this.songLocalPath != null && this.songLocalPath.length() > 0){
                File file = new File(this.songLocalPath);
                if(file.exists()){
                    isValid = true;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isValid;
    }

    public boolean isPlayed() {
        return isPlayed;
    }

    public void setIsPlayed(boolean isPlayed) {
        this.isPlayed = isPlayed;
    }

    public long getLocalAlbumId() {
        return localAlbumId;
    }

    public void setLocalAlbumId(long localAlbumId) {
        this.localAlbumId = localAlbumId;
    }

    /**
     * Inserts each song as a new row; the new row ids are not returned or written back, so the
     * models keep their old id values.
     */
    public void insertData(Activity activity, ArrayList<SongModel> models) throws SQLException{
        DataSource db = new DataSource(activity);
        db.open();

        for(SongModel model : models){
            ContentValues values = this.setContentValues(model);
            db.insertOrUpdateModel("song", "_id", values, DataHelper.NEW_ID);
        }

        db.close();
    }

    /**
     * Inserts one song as a new row and returns the id given by insertOrUpdateModel; the model's
     * own id field is left unchanged.
     */
    public long insertData(Activity activity, SongModel model) throws SQLException{
        DataSource db = new DataSource(activity);
        db.open();

        ContentValues values = this.setContentValues(model);
        long insertId = db.insertOrUpdateModel("song", "_id", values, DataHelper.NEW_ID);

        db.close();
        return insertId;
    }

    /**
     * Writes every mapped column to the row keyed by model.id, not only the download status.
     */
    public void updateStatusDownload(Activity activity, SongModel model) throws SQLException{
        DataSource db = new DataSource(activity);
        db.open();

        ContentValues values = this.setContentValues(model);
        db.insertOrUpdateModel("song", "_id", values, model.id);

        db.close();
    }

    /**
     * Updates the row or rows found by the model's API id instead of its _id, and catches any
     * exception. The result is the int returned by updateSongBySongApiId, or 0 if it fails before
     * returning.
     */
    public int updateStatusDownload(Context context, SongModel model){
        int updateRow = 0;
        try
        {
            DataSource db = new DataSource(context);
            db.open();

            ContentValues values = this.setContentValues(model);
            updateRow = db.updateSongBySongApiId(values, model.getApiId());

            db.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return updateRow;
    }

    /**
     * Leaves out _id and isPlayed; the row key comes from the id passed to insertOrUpdateModel,
     * and isPlayed is never stored.
     */
    private ContentValues setContentValues(SongModel model){
        ContentValues values = new ContentValues();
        values.put("api_id", model.apiId);
        values.put("name", model.songName);
        values.put("artist", model.songArtist);
        values.put("album", model.songAlbum);

        values.put("image_url", model.songImageUrl);
        values.put("image_bitmap", model.songImageBitmap);

        values.put("local_path", model.songLocalPath);
        values.put("cloud_path", model.songCloudPath);
        values.put("duration_trial", model.durationTrial);
        values.put("streaming_link", model.streamingLink);
        values.put("is_download", model.isDownload);
        values.put("local_album_id", model.getLocalAlbumId());
        return values;
    }

    /**
     * If several rows match, the last one wins. With no match, the result is a blank SongModel
     * with id 0 and null fields, not null.
     */
    public SongModel getSongModelById(Activity activity, long id) throws SQLException{
        SongModel model = new SongModel();
        DataSource db = new DataSource(activity);
        db.open();

        Cursor cursor = db.getModelById("song", "_id", id);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            model = this.cursorToSongModel(cursor);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return model;
    }

    /**
     * Returns null for a null activity or API id, when no row matches, or after any exception;
     * otherwise returns the last matching row.
     */
    public SongModel getSongModelByApiId(Activity activity, String apiId){
        SongModel model = null;
        try {
            if(activity == null || apiId == null)
                return null;
            DataSource db = new DataSource(activity);
            db.open();

            Cursor cursor = db.getModelByField("song", "api_id", apiId);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                model = this.cursorToSongModel(cursor);
                cursor.moveToNext();
            }

            cursor.close();
            db.close();
            return model;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only the columns named here are read, so a new song column must be added both here and in
     * setContentValues.
     */
    private SongModel cursorToSongModel(Cursor cursor){
        SongModel model = new SongModel();
        model.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        model.setApiId(cursor.getString(cursor.getColumnIndex("api_id")));
        model.setSongName(cursor.getString(cursor.getColumnIndex("name")));
        model.setSongArtist(cursor.getString(cursor.getColumnIndex("artist")));
        model.setSongAlbum(cursor.getString(cursor.getColumnIndex("album")));

        model.setSongCloudPath(cursor.getString(cursor.getColumnIndex("cloud_path")));
        model.setSongLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
        model.setSongImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        model.setSongImageBitmap(cursor.getBlob(cursor.getColumnIndex("image_bitmap")));
        model.setDurationTrial(cursor.getString(cursor.getColumnIndex("duration_trial")));
        model.setStreamingLink(cursor.getString(cursor.getColumnIndex("streaming_link")));
        model.setIsDownload(cursor.getString(cursor.getColumnIndex("is_download")));
        model.setLocalAlbumId(cursor.getLong(cursor.getColumnIndex("local_album_id")));
        return model;
    }
}
