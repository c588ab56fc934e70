/*
 * Checks BaseActivity's static path and time helpers and, on a set-up screen, its asset listing
 * and its removal of files in a JUnit temporary folder.
 */
package com.belrotor.phototogif.activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileNamesAndTimeFormats() {
        // Only the last dot counts, so the dot in the folder a.b is passed over: the extension is
        // .mp4 and the name is clip.mp4.
        assertEquals(".mp4", BaseActivity.getFileExtension("/a.b/clip.mp4"));
        assertEquals("clip.mp4", BaseActivity.getFileName("/a.b/clip.mp4"));
        // 75000 ms is 1 min 15 s and false leaves the minutes unpadded; with true, 65000 ms pads
        // to 01:05.
        assertEquals("1:15", BaseActivity.getTimeForTrackFormat(75000, false));
        assertEquals("01:05", BaseActivity.getTimeForTrackFormat(65000, true));
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals("01:02:05", screen.getTotalTime(3725000));
        // 3725000 ms is 1 h 2 min 5 s; 25 hours reads 01:00:00, so the hour field wraps past 24.
        assertEquals("01:00:00", screen.getTotalTime(25 * 3600000L));
    }

    @Test
    public void assetListsAndTempCleanup() throws Exception {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals(Collections.singletonList("muteAudio.m4a"), screen.getAssetFiles("audio"));
        // A missing asset folder gives null, not an empty list.
        assertNull(screen.getAssetFiles("none"));

        folder.newFile("a.tmp");
        folder.newFolder("full");
        folder.newFile("full/b.tmp");
        screen.deleteTemp(folder.getRoot().getPath());
        // The subfolder survives deleteTemp while the loose file goes; after deleteFile on b.tmp
        // the subfolder is empty.
        assertArrayEquals(new String[]{"full"}, folder.getRoot().list());
        screen.deleteFile(new File(folder.getRoot(), "full/b.tmp").getPath());
        assertEquals(0, new File(folder.getRoot(), "full").list().length);
    }
}
