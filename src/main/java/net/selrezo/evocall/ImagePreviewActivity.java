package net.selrezo.evocall;

import android.os.Bundle;

import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

/**
 * Shows an image of a chat (extra image_url_param, a file content URL) zoomable. Picasso's
 * client adds the X-Auth header.
 */
public class ImagePreviewActivity extends PreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        ZoomageView imageView = findViewById(R.id.iv_preview);
        Picasso.get().load(getIntent().getStringExtra("image_url_param")).into(imageView);
    }
}
