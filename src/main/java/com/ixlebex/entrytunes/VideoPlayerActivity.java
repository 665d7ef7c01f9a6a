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

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
                videoView.start();
            }
        });
        // A bad url, or the empty one below, also ends here.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(), "Video failed to play", Toast.LENGTH_LONG).show();
                finish();
                return true;
            }
        });

        // Uri.parse throws on null, so a missing url is passed as empty and fails to open instead.
        String videoUrl = getIntent().getStringExtra("video_url");
        videoView.setVideoURI(Uri.parse(videoUrl == null ? "" : videoUrl));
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
