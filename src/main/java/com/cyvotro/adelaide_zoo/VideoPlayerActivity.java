/*
 * Sets up a VideoView with a controller anchored to it and starts playback as soon as the activity
 * is created, with no wait for preparation in this code.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.cyvotro.adelaide_zoo.helpers.MediaControllerAlwaysVisible;

/**
 * Plays the video file named by the "videoPath" extra, with a controller that stays up.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaControllerAlwaysVisible mediaController = new MediaControllerAlwaysVisible(this);
        // The controller is anchored to the video view so it is drawn over it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The extra is parsed as a URI exactly as given; if the extra is missing, Uri.parse gets
        // null and throws.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoPath")));
        videoView.start();
    }
}
