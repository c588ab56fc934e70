/*
 * Drives ImageActivity's save from its button to the export screen, then reads the written MP4
 * back with mp4parser to check its tracks and lengths. One test follows the whole path: the media
 * row for the video, the copied silent track, and the cleanup when the export screen is left. The
 * other blocks the sound step and checks that the video stays and a toast reports the failure.
 */
package com.belrotor.phototogif.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.belrotor.phototogif.Host;
import com.belrotor.phototogif.MyApplication;
import com.belrotor.phototogif.R;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Track length in seconds is the sum of the sample durations over the track's timescale; for
     * example, 12 samples of 1000 units at a timescale of 30000 give 0.4.
     */
    private static double seconds(Track track) {
        long total = 0;
        for (long duration : track.getSampleDurations()) {
            total += duration;
        }
        return (double) total / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void saveWritesTheVideoWithSoundAndOpensTheExportScreen() throws Exception {
        Host.start();
        MyApplication.arrayImagePath.add(Host.photo(folder.getRoot(), "wide.jpg", 80, 40, Color.RED));
        MyApplication.arrayImagePath.add(Host.photo(folder.getRoot(), "tall.jpg", 40, 80, Color.BLUE));
        ImageActivity screen = Robolectric.buildActivity(ImageActivity.class).setup().get();
        Host.advance(20);
        View slider = screen.findViewById(R.id.rangeseekbar);
        // Touching the slider's far end sets 200 ms a photo, as SlideshowTest checks.
        Host.touch(slider, 1f);

        screen.findViewById(R.id.btnSave).performClick();
        // The save ends later than the click, so this waits until some activity has been started
        // before reading it.
        Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent export = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExportFile.class.getName(), export.getComponent().getClassName());
        assertEquals("content", export.getData().getScheme());
        // The export screen gets a content URI, and its _data column gives the path of the file on
        // disk.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
                .query(export.getData(), new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        String path = row.getString(0);
        row.close();

        File videoFolder = new File(Environment.getExternalStorageDirectory(), "PhotoToGIF/Video");
        // Exactly one file is in the video folder, and the silent track has been copied out of the
        // assets into the audio folder.
        assertEquals(1, videoFolder.list().length);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PhotoToGIF/Audio/muteAudio.m4a").isFile());
        Movie movie = MovieCreator.build(path);
        // The first track is the picture and the second the sound; the sound may differ from 0.1 s
        // by up to 0.03 s.
        Track video = movie.getTracks().get(0);
        Track sound = movie.getTracks().get(1);
        assertEquals("vide", video.getHandler());
        // Two photos at 0.2 s each, 30 frames a second.
        assertEquals(12, video.getSamples().size());
        assertEquals(0.4, seconds(video), 0.001);
        assertEquals("soun", sound.getHandler());
        assertEquals(0.1, seconds(sound), 0.03);

        ExportFile exportFile = Robolectric.buildActivity(ExportFile.class, export).setup().get();
        // Leaving the export screen empties the bitmap list and deletes the video's media row, so
        // the same URI then finds no rows.
        exportFile.onBackPressed();
        assertTrue(MyApplication.bitmapList.isEmpty());
        Cursor gone = RuntimeEnvironment.getApplication().getContentResolver()
                .query(export.getData(), null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
    }

    @Test
    public void aSaveWhoseSoundTrackCannotBeAddedKeepsTheVideoAndSaysSo() throws Exception {
        Host.start();
        // Storage where the silent track's copy should go holds a folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PhotoToGIF/Audio/muteAudio.m4a").mkdirs());
        MyApplication.arrayImagePath.add(Host.photo(folder.getRoot(), "wide.jpg", 80, 40, Color.RED));
        ImageActivity screen = Robolectric.buildActivity(ImageActivity.class).setup().get();

        screen.findViewById(R.id.btnSave).performClick();
        // Waits until the progress dialog no longer shows; by then no screen has started and a
        // toast names the failure.
        Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Saving the video failed", ShadowToast.getTextOfLatestToast());
        File[] videos = new File(Environment.getExternalStorageDirectory(), "PhotoToGIF/Video").listFiles();
        assertEquals(1, videos.length);
        // With the slider untouched each photo shows for a second, so the one photo gives 30
        // frames at 30 a second.
        assertEquals(30, MovieCreator.build(videos[0].getPath()).getTracks().get(0).getSamples().size());
    }
}
