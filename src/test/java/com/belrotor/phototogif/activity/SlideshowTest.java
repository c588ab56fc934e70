/*
 * Runs ImageActivity's preview on the host clock and checks which photo shows when, the seconds
 * per photo that the slider sets, and how long the hint popup stays.
 */
package com.belrotor.phototogif.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.belrotor.phototogif.Host;
import com.belrotor.phototogif.MyApplication;
import com.belrotor.phototogif.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ImageActivity screen;
    private ImageView preview;

    /** Opens the slideshow with three photos told apart by their widths: 40, 60 and 80. */
    @Before
    public void setUp() throws Exception {
        Host.start();
        for (int width = 40; width <= 80; width += 20) {
            MyApplication.arrayImagePath.add(Host.photo(folder.getRoot(), width + ".jpg", width, 30, Color.RED));
        }
        screen = Robolectric.buildActivity(ImageActivity.class).setup().get();
        preview = screen.findViewById(R.id.fullscreen_content);
    }

    /**
     * Tells the photos apart by the drawable's intrinsic width, since all three have the same
     * height and colour.
     */
    private int shownWidth() {
        return preview.getDrawable().getIntrinsicWidth();
    }

    @Test
    public void previewMovesOnEverySecondWrapsAndBackClearsTheLists() {
        assertEquals(40, shownWidth());
        // With the 400 ms start and a second a photo, switches fall at 1400, 2400 and 3400 ms, so
        // each check comes 100 ms after one; the third switch wraps back to the first photo.
        Host.advance(1500);
        assertEquals(60, shownWidth());
        Host.advance(1000);
        assertEquals(80, shownWidth());
        Host.advance(1000);
        assertEquals(40, shownWidth());

        // Back finishes the screen and empties the shared path list.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(MyApplication.arrayImagePath.isEmpty());
    }

    @Test
    public void sliderSetsTheSecondsPerPhotoForPreviewAndSave() {
        View slider = screen.findViewById(R.id.rangeseekbar);
        Host.advance(20);
        Host.touch(slider, 0f);
        // 0.625 of the way gives 800 ms, not the 1250 that an even spread of milliseconds between
        // 3000 and 200 would give.
        assertEquals(3000, MyApplication.IMG_SLIDE_TIME);
        Host.touch(slider, 1f);
        assertEquals(200, MyApplication.IMG_SLIDE_TIME);
        Host.touch(slider, 0.625f);
        assertEquals(800, MyApplication.IMG_SLIDE_TIME);
        // The slideshow starts 400 ms after the screen, its first photo then shows 800 ms.
        Host.advance(1150);
        assertEquals(40, shownWidth());
        Host.advance(100);
        assertEquals(60, shownWidth());
    }

    @Test
    public void hintShowsUntilFiveSecondsPass() {
        Host.advance(20);
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        // The hint is up 20 ms in and gone 5020 ms in.
        Host.advance(5000);
        assertFalse(hint.isShowing());
    }
}
