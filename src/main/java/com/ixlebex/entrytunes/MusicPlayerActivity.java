package com.ixlebex.entrytunes;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.utilities.BusProvider;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;
import com.ixlebex.entrytunes.utilities.song.SongUtilities;
import com.ixlebex.entrytunes.utilities.song.event.EventRepeatOff;
import com.ixlebex.entrytunes.utilities.song.event.EventRepeatOn;
import com.ixlebex.entrytunes.utilities.song.event.EventShuffleOff;
import com.ixlebex.entrytunes.utilities.song.event.EventShuffleOn;
import com.ixlebex.entrytunes.utilities.song.event.EventSongFailedToPlay;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPaused;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPlayed;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPrepared;
import com.squareup.otto.Subscribe;

/**
 * Class MusicPlayerActivity is screen to show & play the song
 */
public class MusicPlayerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Argument attribute to put song data
     */
    public static final String SONG_ARGUMENT = "song";

    /**
     * view reference of variable
     */
    ImageView musicPlayerIV;
    ImageView backwardButton;
    LinearLayout backwardButtonLL;
    RobotoTextView songTitleTV;
    RobotoTextView songAlbumTV;
    RobotoTextView songArtistTV;
    RobotoTextView songTimeFinish;
    RobotoTextView songTimeStart;
    SeekBar songSeekBar;
    ImageView playPauseButton;
    LinearLayout playPauseButtonLL;
    ImageView forwardButton;
    LinearLayout forwardButtonLL;
    ImageView shuffleButton;
    LinearLayout shuffleButtonLL;
    ImageView repeatButton;
    LinearLayout repeatButtonLL;

    /**
     * Handler object to init runnable handler
     */
    private Handler mHandler = new Handler();

    /**
     * Runnable object to update song progress
     */
    private Runnable updateProgressRunnable = new Runnable() {
        // Once posted, this runnable reposts itself every 100 ms until removeCallbacks takes it
        // out of mHandler's queue.
        @Override
        public void run() {
            try {
                updateSongProgress();

                // The repost comes after the update, so one slow update delays the next instead of
                // stacking.
                mHandler.postDelayed(this, 100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_player_with_toolbar);

        initComponent();

        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /** register bus for events */
        BusProvider.getInstance().register(this);

        // Runs after registering for events, so state that changed while the screen was paused is
        // redrawn. Events that come later update it through the handlers below.
        initCurrentSong();
    }

    @Override
    protected void onPause() {
        // This balances the register in onResume, so bus events reach this screen only between
        // onResume and onPause.
        super.onPause();

        /** unregister bus for events */
        BusProvider.getInstance().unregister(this);

        // The progress updates stop with the screen; onResume starts them again.
        mHandler.removeCallbacks(updateProgressRunnable);
    }

    /**
     * method to init component in this activity
     */
    private void initComponent() {
        // init toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // getSupportActionBar can be null, so the up button is only enabled when a toolbar was
            // set.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The toolbar's up arrow acts the same as the Back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // init title toolbar
        ((TextView) findViewById(R.id.toolbarTitle)).setText("Music Player");

        musicPlayerIV = (ImageView) findViewById(R.id.music_player_iv);
        backwardButton = (ImageView) findViewById(R.id.backward_button);
        playPauseButton = (ImageView) findViewById(R.id.play_pause_button);
        forwardButton = (ImageView) findViewById(R.id.forward_button);
        shuffleButton = (ImageView) findViewById(R.id.shuffle_button);
        repeatButton = (ImageView) findViewById(R.id.repeat_button);
        songTitleTV = (RobotoTextView) findViewById(R.id.song_title_tv);
        songArtistTV = (RobotoTextView) findViewById(R.id.song_artist_tv);
        songAlbumTV = (RobotoTextView) findViewById(R.id.song_album_tv);
        songTimeStart = (RobotoTextView) findViewById(R.id.song_time_start);
        songTimeFinish = (RobotoTextView) findViewById(R.id.song_time_finish);
        songSeekBar = (SeekBar) findViewById(R.id.song_seekbar);

        backwardButtonLL = (LinearLayout) findViewById(R.id.backward_button_ll);
        playPauseButtonLL = (LinearLayout) findViewById(R.id.play_pause_button_ll);
        forwardButtonLL = (LinearLayout) findViewById(R.id.forward_button_ll);
        shuffleButtonLL = (LinearLayout) findViewById(R.id.shuffle_button_ll);
        repeatButtonLL = (LinearLayout) findViewById(R.id.repeat_button_ll);

        // resize view
        setHeightByRatio(musicPlayerIV, 1, 1);    // square
    }

    /**
     * method to resize view with given ratio
     * @param view view to resize
     * @param ratioWidth ratio for width
     * @param ratioHeight ratio for height
     */
    private void setHeightByRatio(View view, int ratioWidth, int ratioHeight) {
        // Sets the view's height to the screen width scaled by ratioHeight / ratioWidth. Example:
        // at 1080 px width and density 3, dpWidth is 360. For 16:9 the height is 202.5 dp, which
        // is (int)(607.5 + 0.5) = 608 px. For 1:1 it is 1080 px.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        float dpHeight = ratioHeight * dpWidth / ratioWidth;
        // The 0.5 makes the int cast round to nearest instead of truncating.
        int px = (int) (dpHeight * density + 0.5f);

        // A view with no layout params keeps its size.
        if(view.getLayoutParams() != null) {
            view.getLayoutParams().height = px;
            view.requestLayout();
        }
    }

    /**
     * method to init listener
     */
    private void initListener() {
        backwardButtonLL.setOnClickListener(this);
        playPauseButtonLL.setOnClickListener(this);
        forwardButtonLL.setOnClickListener(this);
        shuffleButtonLL.setOnClickListener(this);
        repeatButtonLL.setOnClickListener(this);

        songSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * method to init current song from played song
     */
    private void initCurrentSong() {
        // Each call here posts its work to the UI thread. The song is set after the play button
        // state, and the thumb stays hidden while the progress runnable runs.
        initPlayPauseButtonState();

        setSong(PlayerManager.getInstance().getCurrentSong());

        setSeekBarThumb(false);
        setRepeatButton();
        setShuffleButton();
    }

    /**
     * method to set song to view
     * @param songModel song data object
     */
    private void setSong(final SongModel songModel) {
        // runOnUiThread runs the work right away on the UI thread and posts it from any other
        // thread, so bus callbacks can call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null song leaves the previous texts and image in place, but progress updates
                // still start.
                if (songModel != null) {
                    // set text views
                    songTitleTV.setText(songModel.getSongName());
                    songArtistTV.setText(songModel.getSongArtist());
                    songAlbumTV.setText(songModel.getSongAlbum());

                    // Image choice in order: server songs use their image URL, local songs with an
                    // album id other than -1 use the stored artwork, and anything else uses the
                    // music_note placeholder.
                    if (songModel.getApiId() != null) {
                        /** it's song from api server, and has image url, so set url to image view */
                        if (songModel.getSongImageUrl() != null && songModel.getSongImageUrl().length() > 0) {
                            try {
                                /** load and set image from url with glide */
                                Glide.with(MusicPlayerActivity.this)
                                        .load(songModel.getSongImageUrl())
                                        .into(musicPlayerIV);
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                musicPlayerIV.setImageResource(R.drawable.music_note);
                            }
                        } else {
                            musicPlayerIV.setImageResource(R.drawable.music_note);
                        }
                    } else if (songModel.getLocalAlbumId() != -1) {
                        /** it's song from local storage, get album art from local */
                        Bitmap albumArt = new SongUtilities().getArtworkQuick(
                                MusicPlayerActivity.this,
                                songModel.getLocalAlbumId());

                        if (albumArt != null) {
                            /** set image from album art */
                            musicPlayerIV.setImageBitmap(albumArt);
                        } else {
                            musicPlayerIV.setImageResource(R.drawable.music_note);
                        }
                    } else {
                        musicPlayerIV.setImageResource(R.drawable.music_note);
                    }
                }

                updateProgress();
            }
        });
    }

    /**
     * method to enable or disable seek bar thumb
     * @param enable true to show the thumb, false to hide it
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setSeekBarThumb(boolean enable) {
        // SeekBar.getThumb exists only from API 16, so on older devices the thumb is left as it
        // is. mutate keeps the alpha change from reaching other drawables that share the same
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (enable) {
                songSeekBar.getThumb().mutate().setAlpha(255);
            } else {
                songSeekBar.getThumb().mutate().setAlpha(0);
            }
        }
    }

    /**
     * method to init & set play pause button state
     */
    private void initPlayPauseButtonState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pause icon shows only while playing and not paused. Every other state shows
                // the play icon.
                if (PlayerManager.getInstance().isPlaying() && !PlayerManager.getInstance().isPaused()) {
                    playPauseButton.setImageResource(R.drawable.ic_icon_pause);
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_icon_play);
                }
            }
        });
    }

    /**
     * method to handle click event
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // backward button to play prev song
            case R.id.backward_button_ll:
                prev();
                break;
            case R.id.play_pause_button_ll:
                playPauseSong();
                break;
            case R.id.forward_button_ll:
                next();
                break;
            case R.id.shuffle_button_ll:
                toggleShuffleButton();
                break;
            case R.id.repeat_button_ll:
                toggleRepeatButton();
                break;
        }
    }

    /**
     * method to play or pause song
     */
    private void playPauseSong() {
        PlayerManager.getInstance().playPauseAction();
    }

    /**
     * method to toggle repeat button
     */
    private void toggleRepeatButton() {
        PlayerManager.getInstance().toggleRepeat();
    }

    /**
     * method to init and set repeat button
     */
    private void setRepeatButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PlayerManager.getInstance().isRepeatList()) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_icon_on);
                } else {
                    repeatButton.setImageResource(R.drawable.ic_repeat_icon_off);
                }
            }
        });
    }

    /**
     * method to toggle shuffle button
     */
    private void toggleShuffleButton() {
        PlayerManager.getInstance().toggleShuffle();
    }

    /**
     * method to init and set shuffle button
     */
    private void setShuffleButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PlayerManager.getInstance().isShuffle()) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_icon_on);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_icon_off);
                }
            }
        });
    }

    /**
     * method to forward to next song in current playlist
     */
    private void next() {
        PlayerManager.getInstance().nextSong();
    }

    /**
     * method to go to prev song in current playlist
     */
    private void prev() {
        PlayerManager.getInstance().prevSong();
    }

    /**
     * method to update song progress
     */
    private void updateProgress() {
        // The first refresh runs 100 ms from now, and updateProgressRunnable then keeps itself
        // going. A pending one is removed first, so repeated calls keep a single chain.
        mHandler.removeCallbacks(updateProgressRunnable);
        mHandler.postDelayed(updateProgressRunnable, 100);
    }

    /**
     * method to update song progress
     */
    private void updateSongProgress() {
        try {
            final long totalDuration = PlayerManager.getInstance().getDuration();
            final long currentDuration = PlayerManager.getInstance().getCurrentPosition();

            SongUtilities utilities = new SongUtilities();

            // The player position and duration are in milliseconds. A total of 0 shows "00:00" on
            // both labels instead of formatting the values.
            int progress = utilities.getProgressPercentage(currentDuration, totalDuration);

            //Displaying time completed playing
            if (totalDuration == 0) {
                songTimeStart.setText("00:00");
                songTimeFinish.setText("00:00");
            } else {
                songTimeStart.setText(utilities.milliSecondsToTimer(currentDuration));
                songTimeFinish.setText(utilities.milliSecondsToTimer(totalDuration));
            }

            //Updating progress bar
            songSeekBar.setProgress(progress);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Progress changes are ignored here. A seek happens only in onStopTrackingTouch, which stops
     * the 100 ms updates during the drag, seeks to progressToTimer of the final progress, and then
     * restarts them.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    /**
     * method call when seek bar change
     * @param seekBar
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //remove message Handler from updating progress bar
        mHandler.removeCallbacks(updateProgressRunnable);
    }

    /**
     * method call when seek bar change
     * @param seekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //remove message Handler from updating progress bar
        mHandler.removeCallbacks(updateProgressRunnable);
        //get current time with current seekbar progress
        int currentPosition = new SongUtilities().progressToTimer(seekBar.getProgress(), PlayerManager.getInstance().getDuration());
        //seek current time
        PlayerManager.getInstance().seek(currentPosition);
        //update progress bar after seek
        updateProgress();
    }

    /**
     * Event when song prepared
     * @param event object of EventSongPrepared
     */
    @Subscribe
    public void onSongPrepared(EventSongPrepared event) {
        // A newly prepared song can change every field, so the whole screen is redrawn.
        initCurrentSong();
    }

    /**
     * Event when song played
     * @param event object of EventSongPlayed
     */
    @Subscribe
    public void onSongPlayed(EventSongPlayed event) {
        // Play, pause, shuffle and repeat events only swap one icon each. They do not re-read
        // PlayerManager.
        setPlayedState();
    }

    /**
     * Event when song paused
     * @param event object of EventSongPaused
     */
    @Subscribe
    public void onSongPaused(EventSongPaused event) {
        setPausedState();
    }

    /**
     * Event when song failed to play & show toast
     * @param event object of EventSongFailedToPlay
     */
    @Subscribe
    public void onSongFailedToPlay(EventSongFailedToPlay event) {
        // Posted to the UI thread because a Toast must be shown from a looper thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MusicPlayerActivity.this, "Song failed to play", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Event when shuffle on
     * @param event object of EventShuffleOn
     */
    @Subscribe
    public void onShuffleOn(EventShuffleOn event) {
        setShuffleOn();
    }

    /**
     * Event when shuffle off
     * @param event object of EventShuffleOff
     */
    @Subscribe
    public void onShuffleOff(EventShuffleOff event) {
        setShuffleOff();
    }

    /**
     * Event when repeat on
     * @param event object of EventRepeatOn
     */
    @Subscribe
    public void onRepeatOn(EventRepeatOn event) {
        setRepeatOn();
    }

    /**
     * Event when repeat off
     * @param event object of EventRepeatOff
     */
    @Subscribe
    public void onRepeatOff(EventRepeatOff event) {
        setRepeatOff();
    }

    /**
     * method to set play button state play
     */
    private void setPlayedState() {
        // Event handlers may run on any thread, so every icon change goes through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPauseButton.setImageResource(R.drawable.ic_icon_pause);
            }
        });
    }

    /**
     * method to set play button state pause
     */
    private void setPausedState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPauseButton.setImageResource(R.drawable.ic_icon_play);
            }
        });
    }

    /**
     * method to set shuffle button state on
     */
    private void setShuffleOn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shuffleButton.setImageResource(R.drawable.ic_shuffle_icon_on);
            }
        });
    }

    /**
     * method to set shuffle button state off
     */
    private void setShuffleOff() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shuffleButton.setImageResource(R.drawable.ic_shuffle_icon_off);
            }
        });
    }

    /**
     * method to set repeat button state on
     */
    private void setRepeatOn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                repeatButton.setImageResource(R.drawable.ic_repeat_icon_on);
            }
        });
    }

    /**
     * method to set repeat button state off
     */
    private void setRepeatOff() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                repeatButton.setImageResource(R.drawable.ic_repeat_icon_off);
            }
        });
    }

}
