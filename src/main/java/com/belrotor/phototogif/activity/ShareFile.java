/*
 * Reads the intent's filetype extra, which is 1 when absent, to choose between two views. With 2
 * it animates the GIF at the GifPath extra through Glide; otherwise it loops the video at
 * VideoPath. The chosen path and type stay in fields so that the share button can send the same
 * file with a matching MIME type. Both the toolbar's back button and system back leave with a
 * slide animation.
 */
package com.belrotor.phototogif.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.belrotor.phototogif.R;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows the exported file, the GIF animated (filetype 2) or the video playing (filetype 1), and
 * hands it to the system's share sheet.
 */
public class ShareFile extends BaseActivity implements View.OnClickListener {

    /**
     * Set once in onCreate from the intent; onClick reads both, so the shared file and MIME type
     * always match the view shown.
     */
    private String filePath;
    private int fileType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_file);

        LinearLayout toolbar = findViewById(R.id.my_toolbar);
        ImageView btnBack = toolbar.findViewById(R.id.btnBack);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("Share");
        btnBack.setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);
        setMyFont(findViewById(android.R.id.content));
        showBannerAds(findViewById(R.id.adViewMain));

        // Any value other than 2, a missing extra included, takes the video branch.
        fileType = getIntent().getIntExtra("filetype", 1);
        if (fileType == 2) {
            filePath = getIntent().getStringExtra("GifPath");
            ImageView gifView = findViewById(R.id.gifView);
            gifView.setVisibility(View.VISIBLE);
            Glide.with(this).load(filePath).asGif().into(gifView);
        } else {
            filePath = getIntent().getStringExtra("VideoPath");
            VideoView videoView = findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(filePath));
            // Starting the player again when it completes makes the video loop until the screen
            // leaves.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.start();
                }
            });
            videoView.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShare:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(fileType == 2 ? "image/gif" : "video/mp4");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                startActivity(Intent.createChooser(share, "Share"));
                break;
            case R.id.btnBack:
                // Routed through onBackPressed so that the toolbar button and system back play the
                // same animation.
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the finish started by super, so it replaces the default exit animation with
        // a slide to the right.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
