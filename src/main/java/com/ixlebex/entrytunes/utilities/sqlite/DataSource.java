/*
 * Keeps one SQLiteDatabase handle obtained from DataHelper and offers generic queries, upserts and
 * deletes by table name, plus video-specific save and load that map between "video" rows and
 * VideoModel. Callers must call open() before the query, update and delete methods, because the
 * database field stays null until open() or isTableExists(..., true) assigns it. Methods returning
 * a Cursor hand it over still open, so the caller must close it. The video methods catch every
 * exception, print its stack trace and fall back to null, an empty list or no change.
 */
package com.ixlebex.entrytunes.utilities.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixlebex.entrytunes.model.VideoModel;

import java.sql.SQLException;
import java.util.ArrayList;

public class DataSource {

    /**
     * Null until open() runs or isTableExists is called with openDb true; that call may replace it
     * with a handle from getReadableDatabase.
     */
    private SQLiteDatabase database;
    private DataHelper dbHelper;

    public DataSource(Context context) {
        dbHelper = new DataHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns model_id when a row with that key already exists, after updating it with cv;
     * otherwise returns the row id from insert, which SQLite reports as -1 on failure. For
     * example, model_id 5 with a stored row 5 updates it and returns 5, while model_id 0 with no
     * such row inserts and returns the new rowid.
     */
    public long insertOrUpdateModel(String tableName, String primaryKeyName, ContentValues cv, long model_id) {
        long newId = DataHelper.NEW_ID;
        Cursor cursor = database.query(tableName, null, primaryKeyName+" = "+model_id, null, null, null, null);
        cursor.moveToFirst();

        boolean canInsert = false;
        // An empty result means no row has this key, so the values are inserted rather than
        // updated.
        if(cursor.getCount() <= 0) {
            canInsert = true;
        }
        cursor.close();

        if(canInsert) {
            newId = database.insert(tableName, null, cv);
        } else {
            newId = model_id;
            database.update(tableName, cv, primaryKeyName+" = "+model_id, null);
        }

        return newId;
    }

    /**
     * Returns how many "song" rows with this api_id were changed; either argument null returns 0
     * without touching the database.
     */
    public int updateSongBySongApiId(ContentValues cv, String api_id) {
        int affectedRow = 0;
        if(cv != null && api_id != null) {
            affectedRow = database.update("song", cv, "api_id = ?", new String[]{api_id});
        }

        return affectedRow;
    }

    /**
     * With openDb true, opens the handle through getReadableDatabase when it is null or closed,
     * and closes and re-requests it when it is writable. The field keeps whatever handle the
     * helper returns, so later calls use it. With openDb false the current handle must already be
     * open.
     */
    public boolean isTableExists(String tableName, boolean openDb) {
        if(openDb) {
            if(database == null || !database.isOpen()) {
                database = dbHelper.getReadableDatabase();
            }

            if(!database.isReadOnly()) {
                database.close();
                database = dbHelper.getReadableDatabase();
            }
        }

        // sqlite_master also has index and trigger rows whose tbl_name is the table, so DISTINCT
        // collapses them, and any row at all means the table exists.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{String.valueOf(tableName)});
        if(cursor != null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public Cursor getModels(String tableName) {
        Cursor cursor = database.query(tableName, null, null, null, null, null, null);
        return cursor;
    }

    /**
     * Matches rows of this user by either name or api_id. String.valueOf turns a null argument
     * into the text "null", which is then bound as that literal value.
     */
    public Cursor getPlaylistByApiOrName(String playlistName, String playlistApiId, long userId) {
        Cursor cursor = database.query("playlist", null, "(name = ? OR api_id = ?) AND user_id = " +
                userId, new String[]{String.valueOf(playlistName), String.valueOf(playlistApiId)}, null, null, null);
        return cursor;
    }

    /**
     * The column name is concatenated into the clause, while the value is bound as a parameter.
     */
    public Cursor getModelByField(String tableName, String field, String value) {
        Cursor cursor = database.query(tableName, null, field+" = ?", new String[]{String.valueOf(value)}, null, null, null);
        return cursor;
    }

    public Cursor getModelById(String tableName, String fieldPrimaryKey, long id) {
        Cursor cursor = database.query(tableName, null, fieldPrimaryKey+" = "+id, null, null, null, null);
        return cursor;
    }

    /**
     * Tables missing from the schema are skipped rather than raising an error, so this works
     * before every table has been created.
     */
    public void deleteAllData() {
        deleteAllRow("artist");
        deleteAllRow("song");
        deleteAllRow("user");
        deleteAllRow("user_detail");
        deleteAllRow("news");
        deleteAllRow("playlist");
        deleteAllRow("playlist_detail");
        deleteAllRow("banner");
        deleteAllRow("banner_news");
        deleteAllRow("banner_detail");
        deleteAllRow("featured");
        deleteAllRow("featured_detail");
        deleteAllRow("album");
        deleteAllRow("album_detail_song");
        deleteAllRow("album_detail_video");
        deleteAllRow("video");
    }

    private void deleteAllRow(String tableName) {
        if(isTableExists(tableName, false)) {
            database.delete(tableName, null, null);
        }
    }

    /**
     * Deletes every row whose key is greater than -1, which covers all non-negative keys.
     */
    public void deleteAllData(String tableName, String primaryKey) {
        if(isTableExists(tableName, false)) {
            database.delete(tableName, primaryKey+" > -1", null);
        }
    }

    public void deleteDataById(String tableName, String primaryKey, long id) {
        if(isTableExists(tableName, false)) {
            database.delete(tableName, primaryKey+" = "+id, null);
        }
    }

    /**
     * Removes only the link rows for this song in this playlist, leaving the song and playlist
     * rows intact.
     */
    public void deleteSongFromPlaylist(long playlist_id, long song_id) {
        if(isTableExists("playlist_detail", false)) {
            database.delete("playlist_detail", "playlist_id = "+playlist_id+" AND song_id = "+song_id, null);
        }
    }

    /**
     * Upserts by server_id and does nothing when the model is null or its id is empty. A new row
     * receives every field, nulls included, while an existing row is updated only with non-null
     * fields, so missing values never overwrite stored ones.
     */
    public void saveVideo(VideoModel model) {
        try{
            if(model != null && model.getVideoId() != null && model.getVideoId().length() > 0) {
                if(getVideoByVideoServerId(model.getVideoId()) == null) {
                    ContentValues cv = new ContentValues();
                    cv.put("server_id", model.getVideoId());
                    cv.put("title", model.getTitle());
                    cv.put("subtitle", model.getSubtitle());
                    cv.put("thumbnail", model.getThumbnail());
                    cv.put("link", model.getLink());
                    cv.put("artist", model.getArtist());
                    cv.put("album", model.getAlbum());

                    long newVideoId = database.insert("video", null, cv);
                    if(newVideoId >= 0) {
                        Log.d("DATASOURCE", "video inserted");
                    } else {
                        Log.d("DATASOURCE", "video not inserted");
                    }
                } else {
                    Log.d("DATASOURCE", "video is exist");

                    ContentValues cv = new ContentValues();
                    // Already guaranteed by the outer check, so server_id is always written back
                    // unchanged.
                    if(model.getVideoId() != null) {
                        cv.put("server_id", model.getVideoId());
                    }
                    if(model.getTitle() != null) {
                        cv.put("title", model.getTitle());
                    }
                    if(model.getSubtitle() != null) {
                        cv.put("subtitle", model.getSubtitle());
                    }
                    if(model.getThumbnail() != null) {
                        cv.put("thumbnail", model.getThumbnail());
                    }
                    if(model.getLink() != null) {
                        cv.put("link", model.getLink());
                    }
                    if(model.getArtist() != null) {
                        cv.put("artist", model.getArtist());
                    }
                    if(model.getAlbum() != null) {
                        cv.put("album", model.getAlbum());
                    }

                    // Updates every row sharing this server_id, not just the one found by the
                    // lookup.
                    int affectedRow = database.update("video", cv, "server_id = ?", new String[]{model.getVideoId()});
                    if(affectedRow > 0) {
                        Log.d("DATASOURCE", "video updated");
                    } else {
                        Log.d("DATASOURCE", "video not updated");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row that maps to a model, skipping rows whose mapping failed. It returns
     * null when the id is null, when no row matches or when the query throws.
     */
    public VideoModel getVideoByVideoServerId(String video_server_id) {
        try{
            VideoModel videoModel = null;
            if (video_server_id != null) {
                Cursor cursor = database.query("video", null, "server_id = ?",
                        new String[]{video_server_id}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    videoModel = cursorToVideoModel(cursor);

                    if(videoModel != null) {
                        break;
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            }
            return videoModel;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Collects every row that maps to a model; rows that fail to map are left out.
     */
    public ArrayList<VideoModel> getAllVideo() {
        ArrayList<VideoModel> listVideo = new ArrayList<>();
        try{
            Cursor cursor = database.query("video", null, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VideoModel videoModel = cursorToVideoModel(cursor);

                if(videoModel != null) {
                    listVideo.add(videoModel);
                }

                cursor.moveToNext();
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
            // On any failure, rows gathered before the error are discarded, so callers get either
            // the complete list or an empty one.
            listVideo = new ArrayList<>();
        }
        return listVideo;
    }

    /**
     * Reads the columns by name, so column order in the table does not matter. Any exception while
     * reading yields null, which both callers treat as a row to skip.
     */
    private VideoModel cursorToVideoModel(Cursor videocursor) {
        VideoModel videoModel = new VideoModel();
        try{
            videoModel.setId(videocursor.getLong(videocursor.getColumnIndex("_id")));
            videoModel.setVideoId(videocursor.getString(videocursor.getColumnIndex("server_id")));
            videoModel.setTitle(videocursor.getString(videocursor.getColumnIndex("title")));
            videoModel.setSubtitle(videocursor.getString(videocursor.getColumnIndex("subtitle")));
            videoModel.setThumbnail(videocursor.getString(videocursor.getColumnIndex("thumbnail")));
            videoModel.setLink(videocursor.getString(videocursor.getColumnIndex("link")));
            videoModel.setArtist(videocursor.getString(videocursor.getColumnIndex("artist")));
            videoModel.setAlbum(videocursor.getString(videocursor.getColumnIndex("album")));
        }catch (Exception e){
            e.printStackTrace();
            videoModel = null;
        }
        return videoModel;
    }

    /**
     * Does nothing when the video table does not exist.
     */
    public void deleteAllVideo() {
        deleteAllRow("video");
    }
}
