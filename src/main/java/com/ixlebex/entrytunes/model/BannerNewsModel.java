/*
 * Holds one banner news item (date, title, content, two image URLs and the raw bytes of both
 * images) and moves it two ways: across Android parcels through writeToParcel and the private
 * Parcel constructor, and into and out of the "banner_news" SQLite table through DataSource. The
 * database methods are instance methods, but they work only on their arguments or on new objects,
 * so any instance, even an empty one, can serve as the caller. Each database method opens its own
 * DataSource, does its work, then closes it. setContentValues and cursorToNewsModel map between
 * fields and the same column names in opposite directions.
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

public class BannerNewsModel implements Parcelable {
    private long id;
    private String dateNews;
    private String titleNews;
    private String contentNews;
    private String imageUrl;
    private byte[] imageBitmap;
    private String imageThumbnailUrl;
    private byte[] imageThumbnailBitmap;

    public BannerNewsModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and changing one side without
     * the other shifts every later field. Each byte array comes after an explicit length int,
     * which sizes the array before readByteArray fills it, because readByteArray needs an array of
     * the written length. A bitmap that was null when written comes back as a zero-length array,
     * not null.
     */
    private BannerNewsModel(Parcel in) {
        this.id = in.readLong();
        this.dateNews = in.readString();
        this.titleNews = in.readString();
        this.contentNews = in.readString();
        this.imageUrl = in.readString();
        this.imageBitmap = new byte[in.readInt()];
        in.readByteArray(this.imageBitmap);
        this.imageThumbnailUrl = in.readString();
        this.imageThumbnailBitmap = new byte[in.readInt()];
        in.readByteArray(this.imageThumbnailBitmap);
    }

    /**
     * Lets Android rebuild instances from a parcel, for example when one is passed in an Intent or
     * Bundle.
     */
    public static final Creator<BannerNewsModel> CREATOR = new Creator<BannerNewsModel>() {
        @Override
        public BannerNewsModel createFromParcel(Parcel source) {
            return new BannerNewsModel(source);
        }

        @Override
        public BannerNewsModel[] newArray(int size) {
            return new BannerNewsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.getId());
        parcel.writeString(this.getDateNews());
        parcel.writeString(this.getTitleNews());
        parcel.writeString(this.getContentNews());
        parcel.writeString(this.getImageUrl());
        // A null bitmap is written as length 0 plus an empty array, so the reader always finds the
        // same length-then-bytes layout. For example, a 1200-byte image writes 1200 and then the
        // 1200 bytes.
        if (this.getImageBitmap() != null) {
            parcel.writeInt(this.getImageBitmap().length);
            parcel.writeByteArray(this.getImageBitmap());
        } else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[]{});
        }
        parcel.writeString(this.getImageThumbnailUrl());
        if (this.getImageThumbnailBitmap() != null) {
            parcel.writeInt(this.getImageThumbnailBitmap().length);
            parcel.writeByteArray(this.getImageThumbnailBitmap());
        } else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[]{});
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDateNews() {
        return dateNews;
    }

    public void setDateNews(String dateNews) {
        this.dateNews = dateNews;
    }

    public String getTitleNews() {
        return titleNews;
    }

    public void setTitleNews(String titleNews) {
        this.titleNews = titleNews;
    }

    public String getContentNews() {
        return contentNews;
    }

    public void setContentNews(String contentNews) {
        this.contentNews = contentNews;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public byte[] getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(byte[] imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public String getImageThumbnailUrl() {
        return imageThumbnailUrl;
    }

    public void setImageThumbnailUrl(String imageThumbnailUrl) {
        this.imageThumbnailUrl = imageThumbnailUrl;
    }

    public byte[] getImageThumbnailBitmap() {
        return imageThumbnailBitmap;
    }

    public void setImageThumbnailBitmap(byte[] imageThumbnailBitmap) {
        this.imageThumbnailBitmap = imageThumbnailBitmap;
    }

    /**
     * Writes every item in the list within one open DataSource, with one insertOrUpdateModel call
     * per item. The items' own ids are not put into the values, only the mapped columns. An empty
     * list opens and closes the source without writing.
     */
    public void insertData(Activity activity, ArrayList<BannerNewsModel> bannerNewsModels) throws SQLException {
        DataSource dataSource = new DataSource(activity);

        dataSource.open();
        for (BannerNewsModel bannerNews : bannerNewsModels) {
            ContentValues contentValues = this.setContentValues(bannerNews);
            dataSource.insertOrUpdateModel(
                    "banner_news",
                    "_id",
                    contentValues,
                    DataHelper.NEW_ID
            );
        }
        dataSource.close();
    }

    /**
     * Single-item form of the list insert, with the same column mapping and the same id argument.
     */
    public void insertData(Activity activity, BannerNewsModel bannerNewsModel) throws SQLException {
        DataSource dataSource = new DataSource(activity);

        dataSource.open();
        ContentValues contentValues = this.setContentValues(bannerNewsModel);
        dataSource.insertOrUpdateModel("banner_news", "_id", contentValues, DataHelper.NEW_ID);
        dataSource.close();
    }

    public void deleteAllData(Activity activity) throws SQLException {
        DataSource dataSource = new DataSource(activity);

        dataSource.open();
        dataSource.deleteAllData("banner_news", "_id");
        dataSource.close();
    }

    /**
     * Returns every banner_news row as a new object, in the order the cursor yields them. On an
     * empty table isAfterLast is already true after moveToFirst, so the loop is skipped and an
     * empty list is returned.
     */
    public ArrayList<BannerNewsModel> getNewsModels(Activity activity) throws SQLException {
        ArrayList<BannerNewsModel> bannerNewsModels = new ArrayList<>();
        DataSource dataSource = new DataSource(activity);

        dataSource.open();
        Cursor cursor = dataSource.getModels("banner_news");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BannerNewsModel newsModel = this.cursorToNewsModel(cursor);
            bannerNewsModels.add(newsModel);
            cursor.moveToNext();
        }
        cursor.close();
        dataSource.close();

        return bannerNewsModels;
    }

    /**
     * Takes values from the argument, not from this. The id is left out, so the row id comes from
     * the insertOrUpdateModel call. A null byte array is put as a null column value.
     */
    private ContentValues setContentValues(BannerNewsModel bannerNewsModel) {
        ContentValues values = new ContentValues();
        values.put("date", bannerNewsModel.dateNews);
        values.put("title", bannerNewsModel.titleNews);
        values.put("content", bannerNewsModel.contentNews);
        values.put("image_url", bannerNewsModel.imageUrl);
        values.put("image_bitmap", bannerNewsModel.imageBitmap);
        values.put("image_thumbnail_url", bannerNewsModel.imageThumbnailUrl);
        values.put("image_thumbnail_bitmap", bannerNewsModel.imageThumbnailBitmap);
        return values;
    }

    /**
     * The column names must match those in setContentValues, plus "_id", so renaming a column
     * means changing both methods.
     */
    private BannerNewsModel cursorToNewsModel(Cursor cursor) {
        BannerNewsModel bannerNewsModel = new BannerNewsModel();
        bannerNewsModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        bannerNewsModel.setDateNews(cursor.getString(cursor.getColumnIndex("date")));
        bannerNewsModel.setTitleNews(cursor.getString(cursor.getColumnIndex("title")));
        bannerNewsModel.setContentNews(cursor.getString(cursor.getColumnIndex("content")));
        bannerNewsModel.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        bannerNewsModel.setImageBitmap(cursor.getBlob(cursor.getColumnIndex("image_bitmap")));
        bannerNewsModel.setImageThumbnailUrl(cursor.getString(cursor.getColumnIndex("image_thumbnail_url")));
        bannerNewsModel.setImageThumbnailBitmap(cursor.getBlob(cursor.getColumnIndex("image_thumbnail_bitmap")));

        return bannerNewsModel;
    }
}
