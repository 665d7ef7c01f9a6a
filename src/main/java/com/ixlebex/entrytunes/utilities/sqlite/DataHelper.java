/*
 * Defines the app's local SQLite schema as an SQLiteOpenHelper: public table and column name
 * constants that other code can use to build queries, one create table string per table, creation
 * of all sixteen tables when the database file is first created, and a drop and rebuild of all
 * sixteen whenever the stored version is lower than DATABASE_VERSION. Most tables hold entities
 * keyed by an autoincrement _id, and the tables named with _detail link two such ids per row. No
 * table declares foreign keys or unique columns other than _id, so nothing in the database itself
 * keeps links consistent or prevents duplicate rows.
 */
package com.ixlebex.entrytunes.utilities.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Constructing this helper does not open the file; the framework opens it, and runs onCreate or
 * onUpgrade if needed, on the first getReadableDatabase or getWritableDatabase call.
 */
public class DataHelper extends SQLiteOpenHelper {

    // Constants for db name and version
    private static final String DATABASE_FILE_NAME = "entry_tunes.db";
    /**
     * Raising this number makes every existing install run onUpgrade on its next open, which
     * deletes all stored rows: a file at version 10 opened with 11 calls onUpgrade(db, 10, 11) and
     * comes back with empty tables. Lowering it makes the framework call onDowngrade, which is not
     * overridden here and by default throws.
     */
    private static final int DATABASE_VERSION = 11;

    // Constants for identifying table and columns
    public static final String TABLE_ARTIST = "artist";
    /**
     * Every table's key column is named _id, the name Android's CursorAdapter requires in a
     * Cursor.
     */
    public static final String COLUMN_ARTIST_ID = "_id";
    public static final String COLUMN_ARTIST_NAME = "name";
    public static final String COLUMN_ARTIST_IMAGE_URL = "image_url";
    public static final String COLUMN_ARTIST_IMAGE_BITMAP = "image_bitmap";
    /**
     * Only the artist table has this column.
     */
    public static final String COLUMN_CREATED_DATE = "created_date";

    public static final String TABLE_SONG = "song";
    public static final String COLUMN_SONG_ID = "_id";
    /**
     * A text column apart from the integer _id, so a song row carries two identifiers; nothing in
     * the schema ties one to the other.
     */
    public static final String COLUMN_SONG_API_ID = "api_id";
    public static final String COLUMN_SONG_NAME = "name";
    public static final String COLUMN_SONG_ARTIST = "artist";
    public static final String COLUMN_SONG_ALBUM = "album";
    public static final String COLUMN_SONG_IMAGE_URL = "image_url";
    public static final String COLUMN_SONG_IMAGE_BITMAP = "image_bitmap";
    public static final String COLUMN_SONG_LOCAL_PATH = "local_path";
    public static final String COLUMN_SONG_CLOUD_PATH = "cloud_path";
    public static final String COLUMN_SONG_DURATION_TRIAL = "duration_trial";
    public static final String COLUMN_SONG_STREAMING_LINK = "streaming_link";
    public static final String COLUMN_SONG_IS_DOWNLOAD = "is_download";
    /**
     * Stored as an integer, unlike the text api_id columns.
     */
    public static final String COLUMN_SONG_LOCAL_ALBUM_ID = "local_album_id";

    public static final String TABLE_USER = "user";
    public static final String COLUMN_USER_ID = "_id";
    public static final String COLUMN_USER_API_ID = "api_id";
    public static final String COLUMN_USER_USERNAME = "username";
    public static final String COLUMN_USER_NAME = "name";
    public static final String COLUMN_USER_PHONE = "phone";
    public static final String COLUMN_USER_GENDER = "gender";
    public static final String COLUMN_USER_BIRTH_DATE = "birth_date";

    public static final String TABLE_USER_DETAIL = "user_detail";
    public static final String COLUMN_USER_DETAIL_ID = "_id";
    /**
     * user_detail rows pair a user _id with a song _id, and the same pair can be stored more than
     * once.
     */
    public static final String COLUMN_USER_USER_ID = "user_id";
    public static final String COLUMN_USER_SONG_ID = "song_id";

    public static final String TABLE_NEWS = "news";
    public static final String COLUMN_NEWS_ID = "_id";
    public static final String COLUMN_NEWS_TITLE = "title";
    public static final String COLUMN_NEWS_DATE = "date";
    public static final String COLUMN_NEWS_CONTENT = "content";
    public static final String COLUMN_NEWS_IMAGE_URL = "image_url";
    public static final String COLUMN_NEWS_IMAGE_BITMAP = "image_bitmap";
    public static final String COLUMN_NEWS_IMAGE_THUMBNAIL_URL = "image_thumbnail_url";
    public static final String COLUMN_NEWS_IMAGE_THUMBNAIL_BITMAP = "image_thumbnail_bitmap";

    /**
     * Same column names and types as news, kept in a separate table.
     */
    public static final String TABLE_BANNER_NEWS = "banner_news";
    public static final String COLUMN_BANNER_NEWS_ID = "_id";
    public static final String COLUMN_BANNER_NEWS_TITLE = "title";
    public static final String COLUMN_BANNER_NEWS_DATE = "date";
    public static final String COLUMN_BANNER_NEWS_CONTENT = "content";
    public static final String COLUMN_BANNER_NEWS_IMAGE_URL = "image_url";
    public static final String COLUMN_BANNER_NEWS_IMAGE_BITMAP = "image_bitmap";
    public static final String COLUMN_BANNER_NEWS_IMAGE_THUMBNAIL_URL = "image_thumbnail_url";
    public static final String COLUMN_BANNER_NEWS_IMAGE_THUMBNAIL_BITMAP = "image_thumbnail_bitmap";

    public static final String TABLE_PLAYLIST = "playlist";
    public static final String COLUMN_PLAYLIST_ID = "_id";
    public static final String COLUMN_PLAYLIST_USER_ID = "user_id";
    /**
     * A playlist row carries both a local integer user_id and a text user_api_id.
     */
    public static final String COLUMN_PLAYLIST_USER_API_ID = "user_api_id";
    public static final String COLUMN_PLAYLIST_API_ID = "api_id";
    public static final String COLUMN_PLAYLIST_NAME = "name";
    /**
     * A stored number; nothing in this schema keeps it equal to the count of matching
     * playlist_detail rows.
     */
    public static final String COLUMN_PLAYLIST_TOTAL_SONG = "total_song";

    public static final String TABLE_PLAYLIST_DETAIL = "playlist_detail";
    public static final String COLUMN_PLAYLIST_DETAIL_ID = "_id";
    public static final String COLUMN_PLAYLIST_PLAYLIST_ID = "playlist_id";
    public static final String COLUMN_PLAYLIST_SONG_ID = "song_id";

    public static final String TABLE_BANNER = "banner";
    public static final String COLUMN_BANNER_ID = "_id";
    /**
     * Used in banner_detail, not in the banner table itself, as the column that refers to a
     * banner.
     */
    public static final String COLUMN_BANNER_BANNER_ID = "banner_id";
    public static final String COLUMN_BANNER_NAME = "name";
    public static final String COLUMN_BANNER_ALBUM = "banner_album";

    public static final String TABLE_BANNER_DETAIL = "banner_detail";
    public static final String COLUMN_BANNER_DETAIL_ID = "_id";
    /**
     * Same column name, album_id, as COLUMN_FEATURED_ALBUM_ID and COLUMN_ALBUM_ALBUM_ID.
     */
    public static final String COLUMN_BANNER_ALBUM_ID = "album_id";

    public static final String TABLE_FEATURED = "featured";
    public static final String COLUMN_FEATURED_ID = "_id";
    public static final String COLUMN_FEATURED_NAME = "name";

    public static final String TABLE_FEATURED_DETAIL = "featured_detail";
    public static final String COLUMN_FEATURED_DETAIL_ID = "_id";
    public static final String COLUMN_FEATURED_FEATURED_ID = "featured_id";
    public static final String COLUMN_FEATURED_ALBUM_ID = "album_id";

    public static final String TABLE_ALBUM = "album";
    public static final String COLUMN_ALBUM_ID = "_id";
    public static final String COLUMN_ALBUM_API_ID = "api_id";
    public static final String COLUMN_ALBUM_NAME = "name";
    public static final String COLUMN_ALBUM_IMAGE_URL = "image_url";
    public static final String COLUMN_ALBUM_IMAGE_BITMAP = "image_bitmap";
    public static final String COLUMN_ALBUM_ARTIST_NAME = "artist_name";

    public static final String TABLE_ALBUM_DETAIL_SONG = "album_detail_song";
    public static final String COLUMN_ALBUM_DETAIL_SONG_ID = "_id";
    public static final String COLUMN_ALBUM_SONG_ID = "song_id";
    /**
     * Also used as the album column of album_detail_video, so both album link tables call it
     * album_id.
     */
    public static final String COLUMN_ALBUM_ALBUM_ID = "album_id";

    public static final String TABLE_VIDEO = "video";
    public static final String COLUMN_VIDEO_ID = "_id";
    /**
     * The video table uses server_id rather than the api_id name that the song, user, playlist and
     * album tables use.
     */
    public static final String COLUMN_VIDEO_SERVER_ID = "server_id";
    public static final String COLUMN_VIDEO_TITLE = "title";
    public static final String COLUMN_VIDEO_SUBTITLE = "subtitle";
    public static final String COLUMN_VIDEO_THUMBNAIL = "thumbnail";
    public static final String COLUMN_VIDEO_LINK = "link";
    public static final String COLUMN_VIDEO_ARTIST = "artist";
    public static final String COLUMN_VIDEO_ALBUM = "album";

    public static final String TABLE_ALBUM_DETAIL_VIDEO = "album_detail_video";
    public static final String COLUMN_ALBUM_DETAIL_VIDEO_ID = "_id";
    public static final String COLUMN_ALBUM_VIDEO_ID = "video_id";

    // Constants for creating table
    private static final String TABLE_ARTIST_CREATE =
            "create table " + TABLE_ARTIST + "(" +
                    COLUMN_ARTIST_ID + " integer primary key autoincrement, " +
                    COLUMN_ARTIST_NAME + " text , " +
                    COLUMN_ARTIST_IMAGE_URL + " blob , " +
                    COLUMN_ARTIST_IMAGE_BITMAP + " text , " +
                    COLUMN_CREATED_DATE + " text );";

    /**
     * Each piece must keep its trailing comma, and the last one must close with ");", because the
     * parts are joined with no separator: the final two columns join into is_download text
     * ,local_album_id integer );.
     */
    private static final String TABLE_SONG_CREATE =
            "create table " + TABLE_SONG + "(" +
                    COLUMN_SONG_ID + " integer primary key autoincrement, " +
                    COLUMN_SONG_API_ID + " text , " +
                    COLUMN_SONG_NAME + " text , " +
                    COLUMN_SONG_ARTIST + " text , " +
                    COLUMN_SONG_ALBUM + " text , " +
                    COLUMN_SONG_IMAGE_URL + " text , " +
                    COLUMN_SONG_IMAGE_BITMAP + " blob , " +
                    COLUMN_SONG_LOCAL_PATH + " text , " +
                    COLUMN_SONG_CLOUD_PATH + " text , " +
                    COLUMN_SONG_DURATION_TRIAL + " text , " +
                    COLUMN_SONG_STREAMING_LINK + " text , " +
                    COLUMN_SONG_IS_DOWNLOAD + " text ," +
                    COLUMN_SONG_LOCAL_ALBUM_ID + " integer );";

    /**
     * No column besides _id is unique, so inserting the same user twice gives two rows.
     */
    private static final String TABLE_USER_CREATE =
            "create table " + TABLE_USER + "(" +
                    COLUMN_USER_ID + " integer primary key autoincrement, " +
                    COLUMN_USER_API_ID + " text , " +
                    COLUMN_USER_USERNAME + " text , " +
                    COLUMN_USER_NAME + " text , " +
                    COLUMN_USER_PHONE + " text , " +
                    COLUMN_USER_GENDER + " text , " +
                    COLUMN_USER_BIRTH_DATE + " text );";

    /**
     * Without foreign keys, deleting a user or song row leaves its rows here untouched.
     */
    private static final String TABLE_USER_DETAIL_CREATE =
            "create table " + TABLE_USER_DETAIL + "(" +
                    COLUMN_USER_DETAIL_ID + " integer primary key autoincrement, " +
                    COLUMN_USER_USER_ID + " integer , " +
                    COLUMN_USER_SONG_ID + " integer );";

    /**
     * Columns are listed here in a different order from the constants above; since columns are
     * read by name, the order only changes their position in a SELECT *.
     */
    private static final String TABLE_NEWS_CREATE =
            "create table " + TABLE_NEWS + "(" +
                    COLUMN_NEWS_ID + " integer primary key autoincrement, " +
                    COLUMN_NEWS_DATE + " text , " +
                    COLUMN_NEWS_TITLE + " text , " +
                    COLUMN_NEWS_CONTENT + " text , " +
                    COLUMN_NEWS_IMAGE_URL + " text , " +
                    COLUMN_NEWS_IMAGE_BITMAP + " blob , " +
                    COLUMN_NEWS_IMAGE_THUMBNAIL_URL + " text , " +
                    COLUMN_NEWS_IMAGE_THUMBNAIL_BITMAP + " blob );";

    /**
     * Same structure as news, and a row here has no link to any row there.
     */
    private static final String TABLE_BANNER_NEWS_CREATE =
            "create table " + TABLE_BANNER_NEWS + "(" +
                    COLUMN_BANNER_NEWS_ID + " integer primary key autoincrement, " +
                    COLUMN_BANNER_NEWS_DATE + " text , " +
                    COLUMN_BANNER_NEWS_TITLE + " text , " +
                    COLUMN_BANNER_NEWS_CONTENT + " text , " +
                    COLUMN_BANNER_NEWS_IMAGE_URL + " text , " +
                    COLUMN_BANNER_NEWS_IMAGE_BITMAP + " blob , " +
                    COLUMN_BANNER_NEWS_IMAGE_THUMBNAIL_URL + " text , " +
                    COLUMN_BANNER_NEWS_IMAGE_THUMBNAIL_BITMAP + " blob );";

    /**
     * Like every table here, it has no index beyond the _id key.
     */
    private static final String TABLE_PLAYLIST_CREATE =
            "create table " + TABLE_PLAYLIST + "(" +
                    COLUMN_PLAYLIST_ID + " integer primary key autoincrement, " +
                    COLUMN_PLAYLIST_USER_ID + " integer , " +
                    COLUMN_PLAYLIST_USER_API_ID + " text , " +
                    COLUMN_PLAYLIST_API_ID + " text , " +
                    COLUMN_PLAYLIST_NAME + " text , " +
                    COLUMN_PLAYLIST_TOTAL_SONG + " integer );";

    /**
     * Nothing stops the same song id being stored for a playlist more than once.
     */
    private static final String TABLE_PLAYLIST_DETAIL_CREATE =
            "create table " + TABLE_PLAYLIST_DETAIL + "(" +
                    COLUMN_PLAYLIST_DETAIL_ID + " integer primary key autoincrement, " +
                    COLUMN_PLAYLIST_PLAYLIST_ID + " integer , " +
                    COLUMN_PLAYLIST_SONG_ID + " integer );";

    /**
     * banner_album is a plain text column; banner_detail rows separately pair a banner_id with an
     * album_id.
     */
    private static final String TABLE_BANNER_CREATE =
            "create table " + TABLE_BANNER + "(" +
                    COLUMN_BANNER_ID + " integer primary key autoincrement, " +
                    COLUMN_BANNER_ALBUM + " text , " +
                    COLUMN_BANNER_NAME + " text );";

    private static final String TABLE_BANNER_DETAIL_CREATE =
            "create table " + TABLE_BANNER_DETAIL + "(" +
                    COLUMN_BANNER_DETAIL_ID + " integer primary key autoincrement, " +
                    COLUMN_BANNER_BANNER_ID + " integer , " +
                    COLUMN_BANNER_ALBUM_ID + " integer );";

    /**
     * The only table with just two columns, _id and name.
     */
    private static final String TABLE_FEATURED_CREATE =
            "create table " + TABLE_FEATURED + "(" +
                    COLUMN_FEATURED_ID + " integer primary key autoincrement, " +
                    COLUMN_FEATURED_NAME + " text );";

    private static final String TABLE_FEATURED_DETAIL_CREATE =
            "create table " + TABLE_FEATURED_DETAIL + "(" +
                    COLUMN_FEATURED_DETAIL_ID + " integer primary key autoincrement, " +
                    COLUMN_FEATURED_FEATURED_ID + " integer , " +
                    COLUMN_FEATURED_ALBUM_ID + " integer );";

    /**
     * artist_name is stored as text on the album row rather than as an id pointing to the artist
     * table.
     */
    private static final String TABLE_ALBUM_CREATE =
            "create table " + TABLE_ALBUM + "(" +
                    COLUMN_ALBUM_ID + " integer primary key autoincrement, " +
                    COLUMN_ALBUM_API_ID + " text , " +
                    COLUMN_ALBUM_NAME + " text , " +
                    COLUMN_ALBUM_IMAGE_URL + " blob , " +
                    COLUMN_ALBUM_IMAGE_BITMAP + " text , " +
                    COLUMN_ALBUM_ARTIST_NAME + " text );";

    /**
     * Here album_id comes before song_id, the reverse of the constants' order, which matters only
     * for positional access.
     */
    private static final String TABLE_ALBUM_DETAIL_SONG_CREATE =
            "create table " + TABLE_ALBUM_DETAIL_SONG + "(" +
                    COLUMN_ALBUM_DETAIL_SONG_ID + " integer primary key autoincrement, " +
                    COLUMN_ALBUM_ALBUM_ID + " integer , " +
                    COLUMN_ALBUM_SONG_ID + " integer );";

    /**
     * Reuses COLUMN_ALBUM_ALBUM_ID, so this table's album column is named album_id, as in
     * album_detail_song.
     */
    private static final String TABLE_ALBUM_DETAIL_VIDEO_CREATE =
            "create table " + TABLE_ALBUM_DETAIL_VIDEO + "(" +
                    COLUMN_ALBUM_DETAIL_VIDEO_ID + " integer primary key autoincrement, " +
                    COLUMN_ALBUM_ALBUM_ID + " integer , " +
                    COLUMN_ALBUM_VIDEO_ID + " integer );";

    /**
     * Columns are separated by "text, " here with no space before the comma; SQLite accepts either
     * spacing.
     */
    private static final String TABLE_VIDEO_CREATE =
            "create table " + TABLE_VIDEO + "(" +
                    COLUMN_VIDEO_ID + " integer primary key autoincrement, " +
                    COLUMN_VIDEO_SERVER_ID + " text, " +
                    COLUMN_VIDEO_TITLE + " text, " +
                    COLUMN_VIDEO_SUBTITLE + " text, " +
                    COLUMN_VIDEO_THUMBNAIL + " text, " +
                    COLUMN_VIDEO_LINK + " text, " +
                    COLUMN_VIDEO_ARTIST + " text, " +
                    COLUMN_VIDEO_ALBUM + " text );";

    /**
     * -1 never matches a stored _id, because SQLite assigns autoincrement keys from 1 upward, and
     * it equals the value SQLiteDatabase.insert returns when an insert fails.
     */
    public static final long NEW_ID = -1;

    // Constructor
    public DataHelper(Context context) {
        // A null CursorFactory means the default cursor type; the file name places the database in
        // the app's private databases folder.
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called by the framework only when the file has no schema yet, inside a transaction, so a
     * failing statement leaves no partial set of tables; the plain create table statements would
     * fail on any table that already exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create tables
        db.execSQL(TABLE_ARTIST_CREATE);
        db.execSQL(TABLE_SONG_CREATE);
        db.execSQL(TABLE_USER_CREATE);
        db.execSQL(TABLE_USER_DETAIL_CREATE);
        db.execSQL(TABLE_NEWS_CREATE);
        db.execSQL(TABLE_BANNER_NEWS_CREATE);
        db.execSQL(TABLE_PLAYLIST_CREATE);
        db.execSQL(TABLE_PLAYLIST_DETAIL_CREATE);
        db.execSQL(TABLE_BANNER_CREATE);
        db.execSQL(TABLE_BANNER_DETAIL_CREATE);
        db.execSQL(TABLE_FEATURED_CREATE);
        db.execSQL(TABLE_FEATURED_DETAIL_CREATE);
        db.execSQL(TABLE_ALBUM_CREATE);
        db.execSQL(TABLE_ALBUM_DETAIL_SONG_CREATE);
        db.execSQL(TABLE_ALBUM_DETAIL_VIDEO_CREATE);
        db.execSQL(TABLE_VIDEO_CREATE);
    }

    /**
     * Any upgrade, whatever the old version, drops every table and rebuilds it empty, so no rows
     * are carried over. IF EXISTS lets a drop succeed for a table the old file lacks, and with no
     * foreign keys the drop order does not matter.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop tables if exist
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_ARTIST);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_SONG);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_USER_DETAIL);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NEWS);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_PLAYLIST);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_PLAYLIST_DETAIL);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_BANNER);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_BANNER_NEWS);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_BANNER_DETAIL);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_FEATURED);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_FEATURED_DETAIL);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_ALBUM);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_ALBUM_DETAIL_SONG);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_ALBUM_DETAIL_VIDEO);
        // Every table that onCreate creates must also be dropped here, since the following
        // onCreate uses create table without IF NOT EXISTS and would stop on a table left over.
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_VIDEO);

        // Recreate tables
        onCreate(db);
    }
}
