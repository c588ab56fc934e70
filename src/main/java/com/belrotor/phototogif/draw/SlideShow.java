package com.belrotor.phototogif.draw;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Draws the slides onto the video's frames: each frame shows the current photo fitted and centred
 * on black.
 */
public class SlideShow {

    private static boolean newSlide = true;

    /**
     * Starts a new slide: its first frame is cleared to black, so nothing of the previous photo
     * shows around a smaller one.
     */
    public static void init() {
        newSlide = true;
    }

    /**
     * Draws curBm into the frame; prevBm is the photo of the slide before, or null for the first.
     */
    public static void draw(Bitmap frame, Bitmap prevBm, Bitmap curBm) {
        if (newSlide) {
            frame.eraseColor(Color.BLACK);
            newSlide = false;
        }
        float scale = Math.min(1f, Math.min((float) frame.getWidth() / curBm.getWidth(),
                (float) frame.getHeight() / curBm.getHeight()));
        Bitmap fitted = curBm;
        if (scale < 1f) {
            fitted = Bitmap.createScaledBitmap(curBm, (int) (curBm.getWidth() * scale),
                    (int) (curBm.getHeight() * scale), true);
        }
        int width = fitted.getWidth();
        int height = fitted.getHeight();
        int[] pixels = new int[width * height];
        fitted.getPixels(pixels, 0, width, 0, 0, width, height);
        frame.setPixels(pixels, 0, width, (frame.getWidth() - width) / 2,
                (frame.getHeight() - height) / 2, width, height);
    }
}
