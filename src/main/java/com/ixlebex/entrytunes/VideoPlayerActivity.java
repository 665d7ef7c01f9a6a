/*
 * Streams the video at the url in the "video_url" extra through a VideoView with a media
 * controller, first pausing the app's music player if it is playing. A progress bar stays visible
 * until the video is prepared; the video then starts. On any playback error a toast is shown and
 * the screen closes. onPause pauses the video and onDestroy stops it, releasing the player.
 */
package com.ixlebex.entrytunes;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.ixlebex.entrytunes.utilities.song.PlayerManager;

/**
 * Streams the remote video whose url comes in the "video_url" extra.
 */
public class VideoPlayerActivity extends Activity {

    VideoView videoView;
    ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        videoView = (VideoView) findViewById(R.id.video_view);
        loading = (ProgressBar) findViewById(R.id.loading);

        // The music is paused only when it plays: pauseSong on a stopped player resets isPaused.
        if (PlayerManager.getInstance().isPlaying()) {
            PlayerManager.getInstance().pauseSong();
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Preparing happens asynchronously after setVideoURI, so the progress bar stays on screen
        // until this callback runs.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(), "Video failed to play", Toast.LENGTH_LONG).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and calls no completion listener.
                return true;
            }
        });

        // Both listeners are registered before the uri is set so they are in place when loading
        // begins.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }
}
