package com.belrotor.phototogif;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's legacy graphics leave ThumbnailUtils' matrix-scaled bitmaps without pixels: this
 * scales the source to cover the size and takes its centre, as a device does.
 */
@Implements(ThumbnailUtils.class)
public class ShadowThumbnailUtils {

    @Implementation
    protected static Bitmap extractThumbnail(Bitmap source, int width, int height, int options) {
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale),
                Math.round(source.getHeight() * scale), true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, (scaled.getWidth() - width) / 2,
                (scaled.getHeight() - height) / 2, width, height);
        if ((options & ThumbnailUtils.OPTIONS_RECYCLE_INPUT) != 0) {
            source.recycle();
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
