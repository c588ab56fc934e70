/*
 * Shows the user's selected images full screen as a timed slideshow, and on save turns them into
 * an MP4 video with a short silent audio track, which it then hands to ExportFile. The slideshow
 * starts through a chain of posts: onPostCreate, then delayedHide, then hide, then
 * mHidePart2Runnable, then startSlideshow. From there mSlideshowRunnable reposts itself until
 * show() or onStop cancels it. Saving runs three AsyncTasks in order: copyImageINBackground scales
 * every path in MyApplication.arrayImagePath into MyApplication.bitmapList, EncodingTask encodes
 * those bitmaps, and addAudioTask muxes in audio and calls updateUri. One progress dialog spans
 * all three tasks, and dialogFlag records whether the pipeline is still running.
 */
package com.belrotor.phototogif.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrotor.phototogif.MyApplication;
import com.belrotor.phototogif.R;
import com.belrotor.phototogif.draw.SlideShow;
import com.belrotor.phototogif.encoding.SlideEncoder;
import com.belrotor.phototogif.encoding.SoundFile;
import com.belrotor.phototogif.utils.CustomTypefaceSpan;
import com.belrotor.phototogif.utils.SimpleTooltip;
import com.belrotor.phototogif.utils.SimpleTooltipUtils;
import com.belrotor.phototogif.utils.Utils;
import com.belrotor.phototogif.view.RangeSeekbar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.coremedia.iso.boxes.Container;
import com.google.android.gms.ads.AdView;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.dash.DashSource;

public class ImageActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ImageActivity";
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Milliseconds between slides. It is static, so it outlives the instance; onCreate resets it
     * to 1000 and the seekbar sets it to the chosen seconds times 1000.
     */
    private static int SLIDESHOW_DELAY;
    /**
     * When true, the slideshow halts and calls show() once stepping wraps back to
     * firstImagePosition; onCreate always sets it false.
     */
    private static boolean STOP_ON_COMPLETE;
    /**
     * Selects previousImage instead of nextImage in followingImage.
     */
    private static boolean REVERSE_ORDER;
    private static boolean RANDOM_ORDER;
    private static boolean IMAGE_DETAILS;
    /**
     * Kept apart from mHideHandler so that stopSlideshow can cancel slide callbacks without
     * touching pending show or hide posts.
     */
    private final Handler mSlideshowHandler = new Handler();
    private ImageView mContentView;
    private boolean mVisible;
    private final Handler mHideHandler = new Handler();
    /**
     * Posted by show() after UI_ANIMATION_DELAY and cancelled by hide(), so a late show cannot
     * bring the action bar back after a hide; the null check covers activities without a support
     * action bar.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    /**
     * Index into MyApplication.arrayImagePath of the image on screen; it starts at 0 because
     * nothing assigns it before loadImage in onCreate.
     */
    private int imagePosition;
    /**
     * Never assigned, so it stays 0; the stop-on-complete check therefore compares against the
     * first path.
     */
    private int firstImagePosition;
    private ImageView btnBack, btnSave;
    private RangeSeekbar rangeSeekbar;
    /**
     * Second half of hide(): it enters sticky immersive mode and only then starts the slideshow,
     * so slides advance only after a hide has run.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            startSlideshow();
        }
    };
    /**
     * Each run posts at most one follow-up, so only one chain of slides is ever queued. Example
     * with STOP_ON_COMPLETE and three images from index 0: it shows 1, 2 and 0, then stops and
     * calls show().
     */
    private final Runnable mSlideshowRunnable = new Runnable() {
        @Override
        public void run() {
            followingImage();
            if (STOP_ON_COMPLETE && imagePosition == firstImagePosition) {
                show();
            } else {
                // Queue next slide
                queueSlide();
            }
        }
    };
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Seconds per slide as picked on the seekbar; it is copied into MyApplication.SLIDE_TIME when
     * saving starts, so later slides do not affect a save in progress.
     */
    private float speed = 1;
    private ProgressDialog dialog;
    /**
     * Set to 1 when the save pipeline starts and back to 0 in addAudioTask.onPostExecute; onResume
     * re-shows the dialog while it is 1.
     */
    private int dialogFlag;
    private LinearLayout toolbar;
    private TextView toolbarTitle;
    private View view;
    private Uri mVideoUri;
    /**
     * Stays 0 until the seekbar first reports a slide; SLIDESHOW_DELAY is derived from it only
     * inside onSlide.
     */
    private float mVideoPlaybackSpeed;
    private AdView mAdView;
    SpannableString ss;


    /**
     * Wraps msg in a span covering its full length that applies the font asset; the result is also
     * kept in the field ss, and the typeface is loaded again from assets on every call.
     */
    private SpannableString setStyle(String msg) {
        ss = new SpannableString(msg);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
        ss.setSpan(new RelativeSizeSpan(1.0f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", typeFace), 0, ss.length(),
                0);
        return ss;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);
        mVisible = true;
        toolbar = findViewById(R.id.my_toolbar);
        btnBack = toolbar.findViewById(R.id.btnBack);
        btnSave = toolbar.findViewById(R.id.btnSave);
        toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("Video Speed");
        btnSave.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        setMyFont(findViewById(android.R.id.content));

        //Ads
        mAdView = findViewById(R.id.adViewMain);
        showBannerAds(mAdView);

        mContentView = findViewById(R.id.fullscreen_content);
        // Static fields keep values from a previous instance, so each creation resets them before
        // the first image is loaded.
        SLIDESHOW_DELAY = 1000;
        STOP_ON_COMPLETE = false;
        REVERSE_ORDER = false;
        RANDOM_ORDER = false;
        IMAGE_DETAILS = false;
        // Displays the image at imagePosition, which is 0 here, before the slideshow has started.
        loadImage();

        dialog = new ProgressDialog(this);
        dialog.setTitle(setStyle("Scale images..."));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        rangeSeekbar = findViewById(R.id.rangeseekbar);
        // Maps seekbar positions 0 to 8 onto 3, 2.5, 2, 1.5, 1, 0.8, 0.6, 0.4 and 0.2 seconds,
        // stored as a float and as IMG_SLIDE_TIME in milliseconds. Any other index leaves the
        // previous values in place.
        rangeSeekbar.setOnSlideListener(new RangeSeekbar.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                try {
                    if (index == 0) {
                        mVideoPlaybackSpeed = 3f;
                        speed = 3f;
                        MyApplication.IMG_SLIDE_TIME = 3000;
                    } else if (index == 1) {
                        mVideoPlaybackSpeed = 2.5f;
                        speed = 2.5f;
                        MyApplication.IMG_SLIDE_TIME = 2500;
                    } else if (index == 2) {
                        mVideoPlaybackSpeed = 2f;
                        speed = 2f;
                        MyApplication.IMG_SLIDE_TIME = 2000;
                    } else if (index == 3) {
                        mVideoPlaybackSpeed = 1.5f;
                        speed = 1.5f;
                        MyApplication.IMG_SLIDE_TIME = 1500;
                    } else if (index == 4) {
                        mVideoPlaybackSpeed = 1f;
                        speed = 1f;
                        MyApplication.IMG_SLIDE_TIME = 1000;
                    } else if (index == 5) {
                        mVideoPlaybackSpeed = .8f;
                        speed = .8f;
                        MyApplication.IMG_SLIDE_TIME = 800;
                    } else if (index == 6) {
                        mVideoPlaybackSpeed = .6f;
                        speed = .6f;
                        MyApplication.IMG_SLIDE_TIME = 600;
                    } else if (index == 7) {
                        mVideoPlaybackSpeed = .4f;
                        speed = .4f;
                        MyApplication.IMG_SLIDE_TIME = 400;
                    } else if (index == 8) {
                        mVideoPlaybackSpeed = .2f;
                        speed = .2f;
                        MyApplication.IMG_SLIDE_TIME = 200;
                    }
                } catch (IllegalArgumentException ie) {
                    ie.printStackTrace();
                }
                // For example, index 5 gives 0.8 × 1000 = 800 ms; the new delay only takes effect
                // for the next slide queued by queueSlide.
                SLIDESHOW_DELAY = (int) (mVideoPlaybackSpeed * 1000);
                Log.e(TAG, "onSlide: " + SLIDESHOW_DELAY);
            }
        });

        view = getWindow().getDecorView().findViewById(R.id.motionhint);
        // A modal tooltip anchored above the motionhint view; it is dismissed by touch or by the
        // timer below.
        final SimpleTooltip tooltip = new SimpleTooltip.Builder(getApplicationContext())
                .anchorView(view)
                .gravity(Gravity.TOP)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .modal(true)
                .transparentOverlay(false)
                .animated(true)
                .animationDuration(500L)
                .animationPadding(SimpleTooltipUtils.pxFromDp(5))
                .contentView(R.layout.tooltip_custom)
                .textColor(getResources().getColor(R.color.back_button_color))
                .build();
        tooltip.show();
        // Closes the tooltip after 5 seconds if the user has not already dismissed it; the 100 ms
        // ticks do nothing.
        new CountDownTimer(5000, 100) {
            @SuppressLint("LongLogTag")
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (tooltip.isShowing()) {
                    tooltip.dismiss();
                }
            }
        }.start();

        // Clears bitmapList first so a second save does not append to the bitmaps of the first,
        // and sets dialogFlag so the dialog survives a pause and resume.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.show();
                dialogFlag = 1;
                MyApplication.bitmapList.clear();
                new copyImageINBackground().execute("");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Cancels pending slides while the activity is not visible; onStart does not restart them, and
     * the only path that starts the slideshow again is hide().
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopSlideshow();
    }

    /**
     * Steps forward with wrap-around until testCurrentIsImage accepts a position. Returning to the
     * starting index means no other image exists, and the activity then backs out. With one path
     * at index 0, the step goes to 1, wraps to 0, equals current, and onBackPressed runs; an empty
     * list takes the same route.
     */
    private void nextImage() {
        int current = imagePosition;
        do {
            imagePosition++;
            if (imagePosition >= MyApplication.arrayImagePath.size()) {
                imagePosition = 0;
            }
            if (imagePosition == current) {
                onBackPressed();
                return;
            }
        } while (!testCurrentIsImage());
        loadImage();
    }

    /**
     * Mirror of nextImage: stepping below 0 wraps to the last index, so with three paths, index 0
     * goes to 2.
     */
    private void previousImage() {
        int current = imagePosition;
        do {
            imagePosition--;
            if (imagePosition < 0) {
                imagePosition = MyApplication.arrayImagePath.size() - 1;
            }
            if (imagePosition == current) {
                onBackPressed();
                return;
            }
        } while (!testCurrentIsImage());
        loadImage();
    }

    private void followingImage() {
        if (REVERSE_ORDER) {
            previousImage();
        } else {
            nextImage();
        }
    }

    /**
     * Returns true for every position, so the stepping loops always stop after a single step.
     */
    private boolean testCurrentIsImage() {
        return true;
    }

    /**
     * Decodes only the bounds first to read the size, halves the sample size when either side
     * exceeds 3379, and shrinks the result further if it still exceeds that limit. Example:
     * 8000×6000 decodes at 4000×3000, which is still too big, so it is scaled to 3379×2534 using
     * the original sides. A decode failure is caught and printed, and the previous image stays on
     * screen.
     */
    private void loadImage() {
        try {
            Bitmap image;
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(MyApplication.arrayImagePath.get(imagePosition), options);

            // Calculate inSampleSize
            int width = options.outWidth;
            int height = options.outHeight;
            int inSampleSize = 1;
            if (width > 3379 || height > 3379) {
                inSampleSize = 2;
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = inSampleSize;
            decodeOptions.inTempStorage = new byte[32 * 1024];
            image = BitmapFactory.decodeFile(MyApplication.arrayImagePath.get(imagePosition), decodeOptions);

            if (image.getWidth() > 3379 || image.getHeight() > 3379) {
                int max = Math.max(width, height);
                image = Bitmap.createScaledBitmap(image,
                        3379 * width / max,
                        3379 * height / max,
                        false);
            }
            mContentView.setImageBitmap(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The hide posted here 100 ms after creation is what starts the slideshow, through
     * mHidePart2Runnable.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100);
    }

    /**
     * Cancels any pending action-bar show, then posts the immersive switch and slideshow start
     * after UI_ANIMATION_DELAY.
     */
    private void hide() {
        mVisible = false;

        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Stops the slideshow and cancels a pending mHidePart2Runnable, which would otherwise restart
     * it, before posting the action-bar show.
     */
    private void show() {
        // Show the action bar
        stopSlideshow();
        mVisible = true;

        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Removes an earlier pending hide so that only one is queued, timed from the latest call.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Removing first prevents two self-reposting chains, which would advance slides twice as
     * often.
     */
    private void startSlideshow() {
        mSlideshowHandler.removeCallbacks(mSlideshowRunnable);
        queueSlide();
    }

    /**
     * Reads SLIDESHOW_DELAY at posting time, so a seekbar change applies from the next slide on.
     */
    private void queueSlide() {
        mSlideshowHandler.postDelayed(mSlideshowRunnable, SLIDESHOW_DELAY);
    }

    /**
     * Cancels only the queued slide; show and hide posts on mHideHandler are unaffected.
     */
    private void stopSlideshow() {
        mSlideshowHandler.removeCallbacks(mSlideshowRunnable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when a content URI cannot be opened; a null scheme also throws here and
     * returns false. Other schemes skip the check. The true result only means the async load was
     * started: ExportFile is launched and this activity finishes only when the media source loads,
     * and a load error is just logged.
     */
    private boolean updateUri(Uri uri) {

        if (uri != null) {
            updateUri(null);

            // check if URI exists
            try {
                if (uri.getScheme().equals("content")) {
                    ContentResolver cr = getContentResolver();
                    InputStream test = cr.openInputStream(uri);
                    test.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            Utils.uriToMediaSourceAsync(this, uri, new Utils.MediaSourceAsyncCallbackHandler() {
                @Override
                public void onMediaSourceLoaded(MediaSource mediaSource) {
                    String name = uri.toString();
                    if (mediaSource instanceof DashSource) {
                        name = "DASH: " + name;
                    }

                    mVideoUri = uri;
                    SLIDESHOW_DELAY = 1000;

                    startActivity(new Intent(ImageActivity.this, ExportFile.class).setData(mVideoUri));
                    finish();
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }

                @Override
                public void onException(Exception e) {
                    Log.e(TAG, "Error loading video", e);
                }
            });
        }

        return true;
    }

    /**
     * Also reached from nextImage and previousImage when no other image remains, so running out of
     * images clears the shared selection and any scaled bitmaps.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MyApplication.arrayImagePath.clear();
        MyApplication.bitmapList.clear();
    }

    /**
     * The output path is fixed, with a millisecond timestamp, when the task object is created on
     * the UI thread.
     */
    class EncodingTask extends AsyncTask<Void, String, Void> {
        File outputFile = new File(makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Video") + "/Vid_" + System.currentTimeMillis() + ".mp4");

        EncodingTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            copyAssets(); // Copies the silent track that addAudioTask adds

            SlideEncoder slideEncoder = new SlideEncoder();
            try {
                slideEncoder.prepareEncoder(outputFile);

                // The maximum is the number of bitmaps actually scaled, which can be fewer than
                // the selected paths if some failed to load.
                dialog.setMax(MyApplication.bitmapList.size());

                for (int idx = 0; idx < MyApplication.bitmapList.size(); ++idx) {
                    publishProgress("" + (idx + 1));
                    SlideShow.init();
                    Bitmap prevBm = null;
                    if (idx > 0) {
                        prevBm = MyApplication.bitmapList.get(idx - 1);
                    }
                    Bitmap curBm = MyApplication.bitmapList.get(idx);
                    // Each bitmap is written as round(FRAME_PER_SEC × SLIDE_TIME) frames;
                    // SLIDE_TIME holds the seekbar seconds, so a 2.5 s choice yields 2.5 times as
                    // many frames as a one-second slide. Draining before each frame clears pending
                    // encoder output before more input is fed in.
                    for (int frameIdx = 0; frameIdx < Math.round(MyApplication.FRAME_PER_SEC * MyApplication.SLIDE_TIME); ++frameIdx) {
                        slideEncoder.drainEncoder(false);
                        slideEncoder.generateFrame(curBm, curBm);
                    }
                }

                // The true flag marks the end of the stream so the encoder finishes the file;
                // releaseEncoder runs in finally even after an IOException.
                slideEncoder.drainEncoder(true);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                slideEncoder.releaseEncoder();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            dialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Always chains into muxing, even if encoding threw, and passes along the file just
            // written.
            new addAudioTask(outputFile).execute();
        }
    }

    class addAudioTask extends AsyncTask<Void, String, Void> {

        /**
         * Both file names are taken from the clock when each task is created. This muxed file is
         * the one handed on to ExportFile; the encoder's file is deleted in onPostExecute once muxing
         * has succeeded.
         */
        String outputFile = makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Video") + "/Vid_" + System.currentTimeMillis() + ".mp4";
        /**
         * Fixed location of the silent track that copyAssets places in the Audio subfolder; the
         * task only logs whether it exists and carries on either way.
         */
        String audioFile = makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Audio") + "/muteAudio.m4a";
        List<File> audioFiles;
        File inputVideo;
        /**
         * Becomes true only after the container has been written and the channel closed;
         * onPostExecute uses it to choose between deleting the intermediate file and reporting
         * failure.
         */
        boolean muxed;

        public addAudioTask(File outputFile) {
            inputVideo = outputFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                audioFiles = new LinkedList<>();
                File fil = new File(audioFile);
                if (fil.exists()) {
                    Log.e(TAG, "File exist");
                } else {
                    Log.e(TAG, "File not exist");
                }
                String videoFile = inputVideo.getPath();

                // Any failure from here on, whether reading the audio, parsing the video or
                // writing the output, lands in the catch below and leaves muxed false.
                SoundFile soundFile = SoundFile.create(audioFile, null);
                // write a short audio clip to a temp file
                File audioTempFile = File.createTempFile("" + System.currentTimeMillis(), ".mp4", getExternalCacheDir());
                soundFile.writeFile(audioTempFile, 0, 0.1f);
                //add Audio
                audioFiles.add(audioTempFile);
                //Create Empty mp4
                Movie movie = new Movie();
                //Retrive source mp4
                Movie video = MovieCreator.build(videoFile);
                //Retrive source audio
                List<Movie> audios = new LinkedList<>();
                // The list holds only the single temporary clip, so one audio movie is parsed.
                for (File audioFile : audioFiles) {
                    audios.add(MovieCreator.build(new FileDataSourceImpl(audioFile)));
                }
                //add video into new container mp4
                for (Track movieTrack : video.getTracks()) {
                    // All tracks of the encoded video are copied unchanged into the new movie.
                    movie.addTrack(movieTrack);
                }

                List<Track> audioTracks = new LinkedList<>();
                //add audio into new container mp4
                for (Movie audioMovie : audios) {
                    audioTracks.addAll(audioMovie.getTracks());
                }
                //list of tracks add into movie
                if (!audioTracks.isEmpty()) {
                    // AppendTrack joins the audio tracks end to end into one track; with no audio
                    // tracks, the output holds video only.
                    movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                //build mp4 container
                Container out = new DefaultMp4Builder().build(movie);
                //open output file
                FileChannel fc = new RandomAccessFile(outputFile, "rw").getChannel();
                //store into
                out.writeContainer(fc);
                fc.close();
                muxed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;


        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Log.e(TAG, "----------------------Complate Video---------------------");

            try {
                // Deletes the intermediate encoder output once muxing has succeeded; after a
                // failure it is kept, as the only copy of the video.
                if (muxed) {
                    inputVideo.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Cleared before either branch so that onResume no longer re-shows the dialog once the
            // pipeline has finished.
            dialogFlag = 0;
            if (!muxed) {
                Toast.makeText(ImageActivity.this, "Saving the video failed", Toast.LENGTH_LONG).show();
                return;
            }
            updateUri(getVideoContentUri(getApplicationContext(), new File(outputFile)));

        }
    }

    /**
     * Scales so the longer side becomes 620 px while keeping the aspect ratio, and enlarges
     * smaller images too. Examples: 1240×930 gives ratio 2, so 620×465; 800×1600 gives 310×620;
     * 310×200 gives ratio 0.5, so 620×400; a square becomes 620×620. Fractions are truncated by
     * the int cast, and filtering is on.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        float ratio;
        float width = bm.getWidth();
        float height = bm.getHeight();
        if (width > height) {
            // landscape
            ratio = width / 620;
            if (ratio == 0) {
                Log.e(TAG, "ratio 0: WIDTH: " + width + "/620= " + ratio);
                ratio = 2;
            }
            width = 620;
            height = height / ratio;
        } else if (height > width) {
            // portrait
            ratio = height / 620;
            if (ratio == 0) {
                Log.e(TAG, "ratio 0: HEIGHT: " + height + "/620= " + ratio);
                ratio = 2;
            }
            height = 620;
            width = width / ratio;
        } else {
            // square
            height = 620;
            width = 620;
        }
        Log.e("Pictures", "after scaling Width and height are " + width + "X" + height);
        Bitmap bitmap = Bitmap.createScaledBitmap(bm, (int) width, (int) height, true);
        Log.e(TAG, "doInBackground: add to bitmap  width " + bitmap.getWidth() + "height " + bitmap.getHeight());
        return bitmap;
    }

    /**
     * First stage of saving. It loads each selected path at original size through Glide, scales
     * it, and appends it to bitmapList in path order. A load that is interrupted or fails is
     * printed and skipped, so the list can be shorter than the paths.
     */
    private class copyImageINBackground extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Video");
            // SLIDE_TIME is fixed here from the seekbar choice before EncodingTask reads it to
            // count frames.
            MyApplication.SLIDE_TIME = speed;
            // Dialog changes are made on the UI thread, since doInBackground runs on a worker
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setMax(MyApplication.arrayImagePath.size());
                    dialog.setTitle(setStyle("Scale images..."));
                }
            });
            for (int i = 0; i < MyApplication.arrayImagePath.size(); i++) {
                try {
                    publishProgress("" + (i + 1));
                    // get() blocks this worker thread until Glide delivers the bitmap, which keeps
                    // the bitmaps in path order.
                    Bitmap b = Glide.with(getApplicationContext())
                            .load(MyApplication.arrayImagePath.get(i))
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                    int width = b.getWidth();
                    int height = b.getHeight();

                    Log.e("Pictures", "Width and height are " + i + " " + width + "X" + height);

                    MyApplication.bitmapList.add(scaleBitmap(b));

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            dialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Resets the same dialog for the encoding phase and starts EncodingTask, so encoding
         * begins only after all images have been scaled.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dialog.setProgress(0);
            dialog.setTitle(setStyle("Generate video..."));
            new EncodingTask().execute();
        }
    }

    /**
     * Re-shows the progress dialog when the save pipeline is still running, since dialogFlag is 1
     * from the save click until muxing finishes.
     */
    @Override
    protected void onResume() {
        if (dialog != null) {
            if (dialogFlag == 1) {
                dialog.show();
            }
        }
        super.onResume();
    }
}
