/*
 * Stores a user's playlist and the songs in it, both in memory and in the local SQLite tables
 * "playlist" and "playlist_detail". The tables are reached through DataSource, and a playlist can
 * also be passed between Android components as a Parcelable. Each database method opens its own
 * DataSource, does its work and closes it. The methods read from and write to the PlaylistModel
 * passed in, not to the instance they are called on. Song rows are linked to a playlist by
 * "playlist_detail" rows that pair playlist_id with song_id, and song details are loaded through
 * SongModel.
 */
package com.ixlebex.entrytunes.model;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.ixlebex.entrytunes.utilities.sqlite.DataHelper;
import com.ixlebex.entrytunes.utilities.sqlite.DataSource;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The model is Parcelable, so writeToParcel and the Parcel constructor must read and write the
 * fields in the same order: id, userid, userApiId, playlistApiId, playlistName, totalSong, songs.
 */
public class PlaylistModel implements Parcelable {
    private long id;
    private long userid;
    private String userApiId;
    private String playlistApiId;
    private String playlistName;
    /**
     * This field is set by setTotalSong and by the Parcel constructor, but getTotalSong never
     * returns it.
     */
    private int totalSong;
    private ArrayList<SongModel> playlistSongs;

    public PlaylistModel(){
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them; changing one side
     * without the other shifts every later value.
     */
    private PlaylistModel(Parcel in){
        this.id				 = in.readLong();
        this.userid			 = in.readLong();
        this.userApiId		 = in.readString();
        this.playlistApiId	 = in.readString();
        this.playlistName	 = in.readString();
        this.totalSong		 = in.readInt();
        // SongModel's class loader is needed so the list elements can be rebuilt as SongModel
        // instances.
        this.playlistSongs   = in.readArrayList(SongModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.getId());
        parcel.writeLong(this.getUserid());
        parcel.writeString(this.getUserApiId());
        parcel.writeString(this.getPlaylistApiId());
        parcel.writeString(this.getPlaylistName());
        // Writes the current list size rather than the totalSong field, so a playlist holding 3
        // songs comes out of the parcel with totalSong 3.
        parcel.writeInt(this.getTotalSong());
        parcel.writeList(this.getPlaylistSongs());
    }

    public static final Creator<PlaylistModel> CREATOR = new Creator<PlaylistModel>() {
        @Override
        public PlaylistModel createFromParcel(Parcel in) {
            return new PlaylistModel(in);
        }

        @Override
        public PlaylistModel[] newArray(int size) {
            return new PlaylistModel[size];
        }
    };


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserid() {
        return userid;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public String getPlaylistApiId() {
        return playlistApiId;
    }

    public void setPlaylistApiId(String playlistApiId) {
        this.playlistApiId = playlistApiId;
    }

    public String getUserApiId() {
        return userApiId;
    }

    public void setUserApiId(String userApiId) {
        this.userApiId = userApiId;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    /**
     * Derived from the song list, so a playlist read from the database has 0 here until
     * setPlaylistSongs is called.
     */
    public int getTotalSong() {
        return this.playlistSongs == null? 0 : this.playlistSongs.size();
    }

    public void setTotalSong(int totalSong) {
        this.totalSong = totalSong;
    }

    public ArrayList<SongModel> getPlaylistSongs() {
        return playlistSongs;
    }

    public void setPlaylistSongs(ArrayList<SongModel> playlistSongs) {
        this.playlistSongs = playlistSongs;
    }

    /**
     * Adds a new playlist row using DataHelper.NEW_ID, then stores the returned row id in
     * model.id. The later detail rows depend on that id being set first.
     */
    public void insertData(Activity activity, PlaylistModel model) throws SQLException{
        DataSource db = new DataSource(activity);
        db.open();

        ContentValues values = this.setContentValues(model);
        long insertId = db.insertOrUpdateModel("playlist", "_id", values, DataHelper.NEW_ID);
        model.id = insertId;
        // With a non-null list, all detail rows for the new id are first deleted and then one row
        // is added per song, so a duplicate song in the list gets two rows. A null list leaves
        // "playlist_detail" untouched.
        if(model.playlistSongs != null){
            db.deleteDataById("playlist_detail", "playlist_id", model.id);
            for(SongModel song : model.playlistSongs ){
                ContentValues detailValues = this.setContentValuesDetail(song, model.id);
                db.insertOrUpdateModel("playlist_detail", "_id", detailValues, DataHelper.NEW_ID);
            }
        }
        db.close();
    }

    /**
     * Writes only the playlist row under model.id; the song links in "playlist_detail" are not
     * changed here.
     */
    public void updateModel(Activity activity, PlaylistModel model) throws SQLException{
        DataSource db = new DataSource(activity);
        db.open();

        ContentValues values = this.setContentValues(model);
        db.insertOrUpdateModel("playlist", "_id", values, model.id);

        db.close();
    }

    /**
     * Holds no _id or total_song, so the row key comes from the id argument of
     * insertOrUpdateModel.
     */
    private ContentValues setContentValues(PlaylistModel model){
        ContentValues values = new ContentValues();
        values.put("user_id", model.userid);
        values.put("user_api_id", model.userApiId);
        values.put("api_id", model.playlistApiId);
        values.put("name", model.playlistName);
        return values;
    }

    private ContentValues setContentValuesDetail(SongModel song, long playlistId){
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("song_id", song.getId());
        return values;
    }

    /**
     * Returns true when getPlaylistByApiOrName yields at least one row; how the name, API id and
     * id are matched is left to DataSource.
     */
    public boolean isPlaylistExist(Activity activity, String playlistName, String playlistApiId, long id) throws SQLException{
        boolean exist = false;
        DataSource db = new DataSource(activity);
        db.open();

        Cursor cursor = db.getPlaylistByApiOrName(playlistName, playlistApiId, id);
        cursor.moveToFirst();
        if(cursor.getCount() > 0)
            exist = true;
        cursor.close();
        db.close();
        return exist;
    }

    /**
     * Builds each of the user's playlists and then loads its songs through the detail rows. Each
     * song needs its own SongModel lookup, which opens another DataSource while this one is still
     * open.
     */
    public ArrayList<PlaylistModel> getPlaylistModels(Activity activity, long userid) throws SQLException{
        ArrayList<PlaylistModel> models = new ArrayList<>();
        DataSource db = new DataSource(activity);
        db.open();
        Cursor cursor = db.getModelById("playlist", "user_id", userid);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            PlaylistModel model = cursorToPlaylistModel(cursor);
            ArrayList<SongModel> songModels = new ArrayList<>();
            Cursor cursorDetail = db.getModelById("playlist_detail", "playlist_id", model.getId());
            cursorDetail.moveToFirst();
            while(!cursorDetail.isAfterLast()){
                long songId = cursorDetail.getLong(cursorDetail.getColumnIndex("song_id"));
                SongModel song = new SongModel().getSongModelById(activity, songId);
                // Keeps only songs whose is_download text equals "true" in any letter case, so
                // getTotalSong counts only those songs.
                if(song.getIsDownload().equalsIgnoreCase("true")) {
                    songModels.add(song);
                }
                cursorDetail.moveToNext();
            }
            cursorDetail.close();
            model.setPlaylistSongs(songModels);
            models.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return models;
    }

    private PlaylistModel cursorToPlaylistModel(Cursor cursor){
        PlaylistModel model = new PlaylistModel();
        model.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        model.setUserid(cursor.getLong(cursor.getColumnIndex("user_id")));
        model.setUserApiId(cursor.getString(cursor.getColumnIndex("user_api_id")));
        model.setPlaylistApiId(cursor.getString(cursor.getColumnIndex("api_id")));
        model.setPlaylistName(cursor.getString(cursor.getColumnIndex("name")));
        // Reads the total_song column into the field, although getTotalSong still reports the size
        // of the song list.
        model.setTotalSong(cursor.getInt(cursor.getColumnIndex("total_song")));
        return model;
    }

    /**
     * Returns true and adds a detail row only if no song in the model's in-memory list has the
     * same id; the in-memory list itself is not updated.
     */
    public boolean insertSongToPlaylist(Activity activity, PlaylistModel model, SongModel song) throws SQLException{
        boolean isCanInsert = true;
        try{
            // If the list is null, the loop throws, the catch only logs it, and isCanInsert stays
            // true, so the song is inserted.
            for(SongModel sm : model.getPlaylistSongs()){
                if(sm.getId() == song.getId()){
                    isCanInsert = false;
                    break;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        if(isCanInsert){
            DataSource db = new DataSource(activity);
            db.open();
            ContentValues detailValues = this.setContentValuesDetail(song, model.id);
            db.insertOrUpdateModel("playlist_detail", "_id", detailValues, DataHelper.NEW_ID);
            db.close();
        }
        return isCanInsert;
    }

    public void deleteSongFromPlaylist(Activity activity, PlaylistModel model, long songId) throws SQLException{
        DataSource db = new DataSource(activity);
        db.open();
        db.deleteSongFromPlaylist(model.id, songId);
        db.close();
    }

    /**
     * Deletes only the "playlist" row with model.id; rows in "playlist_detail" are not touched by
     * this method.
     */
    public void deleteModel(FragmentActivity activity, PlaylistModel model) throws SQLException{
        DataSource db = new DataSource(activity);
        db.open();
        db.deleteDataById("playlist", "_id", model.id);
        db.close();
    }
}
