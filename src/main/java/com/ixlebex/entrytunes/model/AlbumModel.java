/*
 * Holds one album with its songs and videos, passes it between components as a Parcelable, and
 * saves or loads it in SQLite through DataSource. An album row lives in the album table. Its songs
 * and videos are tied to it by link rows in album_detail_song and album_detail_video, keyed by
 * album_id. Each save method opens its own DataSource, writes the album row, deletes the album's
 * old link rows, writes new ones and closes the source. getAlbumModelById reverses this: it reads
 * the album row and loads each linked song through SongModel.
 */
package com.ixlebex.entrytunes.model;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.ixlebex.entrytunes.utilities.sqlite.DataHelper;
import com.ixlebex.entrytunes.utilities.sqlite.DataSource;

import java.sql.SQLException;
import java.util.ArrayList;

public class AlbumModel implements Parcelable {

    private long id;
    private String apiId;
    private String artistName;
    private String albumName;
    private String albumImageUrl;
    /**
     * Raw image bytes, stored in the image_bitmap blob column; the value may be null.
     */
    private byte[] albumImageBitmap;
    private ArrayList<SongModel> songModels;
    private ArrayList<VideoModel> videoModels;

    //region parcelable
    public static final Parcelable.Creator<AlbumModel> CREATOR = new Parcelable.Creator<AlbumModel>() {

        @Override
        public AlbumModel createFromParcel(Parcel in) {
            return new AlbumModel(in);
        }

        @Override
        public AlbumModel[] newArray(int size) {
            return new AlbumModel[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    private AlbumModel(Parcel in) {
        this.id = in.readLong();
        this.apiId = in.readString();
        this.albumName = in.readString();
        this.albumImageUrl = in.readString();
        // Because the length is written before the bytes, the array can be allocated at the right
        // size; a 3-byte image arrives as 3 followed by the bytes, which gives byte[3].
        this.albumImageBitmap = new byte[in.readInt()];
        in.readByteArray(this.albumImageBitmap);
        this.artistName = in.readString();
        this.songModels = in.readArrayList(SongModel.class.getClassLoader());
        this.videoModels = in.readArrayList(VideoModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.getId());
        parcel.writeString(this.getApiId());
        parcel.writeString(this.getAlbumName());
        parcel.writeString(this.getAlbumImageUrl());

        // A null image is written as length 0 with an empty array, so the unparcelled copy holds
        // an empty array rather than null.
        if(this.getAlbumImageBitmap() != null) {
            parcel.writeInt(this.getAlbumImageBitmap().length);
            parcel.writeByteArray(this.getAlbumImageBitmap());
        } else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
        }

        parcel.writeString(this.getArtistName());
        // The song and video lists are read back with readArrayList, using the SongModel and
        // VideoModel class loaders.
        parcel.writeList(this.getSongModels());
        parcel.writeList(this.getVideoModels());
    }
    //endregion

    //region getter and setter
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

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumImageUrl() {
        return albumImageUrl;
    }

    public void setAlbumImageUrl(String albumImageUrl) {
        this.albumImageUrl = albumImageUrl;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public byte[] getAlbumImageBitmap() {
        return albumImageBitmap;
    }

    public void setAlbumImageBitmap(byte[] albumImageBitmap) {
        this.albumImageBitmap = albumImageBitmap;
    }

    public ArrayList<SongModel> getSongModels() {
        return songModels;
    }

    public void setSongModels(ArrayList<SongModel> songModels) {
        this.songModels = songModels;
    }

    public ArrayList<VideoModel> getVideoModels() {
        return videoModels;
    }

    public void setVideoModels(ArrayList<VideoModel> videoModels) {
        this.videoModels = videoModels;
    }
    //endregion

    //region constructor
    public AlbumModel(){
    }
    //endregion

    //region sql lite method
    public void insertData(Activity activity, ArrayList<AlbumModel> albumModels) throws SQLException {
        // Saves each album with NEW_ID and writes link rows from the ids the songs and videos
        // already carry; unlike the single-album saves, it does not insert the songs or videos
        // themselves. songModels and videoModels must be non-null for every album, because their
        // size is read directly.
        DataSource dataSource = new DataSource(activity);

        dataSource.open();

        ContentValues contentValues;
        ContentValues contentValuesSongDetail;
        ContentValues contentValuesVideoDetail;
        SongModel songModel;
        VideoModel videoModel;

        //insert album models
        for(AlbumModel albumModel : albumModels) {
            contentValues = setContentValues(albumModel);
            // The new row id is written back onto the album, so the link rows below key on it.
            albumModel.id = dataSource.insertOrUpdateModel("album", "_id", contentValues, DataHelper.NEW_ID);

            //insert song model detail
            dataSource.deleteDataById("album_detail_song", "album_id", albumModel.id);

            // The album_id delete above runs before these inserts, so the links written here are
            // keyed on the album's new row id.
            for (int i = 0; i < albumModel.songModels.size(); i++) {
                songModel = albumModel.songModels.get(i);
                contentValuesSongDetail = setContentValuesSongDetail(songModel, albumModel.id);
                dataSource.insertOrUpdateModel("album_detail_song", "album_id", contentValuesSongDetail, DataHelper.NEW_ID);
            }

            //insert video model detail
            dataSource.deleteDataById("album_detail_video", "album_id", albumModel.id);

            for (int i = 0; i < albumModel.videoModels.size(); i++) {
                videoModel = albumModel.videoModels.get(i);
                contentValuesVideoDetail = setContentValuesVideoDetail(videoModel, albumModel.id);
                dataSource.insertOrUpdateModel("album_detail_video", "album_id", contentValuesVideoDetail, DataHelper.NEW_ID);
            }
        }
        dataSource.close();
    }

    /**
     * Saves the album row under its current id. For each song, it inserts the song through
     * SongModel.insertData, stores the returned id on the song and links the song to the album.
     * Returns the album row id from insertOrUpdateModel.
     */
    public long updateData(Activity activity, AlbumModel albumModel)
            throws SQLException {
        DataSource dataSource = new DataSource(activity);
        dataSource.open();
        ContentValues contentValues = setContentValues(albumModel);
        long id = dataSource.insertOrUpdateModel("album", BaseColumns._ID,
                contentValues, albumModel.getId());

        // Link rows are deleted using the returned id, which is also the id the new link rows are
        // keyed on.
        dataSource.deleteDataById("album_detail_song", "album_id", id);
        if (albumModel != null && albumModel.songModels != null) {
            for (SongModel songModel : albumModel.songModels) {
                // The song's id must be set before the link row is built, because
                // setContentValuesSongDetail reads songModel.getId().
                long songId = new SongModel().insertData(activity, songModel);
                songModel.setId(songId);
                ContentValues contentValuesSongDetail = setContentValuesSongDetail(songModel, id);
                dataSource.insertOrUpdateModel("album_detail_song", "album_id",
                        contentValuesSongDetail, DataHelper.NEW_ID);
            }
        }

        if(albumModel != null && albumModel.videoModels != null) {
            dataSource.deleteDataById("album_detail_video", "album_id", id);
            for (VideoModel videoModel : albumModel.videoModels){
            }
        }
        dataSource.close();
        return id;
    }

    /**
     * Same steps as updateData, but passes NEW_ID instead of the album's id to insertOrUpdateModel.
     */
    public long insertData(Activity activity, AlbumModel albumModel)
            throws SQLException {
        // BannerModel.insertData calls this for each album of a banner, so every banner save also
        // saves that banner's albums and their songs.
        DataSource dataSource = new DataSource(activity);
        dataSource.open();
        ContentValues contentValues = setContentValues(albumModel);
        long id = dataSource.insertOrUpdateModel("album", BaseColumns._ID,
                contentValues, DataHelper.NEW_ID);

        dataSource.deleteDataById("album_detail_song", "album_id", id);
        if (albumModel != null && albumModel.songModels != null) {
            for (SongModel songModel : albumModel.songModels) {
                long songId = new SongModel().insertData(activity, songModel);
                songModel.setId(songId);
                ContentValues contentValuesSongDetail = setContentValuesSongDetail(songModel, id);
                dataSource.insertOrUpdateModel("album_detail_song", "album_id",
                        contentValuesSongDetail, DataHelper.NEW_ID);
            }
        }

        if(albumModel != null && albumModel.videoModels != null) {
            dataSource.deleteDataById("album_detail_video", "album_id", id);
            for (VideoModel videoModel : albumModel.videoModels){
            }
        }
        dataSource.close();
        return id;
    }

    /**
     * Maps the fields to column names; id is left out, so the row id is decided by the id argument
     * passed to insertOrUpdateModel.
     */
    private ContentValues setContentValues(AlbumModel albumModel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("api_id", albumModel.apiId);
        contentValues.put("name", albumModel.albumName);
        contentValues.put("image_url", albumModel.albumImageUrl);
        contentValues.put("image_bitmap", albumModel.albumImageBitmap);
        contentValues.put("artist_name", albumModel.artistName);
        return contentValues;
    }

    /**
     * Builds one link row that pairs an album id with a song id; the song must already have its
     * row id.
     */
    private ContentValues setContentValuesSongDetail(SongModel songModel, long albumId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("album_id", albumId);
        contentValues.put("song_id", songModel.getId());
        return contentValues;
    }

    private ContentValues setContentValuesVideoDetail(VideoModel videoModel, long albumId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("album_id", albumId);
        contentValues.put("video_id", videoModel.getId());
        return contentValues;
    }

    /// <summary>
    /// Get album from SQLite by id
    /// </summary>
    public AlbumModel getAlbumModelById(Activity activity, long id) throws SQLException {
        // Starts as a blank model, so when no album row matches, the caller gets a model with null
        // fields and empty song and video lists.
        AlbumModel albumModel = new AlbumModel();

        ArrayList<SongModel> songModels = new ArrayList<>();
        ArrayList<VideoModel> videoModels = new ArrayList<>();

        DataSource dataSource = new DataSource(activity);
        dataSource.open();
        Cursor cursor;

        cursor = dataSource.getModelById("album", "_id", id);
        Cursor cursor_detail_song;

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // If several rows matched, each one overwrites albumModel while the songs keep
            // accumulating in the single list.
            albumModel = cursorToAlbumModel(cursor);

            cursor_detail_song = dataSource.getModelById("album_detail_song",
                    "album_id", albumModel.getId());

            cursor_detail_song.moveToFirst();

            while (!cursor_detail_song.isAfterLast()) {
                long song_id = cursor_detail_song.getLong(cursor_detail_song.getColumnIndex("song_id"));
                // Each linked song is loaded by its own SongModel lookup, which is one query per
                // song id.
                SongModel songModel = new SongModel().getSongModelById(activity, song_id);
                songModels.add(songModel);

                cursor_detail_song.moveToNext();
            }
            cursor_detail_song.close();
            cursor.moveToNext();
        }

        albumModel.setSongModels(songModels);
        albumModel.setVideoModels(videoModels);

        cursor.close();
        dataSource.close();
        return albumModel;
    }

    /**
     * Reads columns by name, so the column order in the table does not matter.
     */
    private AlbumModel cursorToAlbumModel(Cursor cursor) {
        AlbumModel albumModel = new AlbumModel();
        albumModel.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        albumModel.setApiId(cursor.getString(cursor.getColumnIndex("api_id")));
        albumModel.setArtistName(cursor.getString(cursor.getColumnIndex("artist_name")));
        albumModel.setAlbumName(cursor.getString(cursor.getColumnIndex("name")));
        albumModel.setAlbumImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        albumModel.setAlbumImageBitmap(cursor.getBlob(cursor.getColumnIndex("image_bitmap")));
        return albumModel;
    }
    //endregion
}
