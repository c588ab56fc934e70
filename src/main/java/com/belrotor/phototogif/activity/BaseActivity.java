/*
 * Prepares a PhotoToGIF folder with Video, Gif and Audio subfolders on external storage when the
 * activity is created, loads an asset font for setMyFont, and sometimes shows a full-screen ad. It
 * also offers media helpers: reading a video's duration and size through MediaMetadataRetriever,
 * mapping files to MediaStore video URIs and back, formatting times, listing assets, deleting
 * files and copying a silent audio asset into the Audio folder. Ads load only when
 * ConnectivityReceiver reports a connection.
 */
package com.belrotor.phototogif.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrotor.phototogif.R;
import com.belrotor.phototogif.utils.ConnectivityReceiver;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    private Typeface typeface;
    private InterstitialAd mInterstitialAd;

    /**
     * Bounds for the roll in showFullscreenAds: nextInt(max) + min gives a value from 1 to 4.
     */
    final int min = 1;
    final int max = 4;

    /**
     * Returns the text from the last dot onward, dot included, so "clip.mp4" gives ".mp4"; url
     * must contain a dot, because lastIndexOf gives -1 otherwise and substring(-1) throws.
     */
    public static String getFileExtension(String url) {
        int i = url.lastIndexOf(".");
        return url.substring(i);
    }

    /**
     * Returns the last path element, so "/a/b/c.gif" gives "c.gif"; if building the File throws,
     * the error is printed and null is returned.
     */
    public static String getFileName(String strPath) {
        String filnam = null;
        try {
            File fil = new File(strPath);
            filnam = fil.getName();
        } catch (Exception exx) {
            exx.printStackTrace();
        }
        return filnam;
    }

    /**
     * Parses the duration metadata, in milliseconds, as a long; any failure, such as an unreadable
     * source or missing metadata, is printed and 0 is returned.
     */
    public static long getTotalVideoDuration(Context context, Uri videoURI) {
        long duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, videoURI);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            duration = Long.parseLong(time);
        } catch (Exception exx) {
            exx.printStackTrace();
        }
        return duration;
    }

    /**
     * Finds the MediaStore video row whose DATA column equals the file's absolute path and builds
     * its content URI from that row's id.
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no matching row, an existing file is registered by inserting a row holding only
            // its path, and the URI from insert is returned; a missing file gives null.
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Milliseconds are never printed. For example, 75000 gives "1:15", or "01:15" with padMinutes.
     */
    public static String getTimeForTrackFormat(int timeInMill, boolean padMinutes) {
        StringBuilder finalTimerString = new StringBuilder();

        // For 605500 ms, minutes is 10 and seconds is (605500 - 600000) / 1000 = 5, giving
        // "10:05"; no zero is padded because minutes is not below 10.
        int minutes = (timeInMill) / (1000 * 60);
        int seconds = (timeInMill - minutes * 60 * 1000) / 1000;

        if (padMinutes && minutes < 10) {
            finalTimerString.append("0");
        }
        finalTimerString.append(minutes + ":");
        if (seconds < 10) {
            finalTimerString.append("0" + seconds);
        } else {
            finalTimerString.append("" + seconds);
        }
        return finalTimerString.toString();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // makeAppFolder returns the path whether the folder existed or was just made, so calling
        // it three times is harmless; each call adds one subfolder.
        makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Video");
        makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Gif");
        makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Audio");
        // setMyFont applies this field as it stands, so it must be called after this line has run.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
        showFullscreenAds();
    }

    /**
     * Walks the view tree depth first, descending into every nested ViewGroup and setting the
     * loaded typeface on each TextView, including subclasses such as Button.
     */
    public void setMyFont(ViewGroup group) {
        int count = group.getChildCount();
        View v = null;
        for (int i = 0; i < count; i++) {
            v = group.getChildAt(i);
            if (v instanceof ViewGroup)
                setMyFont((ViewGroup) v);
            else if (v instanceof TextView)
                ((TextView) v).setTypeface(typeface);
        }
    }

    /**
     * Creates the folder and any missing parents under the external storage root; the path is
     * returned either way.
     */
    public String makeAppFolder(String foldername) {
        File file = new File(Environment.getExternalStorageDirectory() + "/" + foldername);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    public String makeSubAppFolder(String fullPath, String folderName) {
        File file = new File(fullPath + "/" + folderName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * Lists names directly under assetFolder; an empty listing or an IOException leaves the result
     * null rather than an empty list, so callers must check for null.
     */
    public ArrayList<String> getAssetFiles(String assetFolder) {
        ArrayList<String> assetFiles = null;
        AssetManager am = getAssets();
        try {
            String[] files = am.list(assetFolder);
            if (files.length != 0) {
                assetFiles = new ArrayList<String>();
                for (int i = 0; i < files.length; i++) {
                    Log.e(TAG, "getAssetFiles: " + files[i]);
                    assetFiles.add(files[i]);
                }
            }
        } catch (IOException e) {
            Log.e("tag", "I/O Exception", e);
        }
        return assetFiles;
    }

    /**
     * Deletes only the direct children and keeps the directory itself; a child directory that
     * still holds files stays, since File.delete fails on non-empty directories. A path that is
     * not a directory is ignored.
     */
    public void deleteTemp(String filepath) {
        try {
            File dir = new File(filepath);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    Log.e(TAG, "deleteTemp: " + children[i]);
                    new File(dir, children[i]).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats strPath as a full File path rather than a name in the app's private files, and
     * returns false whether or not the delete succeeded.
     */
    @Override
    public boolean deleteFile(String strPath) {
        try {

            File fdelete = new File(strPath);
            fdelete.delete();
            Log.e(TAG, "deleteFile: " + strPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getTotalTime(long milliSeconds) {
        String totalTimeString = null;
        try {

            // Each unit is taken modulo the next larger one, so 3723000 ms gives "01:02:03"; hours
            // wrap at 24, so 25 hours shows as "01:00:00".
            long hours = TimeUnit.MILLISECONDS.toHours(milliSeconds) % 24;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60;

            totalTimeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalTimeString;
    }

    /**
     * Missing or non-numeric width metadata makes parseInt throw NumberFormatException, a subclass
     * of IllegalArgumentException, so the result is 0.
     */
    public long getVideoWidth(String pathOfVideo) {
        long videoWidth = 0;
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(pathOfVideo);
            videoWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            metaRetriever.release();

        } catch (IllegalArgumentException | IOException exx) {
            exx.printStackTrace();
        }
        return videoWidth;
    }

    /**
     * Same as getVideoWidth but with the height key, returning 0 when the height can't be read.
     */
    public long getVideoHeight(String pathOfVideo) {
        long videoHeight = 0;
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(pathOfVideo);
            videoHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            metaRetriever.release();

        } catch (IllegalArgumentException | IOException exx) {
            exx.printStackTrace();
        }
        return videoHeight;
    }

    /**
     * Removes the MediaStore row whose DATA equals the file's path, found with the same lookup as
     * getVideoContentUri; with no such row nothing is deleted, and errors are printed rather than
     * thrown.
     */
    public void deleteVideoContentUri(Context ctx, File file) {
        try {
            String filePath = file.getAbsolutePath();
            Cursor cursor = ctx.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=? ",
                    new String[]{filePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
                ctx.getContentResolver().delete(videoUri, null, null);
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the DATA value from the first row of the query on videoUri, an image's or a video's.
     */
    protected String convertMediaUriToPath(Uri videoUri) {
        String[] proj = { MediaStore.Video.Media.DATA };
        Cursor cursor = getContentResolver().query(videoUri, proj, null, null, null);
        // Nothing in this method is caught, so a result without the DATA column makes
        // getColumnIndexOrThrow throw to the caller.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);

        cursor.close();

        return path;
    }

    public boolean hasCamera() {
        // FEATURE_CAMERA_ANY is true when the device has any camera, front, back or external.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public void showFullscreenAds() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (isConnected) {
            Random random = new Random();
            // Only 3 of the values 1 to 4 triggers the ad, so a connected device loads one on
            // about a quarter of creations.
            int number = random.nextInt(max) + min;
            Log.e(TAG, "showFullscreenAds: " + number);
            if (number == 3) {
                fullscreenAds();
            }
            Log.e(TAG, "FullscreenAds. Internet Connected: ");
        } else {
            Log.e(TAG, "FullscreenAds. No Internet Connected: ");
        }
    }

    /**
     * Offline, the view's visibility is left unchanged and nothing loads; the request marks three
     * device ids from string resources as test devices.
     */
    public void showBannerAds(AdView mAdView) {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (isConnected) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(getResources().getString(R.string.testing_ads_deviseIDMI))
                    .addTestDevice(getResources().getString(R.string.testing_ads_deviseIDSamsung))
                    .addTestDevice(getResources().getString(R.string.testing_ads_deviseIDLenovo))
                    .build();
            mAdView.loadAd(adRequest);

            Log.e(TAG, "BannerAds. Internet Connected: ");
        } else {
            Log.e(TAG, "BannerAds. No Internet Connected: ");
        }
    }

    /**
     * Each call builds a new interstitial that replaces mInterstitialAd, using the same test
     * devices as the banner.
     */
    public void fullscreenAds() {
        // Create the InterstitialAd and set it up.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.testing_ads_deviseIDMI))
                .addTestDevice(getResources().getString(R.string.testing_ads_deviseIDSamsung))
                .addTestDevice(getResources().getString(R.string.testing_ads_deviseIDLenovo))
                .build();

        // Begin loading your interstitial.
        mInterstitialAd.loadAd(adRequest);

        // The ad is shown as soon as it finishes loading.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });
    }

    private void showInterstitial() {
        // Show the ad if it's ready
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Copies the asset audio/muteAudio.m4a to PhotoToGIF/Audio/muteAudio.m4a, replacing any file
     * already there; the folders are made first so the output stream can open.
     */
    public void copyAssets() {
        makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Audio");
        AssetManager assetManager = getAssets();
        InputStream in = null;
        try {
            in = assetManager.open("audio/muteAudio.m4a");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Target audio file
        File audioFolder = new File(makeSubAppFolder(makeAppFolder("PhotoToGIF"), "Audio"));
        File file = new File(audioFolder, "muteAudio.m4a");

        // Create a new file output stream
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The input stream is already open, so it is closed before returning.
            try {
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return;
        }
// Read input bytes and write output bytes until the loop exits
        byte[] buffer = new byte[1024];
        int read;

        try {
            // read returns -1 at the end of the asset, which ends the loop; the 1024-byte buffer
            // keeps memory use fixed whatever the file size.
            while ((read = in.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

// Close both streams
        try {
            in.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
