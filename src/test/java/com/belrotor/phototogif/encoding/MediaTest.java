/*
 * Checks two encoding pieces: SoundFile cutting a span of the bundled silent AAC track into its
 * own MP4, and SlideShow drawing a slide's photo into a square frame.
 */
package com.belrotor.phototogif.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belrotor.phototogif.draw.SlideShow;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes start to end seconds of the silent asset into file, reads it back, checks that its
     * first track is sound and returns that track's sample count.
     */
    private int frames(File file, float start, float end) throws Exception {
        SoundFile.create("src/main/assets/audio/muteAudio.m4a", null).writeFile(file, start, end);
        List<Track> tracks = MovieCreator.build(file.getPath()).getTracks();
        assertEquals("soun", tracks.get(0).getHandler());
        return tracks.get(0).getSamples().size();
    }

    @Test
    public void soundFileWritesTheWholeFramesThatStartInTheSpan() throws Exception {
        // AAC frames of 1024 samples at 44.1 kHz: 0 s to 0.1 s holds the starts of frames 0 to 4,
        // 1 s to 1.5 s those of frames 44 to 64.
        assertEquals(5, frames(folder.newFile("head.mp4"), 0, 0.1f));
        assertEquals(21, frames(folder.newFile("middle.mp4"), 1f, 1.5f));
    }

    private static Bitmap photo(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void aSlideShowsItsPhotoCentredOnBlackWithNothingOfTheSlideBefore() {
        Bitmap frame = Bitmap.createBitmap(620, 620, Bitmap.Config.ARGB_8888);
        Bitmap large = photo(620, 620, Color.RED);
        SlideShow.init();
        SlideShow.draw(frame, null, large);
        assertEquals(Color.RED, frame.getPixel(5, 5));

        SlideShow.init();
        // A 200 × 100 photo is placed at (620 − 200) / 2 = 210 and (620 − 100) / 2 = 260, so it
        // covers x 210 to 409 and y 260 to 359. The pixels just outside it and the corner are
        // black, with none of the earlier red slide left.
        SlideShow.draw(frame, large, photo(200, 100, Color.GREEN));
        assertEquals(Color.GREEN, frame.getPixel(210, 260));
        assertEquals(Color.GREEN, frame.getPixel(409, 359));
        assertEquals(Color.BLACK, frame.getPixel(209, 310));
        assertEquals(Color.BLACK, frame.getPixel(310, 360));
        assertEquals(Color.BLACK, frame.getPixel(5, 5));
    }
}
