/*
 * Holds one user's profile and song list and moves it between Android parcels, a local SQLite
 * store reached through DataSource, and a private SharedPreferences file. Each database method
 * opens its own DataSource, writes ContentValues built by setContentValues or
 * setContentValuesDetail, and closes the source at the end of its normal path. The song-collection
 * lookups first turn a username into the user table's _id through getUserId, then read the
 * user_detail rows for that id and load each song by its song_id. The login session lives in the
 * preferences: saveLoginData writes the token and profile, the getters read them back with missing
 * keys turned into empty strings, and logout clears the profile keys, the song folders and the
 * database.
 */
package com.ixlebex.entrytunes.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlebex.entrytunes.utilities.song.SongUtilities;
import com.ixlebex.entrytunes.utilities.sqlite.DataHelper;
import com.ixlebex.entrytunes.utilities.sqlite.DataSource;

import java.sql.SQLException;
import java.util.ArrayList;

public class UserModel implements Parcelable {

	private long id;
	private String apiId;
	private String userName;
	private String name;
	private String phone;
	private String gender;
	private String birthDate;
	/**
	 * Only carried through parcels: setContentValues does not write it, and the collection getters
	 * build new lists from user_detail rows rather than filling this field.
	 */
	private ArrayList<SongModel> songModels;
	
	/**
	 * Name of the one preferences file that every session method opens in private mode; the key
	 * constants below name its entries, and API_KEY_KEY holds the token passed to saveLoginData.
	 */
	private static final String SHARED_PREF_KEY = "com.ixlebex.entrytunes.SplashScreenActivity";
	private static final String API_ID_KEY = "api_id";
	private static final String API_KEY_KEY = "api_key";
	private static final String USERNAME_KEY = "username";
	private static final String NAME_KEY = "name";
	private static final String PHONE_NUMBER_KEY = "phone_number";
	private static final String GENDER_KEY = "gender";
	private static final String BIRTH_DATE_KEY = "birth_date";
	
	public UserModel() {
		
	}
	
	/**
     * Constructor to use when re-constructing object from a parcel
     * @param in a parcel from which to read this object
     */
    private UserModel(Parcel in){

    	// Reads the fields in exactly the order writeToParcel writes them; the two must change
    	// together, or values shift into the wrong fields.
    	id = in.readLong();
		apiId = in.readString();
		userName = in.readString();
		name = in.readString();
		phone = in.readString();
		gender = in.readString();
		birthDate = in.readString();
		// The SongModel class loader lets the list elements be rebuilt; a null list written by
		// writeList comes back as null.
		songModels = in.readArrayList(SongModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    	parcel.writeLong(getId());
    	parcel.writeString(getApiId());
    	// This is the plain getter for the userName field, not the Context overload that reads
    	// preferences.
    	parcel.writeString(getApiUserName());
    	parcel.writeString(getName());
    	parcel.writeString(getPhone());
    	parcel.writeString(getGender());
    	parcel.writeString(getBirthDate());
    	parcel.writeList(getSongModels());
    }

	/**
     * Used to re-create instances from a parcel
     */
    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {

        @Override
        public UserModel createFromParcel(Parcel parcel) {
            return new UserModel(parcel);
        }

        @Override
        public UserModel[] newArray(int i) {
            return new UserModel[i];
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

	public String getApiUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public ArrayList<SongModel> getSongModels() {
		return songModels;
	}

	public void setSongModels(ArrayList<SongModel> songModel) {
		this.songModels = songModel;
	}

	/**
	 * Writes every model in the list through one open DataSource, each keyed by its own id; an
	 * empty list opens and closes the source without writing.
	 */
	public void insertData(Activity activity, ArrayList<UserModel> userModels) throws SQLException {

        DataSource dataSource = new DataSource(activity);
        dataSource.open();

        ContentValues contentValues;
        for(UserModel userModel : userModels) {

        	// setContentValues reads only its argument, so this object's own fields play no part
        	// here.
        	contentValues = this.setContentValues(userModel);
            dataSource.insertOrUpdateModel("user", "_id", contentValues, userModel.id);

        }

        dataSource.close();

	}
	
	public void insertData(Activity activity, UserModel userModel) throws SQLException {

        DataSource dataSource = new DataSource(activity);
        dataSource.open();

        ContentValues contentValues;
    	contentValues = this.setContentValues(userModel);
        dataSource.insertOrUpdateModel("user", "_id", contentValues, userModel.id);
        
        dataSource.close();

	}
	
	/**
	 * Returns the _id of the first user row whose username equals userName, or 0 when no row
	 * matches; insertUserDetail and the collection getters use this value as user_id.
	 */
	public long getUserId(Activity activity, String userName) throws SQLException {

		long result = 0;
		
        DataSource dataSource = new DataSource(activity);
        dataSource.open();
        
        Cursor c = dataSource.getModelByField("user", "username", userName);
		c.moveToFirst();
		
		// getLong is only reached when the cursor has rows, so an empty result keeps the initial
		// 0.
		if(c.getCount() > 0){
			
			result = c.getLong(c.getColumnIndex("_id"));
			
		}
		c.close();

        dataSource.close();

        return result;

	}

	/**
	 * Unlike insertData, the key passed to insertOrUpdateModel is the id argument, while the _id
	 * inside the values still comes from userModel.id.
	 */
	public void updateUserName(Activity activity, UserModel userModel, long id) throws SQLException {

        DataSource dataSource = new DataSource(activity);
        dataSource.open();

        ContentValues contentValues;
    	contentValues = this.setContentValues(userModel);
        dataSource.insertOrUpdateModel("user", "_id", contentValues, id);

        dataSource.close();

	}
	
	public boolean isUserExist(Activity activity, String userName) throws SQLException {
		
        DataSource dataSource = new DataSource(activity);
        dataSource.open();
        
        Cursor c = dataSource.getModelByField("user", "phone", userName);
		c.moveToFirst();
		
		// Any number of matching rows above zero gives true; the cursor is closed before the
		// source.
		boolean exists = c.getCount() > 0;
		c.close();
		
        dataSource.close();
		
		return exists;
		
	}
	
	/**
	 * A null list inserts nothing. Each song passes NEW_ID as its key.
	 */
	public void insertUserDetail(Activity activity, String userName, ArrayList<SongModel> songModels) throws SQLException {

        DataSource dataSource = new DataSource(activity);
        dataSource.open();

        ContentValues contentValues;
        if(songModels != null) {
	        for(SongModel songModel : songModels) {
	
	        	// getUserId opens its own DataSource on every pass, so the user id is looked up
	        	// once per song.
	        	contentValues = this.setContentValuesDetail(songModel, this.getUserId(activity, userName));
	            dataSource.insertOrUpdateModel("user_detail", "_id", contentValues, DataHelper.NEW_ID);
	
	        }
        }

        dataSource.close();

	}

	/**
	 * Keeps the linked songs whose isDownload flag is the text false, case ignored; a null flag
	 * leaves the song out. Example: three rows with flags "false", "TRUE" and null give a
	 * one-element list.
	 */
	public ArrayList<SongModel> getUserCloudCollections(Activity activity, String userName) throws SQLException {

		SongModel songModel;
        ArrayList<SongModel> songModels = new ArrayList<SongModel>();
	    
        DataSource dataSource = new DataSource(activity);
        dataSource.open();

        // The id is matched against the user_id column, so the cursor holds one detail row per
        // song linked to that user.
        Cursor cd = dataSource.getModelById("user_detail", "user_id", this.getUserId(activity, userName));
        cd.moveToFirst();

        // With no rows, moveToFirst leaves the cursor after the last row, so the loop is skipped
        // and an empty list is returned.
        while (!cd.isAfterLast()) {
        	
        	long songId = cd.getLong(cd.getColumnIndex("song_id"));
        	songModel = new SongModel().getSongModelById(activity, songId); 
        	if(songModel.getIsDownload() != null && songModel.getIsDownload().equalsIgnoreCase("false")) {
        		songModels.add(songModel);
        	}
            cd.moveToNext();
            
        }
        cd.close();

        dataSource.close();

		return songModels;

	}
	
	/**
	 * The same walk as getUserCloudCollections with no flag test, so every linked song is added
	 * whatever its isDownload value.
	 */
	public ArrayList<SongModel> getAllUserCollections(Activity activity, String userName) throws SQLException {

		SongModel songModel;
        ArrayList<SongModel> songModels = new ArrayList<SongModel>();
	    
        DataSource dataSource = new DataSource(activity);
        dataSource.open();

        Cursor cd = dataSource.getModelById("user_detail", "user_id", this.getUserId(activity, userName));
        cd.moveToFirst();

        while (!cd.isAfterLast()) {
        	
        	long songId = cd.getLong(cd.getColumnIndex("song_id"));
        	songModel = new SongModel().getSongModelById(activity, songId); 
        	songModels.add(songModel);
            cd.moveToNext();
            
        }
        cd.close();

        dataSource.close();

		return songModels;

	}
	
	/**
	 * The mirror of getUserCloudCollections, keeping only songs flagged true, case ignored;
	 * AddMusicDetailFragment builds its collection list from this.
	 */
	public ArrayList<SongModel> getUserCollections(Activity activity, String userName) throws SQLException {

		SongModel songModel;
        ArrayList<SongModel> songModels = new ArrayList<SongModel>();
	    
        DataSource dataSource = new DataSource(activity);
        dataSource.open();

        Cursor cd = dataSource.getModelById("user_detail", "user_id", this.getUserId(activity, userName));
        cd.moveToFirst();

        while (!cd.isAfterLast()) {
        	
        	long songId = cd.getLong(cd.getColumnIndex("song_id"));
        	songModel = new SongModel().getSongModelById(activity, songId);
        	if(songModel.getIsDownload() != null && songModel.getIsDownload().equalsIgnoreCase("true")) {
        		songModels.add(songModel);
        	}
            cd.moveToNext();
            
        }
        cd.close();

        dataSource.close();

		return songModels;

	}
	
	/**
	 * Maps the seven profile fields to user table columns, _id included; songModels is left out.
	 */
	private ContentValues setContentValues(UserModel userModel) {

		ContentValues contentValues = new ContentValues();

		contentValues.put("_id", userModel.id);
		contentValues.put("api_id", userModel.apiId);
		contentValues.put("username", userModel.userName);
		contentValues.put("name", userModel.name);
		contentValues.put("phone", userModel.phone);
		contentValues.put("gender", userModel.gender);
		contentValues.put("birth_date", userModel.birthDate);

		return contentValues;

	}
	
	/**
	 * One user_detail row linking a user id to a song's id; no _id value is put.
	 */
	private ContentValues setContentValuesDetail(SongModel songModel, long userId) {

		ContentValues contentValues = new ContentValues();

		contentValues.put("user_id", userId);
		contentValues.put("song_id", songModel.getId());

		return contentValues;

	}

	/**
	 * Each entry is committed through its own editor, token first, so an exception part way leaves
	 * the earlier keys written and makes the method return false.
	 */
	public boolean saveLoginData(Context context, String token) {
		boolean isSuccess = false;
		try {
		
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
			
			prefs.edit().putString(API_KEY_KEY, token).commit();
			prefs.edit().putString(API_ID_KEY, this.getApiId()).commit();
			prefs.edit().putString(USERNAME_KEY, this.getApiUserName()).commit();
			prefs.edit().putString(NAME_KEY, this.getName()).commit();
			prefs.edit().putString(PHONE_NUMBER_KEY, this.getPhone()).commit();
			prefs.edit().putString(GENDER_KEY, this.getGender()).commit();
			prefs.edit().putString(BIRTH_DATE_KEY, this.getBirthDate()).commit();
			
			isSuccess = true;
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * The profile keys are overwritten with null, which the getters later read back as empty
	 * strings; after that the temporary and song folders are cleared and the database emptied.
	 */
	public boolean logout(Context context) {
		boolean isSuccess = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

			prefs.edit().putString(USERNAME_KEY, null).commit();
			prefs.edit().putString(NAME_KEY, null).commit();
			prefs.edit().putString(PHONE_NUMBER_KEY, null).commit();
			prefs.edit().putString(GENDER_KEY, null).commit();
			prefs.edit().putString(BIRTH_DATE_KEY, null).commit();
			
			new SongUtilities().clearTemporaryFolder(context);
			new SongUtilities().clearSongFolder(context);
			// deleteAllData catches its own exceptions, so a failed delete still lets logout
			// return true.
			deleteAllData(context);
			
			isSuccess = true;
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return isSuccess;
	}
	
	/**
	 * Empty string when no token is stored or reading throws.
	 */
	public String getApiKey(Context context) {

		String token = "";
		try{
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
			token = checkNull(prefs.getString(API_KEY_KEY, null));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return token;
	}
	
	/**
	 * Only the five profile fields are filled, each as an empty string when missing; id, apiId and
	 * songModels keep their defaults. Null comes back only when reading throws.
	 */
	public static UserModel getCurrentUser(Context context) {

		UserModel userModel = null;
		try{
			
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
			userModel = new UserModel();
			userModel.setUserName(checkNull(prefs.getString(USERNAME_KEY, null)));
			userModel.setName(checkNull(prefs.getString(NAME_KEY, null)));
			userModel.setPhone(checkNull(prefs.getString(PHONE_NUMBER_KEY, null)));
			userModel.setGender(checkNull(prefs.getString(GENDER_KEY, null)));
			userModel.setBirthDate(checkNull(prefs.getString(BIRTH_DATE_KEY, null)));
		
		}catch(Exception ex){
			ex.printStackTrace();
			userModel = null;
		}
		
		return userModel;
	}
	
	public String getApiUserId(Context context) {

		String apiUserId = "";
		try{
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
			apiUserId = checkNull(prefs.getString(API_ID_KEY, null));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return apiUserId;
	}
	
	public String getApiUserName(Context context) {
		
		String userName = "";
		try{
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
			userName = checkNull(prefs.getString(USERNAME_KEY, null));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return userName;
	}
	
	/**
	 * The one argument is written to both the username and the phone number entries.
	 */
	public static void saveUserNameAndPhoneNumber(Context context, String newPhoneNumber) {

		try{
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
			prefs.edit().putString(USERNAME_KEY, newPhoneNumber).commit();
			prefs.edit().putString(PHONE_NUMBER_KEY, newPhoneNumber).commit();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Turns a missing preference into an empty string, so the preference getters never return
	 * null.
	 */
	private static String checkNull(String string){
		return string == null ? "" : string;
	}
	
	private void deleteAllData(Context context) {

		try{

			DataSource dataSource = new DataSource(context);
			dataSource.open();
			dataSource.deleteAllData();
	        dataSource.close();

		}catch(Exception ex){
			ex.printStackTrace();
		}

	}
	
}
