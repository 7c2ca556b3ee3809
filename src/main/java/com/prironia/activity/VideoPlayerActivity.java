/*
 * Chooses one source from the intent extras, attaches playback controls and starts playing at
 * once.
 */
package com.prironia.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.prironia.R;

import java.io.File;

/**
 * Plays a chat video: the copy on this device ("Local") when it is there, else the uploaded
 * one ("PATH").
 */
public class VideoPlayerActivity extends Activity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        videoView = (VideoView) findViewById(R.id.videoView);
        String local = getIntent().getStringExtra("Local");
        String path = getIntent().getStringExtra("PATH");

        // A "Local" path that is absent or no longer on disk falls back to "PATH", which is parsed
        // as a URI.
        if (local != null && new File(local).exists()) {
            videoView.setVideoPath(local);
        } else {
            videoView.setVideoURI(Uri.parse(path));
        }
        videoView.setMediaController(new MediaController(this));
        videoView.start();
    }
}
