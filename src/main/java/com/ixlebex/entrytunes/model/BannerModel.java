/*
 * Holds a banner with its albums, passes it as a Parcelable, and saves and loads it in SQLite
 * through DataSource. insertData writes the banner row, saves each album through
 * AlbumModel.insertData and links the album in banner_detail by banner_id. getBannerModel rebuilds
 * every banner with its albums from those link rows but returns only the first one. deleteAllData
 * clears the banner table. Each method opens and closes its own DataSource.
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

public class BannerModel implements Parcelable {
    private long id;
    private String bannerAlbum;
    private String bannerName;
    private ArrayList<AlbumModel> albumModels;

    //region parcelable
    public static final Parcelable.Creator<BannerModel> CREATOR = new Parcelable.Creator<BannerModel>() {

        @Override
        public BannerModel createFromParcel(Parcel in) {
            return new BannerModel(in);
        }

        @Override
        public BannerModel[] newArray(int size) {
            return new BannerModel[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them: id, bannerAlbum, bannerName, then the
     * album list.
     */
    private BannerModel(Parcel in) {
        this.id = in.readLong();
        this.bannerAlbum = in.readString();
        this.bannerName = in.readString();
        this.albumModels = in.readArrayList(SongModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.getId());
        parcel.writeString(this.getBannerAlbum());
        parcel.writeString(this.getBannerName());
        parcel.writeList(this.getAlbumModels());
    }
    //endregion

    //region getter and setter
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBannerAlbum() {
        return bannerAlbum;
    }

    public void setBannerAlbum(String bannerAlbum) {
        this.bannerAlbum = bannerAlbum;
    }

    public String getBannerName() {
        return bannerName;
    }

    public void setBannerName(String bannerName) {
        this.bannerName = bannerName;
    }

    public ArrayList<AlbumModel> getAlbumModels() {
        return albumModels;
    }

    public void setAlbumModels(ArrayList<AlbumModel> albumModels) {
        this.albumModels = albumModels;
    }
    //endregion

    //region constructor
    public BannerModel() {
    }
    //endregion

    //region sql lite method
    //region method delete all data
    public void deleteAllData(Activity activity) throws SQLException {
        // Passes the banner table and its _ID column to DataSource.deleteAllData; banner_detail
        // rows are not touched by this call.
        DataSource dataSource = new DataSource(activity);

        dataSource.open();

        dataSource.deleteAllData("banner", BaseColumns._ID);

        dataSource.close();
    }
    //endregion

    //region method insert one banner
    public void insertData(Activity activity, BannerModel bannerModel) throws SQLException {
        // bannerModel.albumModels must be non-null. Each album is saved as a new row together with
        // its songs, and the returned id is set on the album before its banner_detail link is
        // built.
        DataSource dataSource = new DataSource(activity);

        dataSource.open();

        ContentValues contentValues = setContentValues(bannerModel);
        long id = dataSource.insertOrUpdateModel("banner", BaseColumns._ID,
                contentValues, DataHelper.NEW_ID);

        AlbumModel albumModel;
        ContentValues contentValuesAlbumDetail;

        //insert album model detail
        dataSource.deleteDataById("banner_detail", "banner_id", id);

        for (int i = 0; i < bannerModel.albumModels.size(); i++) {
            albumModel = bannerModel.albumModels.get(i);
            // setContentValuesAlbumDetail reads albumModel.getId(), so the id returned by the
            // album insert has to be stored first.
            long albumId = new AlbumModel().insertData(activity, albumModel);
            albumModel.setId(albumId);
            contentValuesAlbumDetail = setContentValuesAlbumDetail(albumModel, id);
            dataSource.insertOrUpdateModel("banner_detail", "banner_id", contentValuesAlbumDetail, DataHelper.NEW_ID);
        }

        dataSource.close();
    }

    /**
     * Stores only name and banner_album; the banner's albums are kept as banner_detail rows, not
     * on the banner row.
     */
    private ContentValues setContentValues(BannerModel bannerModel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", bannerModel.bannerName);
        contentValues.put("banner_album", bannerModel.bannerAlbum);
        return contentValues;
    }

    private ContentValues setContentValuesAlbumDetail(AlbumModel albumModel, long bannerId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("banner_id", bannerId);
        contentValues.put("album_id", albumModel.getId());
        return contentValues;
    }
    //endregion

    //region method to get all banner
    /// <summary>
    /// Get banner from SQLite
    /// </summary>
    public BannerModel getBannerModel(Activity activity) throws SQLException {
        // Builds every banner in the table but returns only the first; with no rows it returns a
        // new BannerModel whose album list is null.
        ArrayList<BannerModel> bannerModels = new ArrayList<>();

        DataSource dataSource = new DataSource(activity);
        dataSource.open();
        Cursor cursor;

        cursor = dataSource.getModels("banner");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            BannerModel bannerModel = cursorToBannerModel(cursor);

            //get album
            ArrayList<AlbumModel> albumModels = new ArrayList<>();
            Cursor cursorAlbum;
            cursorAlbum = dataSource.getModelById("banner_detail", "banner_id", bannerModel.getId());

            cursorAlbum.moveToFirst();

            while (!cursorAlbum.isAfterLast()) {
                long id = cursorAlbum.getLong(cursorAlbum.getColumnIndex("album_id"));
                // Each album is fully loaded, including its songs, by
                // AlbumModel.getAlbumModelById, which runs its own queries.
                AlbumModel albumModel = new AlbumModel().getAlbumModelById(activity, id);
                albumModels.add(albumModel);
                cursorAlbum.moveToNext();
            }

            cursorAlbum.close();
            bannerModel.setAlbumModels(albumModels);
            bannerModels.add(bannerModel);

            cursor.moveToNext();
        }

        cursor.close();
        dataSource.close();
        return bannerModels.size() > 0 ? bannerModels.get(0) : new BannerModel();
    }

    private BannerModel cursorToBannerModel(Cursor cursor) {
        BannerModel bannerModel = new BannerModel();
        bannerModel.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        bannerModel.setBannerName(cursor.getString(cursor.getColumnIndex("name")));
        bannerModel.setBannerAlbum(cursor.getString(cursor.getColumnIndex("banner_album")));
        return bannerModel;
    }
    //endregion


    //endregion
}
