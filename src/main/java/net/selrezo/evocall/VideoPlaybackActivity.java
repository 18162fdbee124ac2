package net.selrezo.evocall;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video (extra video_url_param: a local absolute path or a remote URL).
 */
public class VideoPlaybackActivity extends PreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        // a local path or a URL: both parse as the video's Uri
        videoView.setVideoPath(getIntent().getStringExtra("video_url_param"));
        videoView.start();
    }
}
