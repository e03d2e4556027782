/*
 * Plays one video, given by the "url" extra, in a VideoView that has a MediaController attached
 * for the standard playback controls.
 */
package com.dordenor.teachrec.ui.video;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.ui.BaseActivity;

/**
 * Plays the video at the "url" extra, with the system's playback controls.
 */
public class VideoPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        // start() is called right after setting the URI; the VideoView begins playback once the
        // stream is prepared.
        videoView.start();
    }
}
