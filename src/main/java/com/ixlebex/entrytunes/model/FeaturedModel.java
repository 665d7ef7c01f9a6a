/*
 * Holds a named featured group with a list of AlbumModel objects and stores it across two tables:
 * one "featured" row for the name, and one "featured_detail" row per album linking the featured id
 * to an album id. insertData writes the group, saves each album through AlbumModel, then links
 * them. getFeaturedModels reverses this by reading each featured row and loading its albums by id
 * through AlbumModel. The instance methods use only their arguments, so a new empty object can
 * call them.
 */
package com.ixlebex.entrytunes.model;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlebex.entrytunes.utilities.sqlite.DataHelper;
import com.ixlebex.entrytunes.utilities.sqlite.DataSource;

import java.sql.SQLException;
import java.util.ArrayList;

public class FeaturedModel implements Parcelable {
    private long id;
    private String name;
    private ArrayList<AlbumModel> albumModels;

    public FeaturedModel() {
    }

    /**
     * Field order must match writeToParcel: id, name, then the album list.
     */
    private FeaturedModel(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.albumModels = in.readArrayList(SongModel.class.getClassLoader());
    }

    public static final Parcelable.Creator<FeaturedModel> CREATOR = new Parcelable.Creator<FeaturedModel>() {
        @Override
        public FeaturedModel createFromParcel(Parcel source) {
            return new FeaturedModel(source);
        }

        @Override
        public FeaturedModel[] newArray(int size) {
            return new FeaturedModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.getId());
        parcel.writeString(this.getName());
        parcel.writeList(this.getAlbumModels());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<AlbumModel> getAlbumModels() {
        return albumModels;
    }

    public void setAlbumModels(ArrayList<AlbumModel> albumModels) {
        this.albumModels = albumModels;
    }

    /**
     * Requires a non-null album list, because the loop walks it directly. The featured row is
     * inserted first so that its returned id can be stored in each detail row. Existing detail
     * rows are removed by the argument's id before new links are added. Each album is saved first,
     * and its returned id is written back onto the caller's album object before the link row is
     * built from it, so after the call the caller's albums carry their stored ids.
     */
    public void insertData(Activity activity, FeaturedModel featuredModel) throws SQLException {
        DataSource dataSource = new DataSource(activity);

        dataSource.open();
        ContentValues contentValues = this.setContentValues(featuredModel);
        long idFeatured = dataSource.insertOrUpdateModel("featured", "_id", contentValues, DataHelper.NEW_ID);
        dataSource.deleteDataById("featured_detail", "featured_id", featuredModel.id);
        for (AlbumModel albumModel : featuredModel.albumModels) {
            long idAlbum = new AlbumModel().insertData(activity, albumModel);
            albumModel.setId(idAlbum);
            contentValues = this.setContentValuesAlbumDetail(albumModel, idFeatured);
            dataSource.insertOrUpdateModel("featured_detail", "featured_id", contentValues, DataHelper.NEW_ID);
        }
        dataSource.close();
    }

    /**
     * Only the name is mapped; the id is not put.
     */
    private ContentValues setContentValues(FeaturedModel featuredModel) {
        ContentValues values = new ContentValues();
        values.put("name", featuredModel.name);
        return values;
    }

    private ContentValues setContentValuesAlbumDetail(AlbumModel albumModel, long id) {
        ContentValues values = new ContentValues();
        values.put("featured_id", id);
        values.put("album_id", albumModel.getId());
        return values;
    }

    /**
     * Opens a second cursor for each featured row to read its detail rows, and builds the album
     * list from each album_id found. A featured row with no detail rows gets an empty list, not
     * null. Both cursors are closed before the source is.
     */
    public ArrayList<FeaturedModel> getFeaturedModels(Activity activity) throws SQLException {
        ArrayList<FeaturedModel> featuredModels = new ArrayList<>();
        DataSource dataSource = new DataSource(activity);

        dataSource.open();
        Cursor cursor = dataSource.getModels("featured");
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            FeaturedModel featuredModel = this.cursorToFeaturedModel(cursor);
            ArrayList<AlbumModel> albumModels = new ArrayList<>();
            Cursor cursorDetail = dataSource.getModelById(
                    "featured_detail",
                    "featured_id",
                    featuredModel.getId());
            cursorDetail.moveToFirst();
            while (!cursorDetail.isAfterLast()) {
                long idAlbum = cursorDetail.getLong(
                        cursorDetail.getColumnIndex("album_id")
                );
                albumModels.add(new AlbumModel().getAlbumModelById(activity, idAlbum));
                cursorDetail.moveToNext();
            }
            cursorDetail.close();
            featuredModel.setAlbumModels(albumModels);
            featuredModels.add(featuredModel);
            cursor.moveToNext();
        }
        cursor.close();
        dataSource.close();

        return featuredModels;
    }

    private FeaturedModel cursorToFeaturedModel(Cursor cursor) {
        FeaturedModel featuredModel = new FeaturedModel();
        featuredModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        featuredModel.setName(cursor.getString(cursor.getColumnIndex("name")));
        return featuredModel;
    }

    /**
     * Clears only the featured table; featured_detail and album rows are not touched here.
     */
    public void deleteAllData(Activity activity) throws SQLException {
        DataSource dataSource = new DataSource(activity);
        dataSource.open();
        dataSource.deleteAllData("featured", "_id");
        dataSource.close();
    }
}
