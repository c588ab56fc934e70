/*
 * Plays the chosen video in a looping preview and turns the shared frame lists in MyApplication
 * into an animated GIF. onCreate wires the buttons, sizes the video to its container and builds a
 * non-cancelable progress dialog. The GIF button shows that dialog, sets dialogFlag and runs
 * makeGifINBackground. That task letterboxes and halves each frame, encodes them in memory and
 * writes the file to external storage. onPostExecute then opens ShareFile with the GIF path, or
 * shows a toast if writing failed; the video button opens ShareFile with only the video path.
 */
package com.belrotor.phototogif.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.belrotor.phototogif.MyApplication;
import com.belrotor.phototogif.R;
import com.belrotor.phototogif.utils.CustomTypefaceSpan;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportFile extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ExportFile";
    private ImageView btnBack;
    private ImageView btnExportAsGIF, btnExportAsVideo;

    int countImage;
    ProgressDialog dialog;
    private int dialogFlag;
    private String gifOutPutPath;
    private RelativeLayout mVideoLayout;
    private SpannableString spannableString;
    private String videoInputPath;

    private Uri mVideoUri;
    private VideoView mVideoView;
    private LinearLayout toolbar;
    private TextView toolbarTitle;
    private AdView mAdView;
    /**
     * Fits the image inside a destination box without distortion and centres it on a black canvas
     * of exactly that size. Example into 620x560: a 500x1000 image scaled by width becomes
     * 620x1240, which is too tall, so it is scaled by height to 280x560 and drawn at left 170, top
     * 0; a 1000x500 image becomes 620x310 and is drawn at top 125.
     */
    public static Bitmap scalePreserveRatio(Bitmap imageToScale, int destinationWidth, int destinationHeight) {
        Bitmap scaledImage = null;
        // A non-positive target size or a null image skips all work and returns the input
        // unchanged, possibly null.
        if (destinationHeight > 0 && destinationWidth > 0 && imageToScale != null) {
            int width = imageToScale.getWidth();
            int height = imageToScale.getHeight();
            float widthRatio = (float) destinationWidth / width;
            float heightRatio = (float) destinationHeight / height;
            int finalWidth = (int)(Math.floor(width * widthRatio));
            // Both sides use widthRatio first, so the first attempt always makes the width match
            // the box exactly.
            int finalHeight = (int)(Math.floor(height * widthRatio));

            if (finalWidth > destinationWidth || finalHeight > destinationHeight) {
                finalWidth = (int)(Math.floor(width * heightRatio));
                finalHeight = (int)(Math.floor(height * heightRatio));
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageToScale, finalWidth, finalHeight, true);
            scaledImage = Bitmap.createBitmap(destinationWidth, destinationHeight, Bitmap.Config.ARGB_8888);

            float left;
            float top;
            Canvas canvas = new Canvas(scaledImage);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            // The black fill supplies the bars left uncovered around the scaled image.
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

            float ratioBitmap = (float) finalWidth / finalHeight;
            float ratioDest = (float) destinationWidth / destinationHeight;

            // A scaled image at least as wide in proportion as the box fills its width, so only
            // the vertical offset is non-zero, and the reverse holds otherwise.
            if (ratioBitmap >= ratioDest) {
                left = 0;
            } else {
                left = (destinationWidth - finalWidth) / 2.0f;
            }

            if (ratioBitmap < ratioDest) {
                top = 0;
            } else {
                top = (destinationHeight - finalHeight) / 2.0f;
            }


            canvas.drawBitmap(scaledBitmap, left, top, null);

        } else {
            scaledImage = imageToScale;
        }
        return scaledImage;
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_file);

        toolbar = findViewById(R.id.my_toolbar);
        btnBack = toolbar.findViewById(R.id.btnBack);
        toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);

        toolbarTitle.setText("Video");
        btnExportAsGIF = findViewById(R.id.btnExportAsGIF);
        btnExportAsVideo = findViewById(R.id.btnExportAsVideo);


        mVideoLayout = findViewById(R.id.videoLayout);
        mVideoView = findViewById(R.id.videoview);

        btnBack.setOnClickListener(this);
        btnExportAsGIF.setOnClickListener(this);
        btnExportAsVideo.setOnClickListener(this);
        setMyFont(findViewById(android.R.id.content));
        mAdView = findViewById(R.id.adViewMain);

        showBannerAds(mAdView);

        // The path is derived from the intent's data URI and reused later for playback, sharing
        // and the back-press cleanup.
        mVideoUri = getIntent().getData();
        videoInputPath = convertMediaUriToPath(mVideoUri);

        mVideoView.setVideoURI(Uri.parse(videoInputPath));

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                final int iVideoWidth = mediaPlayer.getVideoWidth();
                final int iVideoHeight = mediaPlayer.getVideoHeight();


                // Example: a 1920x1080 video (1.78) in a 1080x1500 layout (0.72) is wider in
                // proportion, so it gets width 1080 and height 607.
                float fVideoProportion = (float) iVideoWidth / iVideoHeight;

                int iScreenWidth = mVideoLayout.getWidth();
                int iScreenHeight = mVideoLayout.getHeight();
                float fScreenProportion = (float) iScreenWidth / iScreenHeight;
                ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
                // Fit the video inside the layout while keeping its aspect ratio
                if (fVideoProportion > fScreenProportion) {
                    lp.width = iScreenWidth;
                    lp.height = (int) (iScreenWidth / fVideoProportion);

                } else {
                    lp.width = (int) (fVideoProportion * iScreenHeight);
                    lp.height = iScreenHeight;
                }
                mVideoView.setLayoutParams(lp);
                mediaPlayer.start();

            }

        });

        // Restarting on completion makes the preview loop for as long as it is playing.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });


        // The dialog title carries the loader text in the asset font through a span covering its
        // whole length.
        spannableString = new SpannableString(getResources().getString(R.string.loader_message));

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
        spannableString.setSpan(new RelativeSizeSpan(1.0f), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", typeFace), 0, spannableString.length(), 0);

        dialog = new ProgressDialog(this);
        dialog.setTitle(spannableString);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog can't be dismissed by the user; only onPostExecute closes it.
        dialog.setCancelable(false);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnExportAsGIF:

                // onClick already runs on the UI thread, so the dialog is shown and dialogFlag is
                // set before the task starts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                        dialogFlag = 1;
                    }
                });
                new makeGifINBackground().execute();

                break;
            case R.id.btnExportAsVideo:
                // filetype 1 tells ShareFile to share the video; the GIF path uses 2.
                Intent i = new Intent(this, ShareFile.class);
                i.putExtra("VideoPath",videoInputPath);
                i.putExtra("filetype",1);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

                break;
            case R.id.btnBack:
                onBackPressed();
                break;

            default:

                break;
        }
    }

    /**
     * Reads only the image bounds, without decoding pixels. Only a height strictly greater than
     * the width gives "portrait", so square images, unreadable files and exceptions all fall back
     * to "landscape".
     */
    private String getOrientation(String path) {
        String orientation = "landscape";
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            File file = new File(path);
            String filePath = file.getAbsolutePath();
            BitmapFactory.decodeFile(filePath, options);

            int h = options.outHeight;
            int w = options.outWidth;
            if (h > w) {
                orientation = "portrait";
            }
        } catch (Exception e) {
        }
        return orientation;
    }

    @Override
    protected void onPause() {
        super.onPause();


        if (mVideoView != null && mVideoView.isPlaying())
            mVideoView.pause();


    }

    @Override
    protected void onResume() {
        if (mVideoView != null) {
            mVideoView.start();

        }
        // dialogFlag stays 1 while an export is running, so returning to the activity shows the
        // progress dialog again.
        if (dialog != null && dialogFlag == 1) {
            dialog.show();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // stopPlayback releases the player; onResume calls start again when the activity comes
        // back.
        if (mVideoView != null && mVideoView.isPlaying())
            mVideoView.stopPlayback();

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The shared frame lists are emptied after leaving, so the next session starts with no
        // frames; the video file is then passed to deleteVideoContentUri.
        MyApplication.arrayImagePath.clear();
        MyApplication.bitmapList.clear();

        deleteVideoContentUri(getApplicationContext(), new File(videoInputPath));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Encodes the frames off the UI thread, reports progress through both the bar and the dialog
     * message, and hands the result to ShareFile when it finishes.
     */
    private class makeGifINBackground extends AsyncTask<Void, String, Void> {

        String orientation;

        @Override
        protected Void doInBackground(Void... voids) {

            // The bar's maximum is the frame count, matching the 1-based indexes published in the
            // loop.
            dialog.setMax(MyApplication.bitmapList.size());
            countImage = 0;
            try {


                // The millisecond timestamp gives each export its own file name.
                gifOutPutPath = Environment.getExternalStorageDirectory() + "/PhotoToGIF/Gif/Gif_" + System.currentTimeMillis() + ".gif";

                Log.e(TAG, "Image Frame Rate=> " + MyApplication.IMG_SLIDE_TIME);

                Log.e(TAG, "----------------------Genrate Gif---------------------");
                AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                encoder.start(bos);
                // Each frame is shown for IMG_SLIDE_TIME, and a repeat count of 0 makes the GIF
                // loop forever.
                encoder.setDelay(MyApplication.IMG_SLIDE_TIME);
                encoder.setRepeat(0);
                // load source images
                for (int i = 0; i < MyApplication.bitmapList.size(); i++) {
                    publishProgress(String.valueOf((i + 1)));
                    countImage++;
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // Each file path only decides the orientation, and that always yields one of
                    // the two branches below, so the pixels in every frame come from bitmapList.
                    Bitmap bitmap  = BitmapFactory.decodeFile(MyApplication.arrayImagePath.get(i), bmOptions);
                    orientation = getOrientation(MyApplication.arrayImagePath.get(i));
                    if (orientation.equals("portrait")) {
                        Log.e(TAG, "scale: portrait");
                        // Portrait frames go into a 620x560 box and landscape frames into 570x640,
                        // each letterboxed on black.
                        bitmap = scalePreserveRatio(MyApplication.bitmapList.get(i),620,560);
                    } else if (orientation.equals("landscape")) {
                        Log.e(TAG, "scale: landscape");
                        bitmap = scalePreserveRatio(MyApplication.bitmapList.get(i),570,640);
                    }

                    try {
                        // Halves each side, for example 620x560 to 310x280. OPTIONS_RECYCLE_INPUT
                        // recycles the scaled bitmap once the thumbnail is made.
                        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap,bitmap.getWidth()/2,bitmap.getHeight()/2,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        encoder.addFrame(thumbnail);

                        Log.e(TAG, "AddFrame: " + countImage);
                        // The percent uses the path list size; for example, frame 3 of 4 gives 75.
                        final int percentage = (int) (((float) countImage / (MyApplication.arrayImagePath.size())) * 100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setMessage("Please wait..."+percentage+"%");
                            }
                        });


                    } catch (Exception e) {
                        // Any failure on a frame stops the loop, and the GIF is finished with only
                        // the frames added so far.
                        e.printStackTrace();
                        System.gc();
                        break;
                    }
                }
                // finish completes the GIF in the in-memory stream; the whole file is then written
                // in a single write.
                encoder.finish();
                byte[] data = bos.toByteArray();
                File file = new File(gifOutPutPath);
                // Creates the output folders on the first export.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // The finally block closes the stream even if the write throws, and the exception
                // still reaches the outer catch.
                try {
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                } finally {
                    fileOutputStream.close();
                }


            } catch (IOException e) {
                e.printStackTrace();
                // No GIF was written, so there is nothing to share.
                gifOutPutPath = null;
            }


            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The published value is the 1-based frame number, so the bar counts up to the max set
            // in doInBackground.
            dialog.setProgress(Integer.parseInt(values[0]));

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Log.e(TAG, "----------------------Complate Gif---------------------");
            // Resetting the bar and clearing dialogFlag stop onResume from showing the dialog
            // again after the export ends.
            dialog.setProgress(0);
            dialog.dismiss();
            dialogFlag = 0;
            // On a write failure the user stays on this screen with a toast instead of being sent
            // to ShareFile.
            if (gifOutPutPath == null) {
                Toast.makeText(ExportFile.this, "Saving the GIF failed", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(ExportFile.this, ShareFile.class);
            intent.putExtra("GifPath", gifOutPutPath);
            intent.putExtra("VideoPath", videoInputPath);
            intent.putExtra("filetype", 2);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }
}
