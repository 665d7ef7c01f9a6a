/*
 * Keeps one shared store for objects that several parts of the app use: the current song and user,
 * a Context, and the playback views (seek bar, two time labels, play button). getInstance creates
 * the instance on its first call and returns that same object afterwards, so a value set by one
 * caller is what every later getter sees. Each field stays null until its setter is called, so a
 * reader must either run after the matching setter or handle null.
 */
package com.ixlebex.entrytunes.model;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.devspark.robototextview.widget.RobotoTextView;

public class DataSingleton {
    private Context context;
    private SeekBar seekBarMain;
    private RobotoTextView minutesStart;
    private RobotoTextView minutesFinish;
    private SongModel songModel;
    private ImageView buttonPlay;
    private UserModel userModel;

    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static DataSingleton instance = null;

    public static DataSingleton getInstance() {
        if ( instance == null ) {
            instance = new DataSingleton();
        }
        return instance;
    }

    public SeekBar getSeekBarMain() {
        return seekBarMain;
    }

    public void setSeekBarMain(SeekBar seekBarMain) {
        this.seekBarMain = seekBarMain;
    }

    public RobotoTextView getMinutesStart() {
        return minutesStart;
    }

    public void setMinutesStart(RobotoTextView minutesStart) {
        this.minutesStart = minutesStart;
    }

    public RobotoTextView getMinutesFinish() {
        return minutesFinish;
    }

    public void setMinutesFinish(RobotoTextView minutesFinish) {
        this.minutesFinish = minutesFinish;
    }

    public SongModel getSongModel() {
        return songModel;
    }

    public void setSongModel(SongModel songModel) {
        this.songModel = songModel;
    }

    public ImageView getButtonPlay() {
        return buttonPlay;
    }

    public void setButtonPlay(ImageView buttonPlay) {
        this.buttonPlay = buttonPlay;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public void setUserModel(UserModel userModel) {
        this.userModel = userModel;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
