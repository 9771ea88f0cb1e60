/*
 * Sets up a VideoView with a MediaController anchored to it and starts the file from the intent at
 * once. It pauses when the activity leaves the foreground and releases the player when the
 * activity is destroyed.
 */
package com.belritra.u2b.video;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.belritra.u2b.R;

/**
 * Plays one video file of the library (extra "filepath") with the standard media controls; the
 * name (extra "videoName") is shown above the picture.
 */
public class VideoPlayerDemoActivity extends Activity {
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        TextView nameView = findViewById(R.id.video_player_name);
        nameView.setText(getIntent().getStringExtra("videoName"));

        mVideoView = findViewById(R.id.video_player_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        // start may follow setVideoPath directly; playback begins once the file is prepared.
        mVideoView.setVideoPath(getIntent().getStringExtra("filepath"));
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses; nothing resumes on return, so the user resumes with the controls.
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.stopPlayback();
    }
}
