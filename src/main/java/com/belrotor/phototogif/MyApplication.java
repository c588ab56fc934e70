/*
 * Keeps app-wide slide, effect and encoding settings plus shared bitmap and image-path lists in
 * static fields, and stores the running Application in onCreate so that getInstance returns it;
 * before onCreate runs, getInstance returns null.
 */
package com.belrotor.phototogif;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class MyApplication extends Application {

    public static double SLIDE_TIME = 1.0;
    public static double INDEX = 4.0;
    public static int SLIDE_EFFECT = 0;
    public static int BIT_RATE = 400000;
    public static int FRAME_PER_SEC = 30;
    public static int IMG_SLIDE_TIME = 1000;
    public static ArrayList<Bitmap> bitmapList = new ArrayList<>();
    public static ArrayList<Bitmap> bm = new ArrayList<>();
    public static ArrayList<String> arrayImagePath = new ArrayList<>();

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }
}
