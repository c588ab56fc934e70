/*
 * Checks how the app starts. MainActivity opens the system photo picker and turns its result into
 * the slideshow's path list. ShareFile, used as a plain screen, shows its ad banner only while a
 * network is active, and after it starts the app folders exist and its title uses the app font.
 */
package com.belrotor.phototogif.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.belrotor.phototogif.Host;
import com.belrotor.phototogif.MyApplication;
import com.belrotor.phototogif.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * Adds a row to the images table of the media provider in use and returns its item URI, which
     * the picker result carries in place of a file path.
     */
    private Uri enter(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void pickedPhotosOpenTheSlideshowInOrderAndACancelClosesTheApp() throws Exception {
        String first = Host.photo(folder.getRoot(), "a.jpg", 40, 30, Color.RED);
        String second = Host.photo(folder.getRoot(), "b.jpg", 30, 40, Color.BLUE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On setup, MainActivity at once starts the picker for a result, asking for any image type
        // with several allowed.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // The clip data holds two URIs, a then b; the screen maps each back to its _data path and
        // keeps that order.
        ClipData clip = ClipData.newRawUri("photos", enter(first));
        clip.addItem(new ClipData.Item(enter(second)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals(ImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList(first, second), MyApplication.arrayImagePath);
        assertTrue(main.isFinishing());

        // Clears the starts left from the first screen, so the next read sees only the second
        // screen's picker.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity cancelled = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The picker intent is answered with a cancel and no data: nothing else starts and the
        // screen finishes.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());
    }

    /**
     * Builds a ShareFile screen for a video and returns its banner ad view; the network state at
     * build time decides what the banner does.
     */
    private AdView banner() {
        Intent intent = new Intent().putExtra("filetype", 1).putExtra("VideoPath", "/none.mp4");
        return Robolectric.buildActivity(ShareFile.class, intent).setup().get().findViewById(R.id.adViewMain);
    }

    @Test
    public void bannerShowsAndLoadsOnlyWhenConnected() {
        AdView connected = banner();
        assertEquals(View.VISIBLE, connected.getVisibility());
        assertTrue(connected.isLoading());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the banner is hidden and no ad request starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        AdView offline = banner();
        assertEquals(View.GONE, offline.getVisibility());
        assertFalse(offline.isLoading());
    }

    @Test
    public void aScreenStartMakesTheAppFoldersAndUsesTheAppFont() {
        // The intent carries no file type, yet the screen starts, and afterwards the Video, Gif
        // and Audio folders exist under PhotoToGIF.
        Activity screen = Robolectric.buildActivity(ShareFile.class, new Intent().putExtra("VideoPath", "/none.mp4"))
                .setup().get();
        for (String sub : new String[]{"Video", "Gif", "Audio"}) {
            assertTrue(sub, new File(Environment.getExternalStorageDirectory(), "PhotoToGIF/" + sub).isDirectory());
        }
        TextView title = screen.findViewById(R.id.toolbarTitle);
        // The title's typeface comes from the app's font asset, whose path the host keeps as the
        // family name.
        assertEquals("fonts/aftaserifthin.otf",
                shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
    }
}
