package com.belrotor.phototogif;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import javax.imageio.ImageIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that a device has: its media provider, its display's frames and its clock. */
public final class Host {

    private Host() {
    }

    /** Registers the host's parts; the app's lists are static and outlive a test, so they are emptied. */
    public static void start() {
        MyApplication.arrayImagePath.clear();
        MyApplication.bitmapList.clear();
        // Frames run as the clock moves on, not whenever the looper idles, as on a device.
        ShadowChoreographer.setPaused(true);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The host's legacy graphics can't draw RGB_565 bitmaps, Glide's default for photos.
        if (!Glide.isSetup()) {
            Glide.setup(new GlideBuilder(RuntimeEnvironment.getApplication())
                    .setDecodeFormat(DecodeFormat.PREFER_ARGB_8888));
        }
    }

    /** Writes a JPEG photo of one colour with a white centre, as a camera would leave it. */
    public static String photo(File dir, String name, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file.getAbsolutePath();
    }

    /** A tap at a fraction of the view's width, at half its height: down, then up. */
    public static void touch(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() * fraction;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    /** Lets the clock run in steps of 10 ms, so that each task runs at its time. */
    public static void advance(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
        }
    }

    /** Lets the clock run with real time while background work goes on, until done or 2 minutes. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            advance(10);
        }
    }
}
