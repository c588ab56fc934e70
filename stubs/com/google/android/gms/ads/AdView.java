/*
 * Stand-in for the Google Mobile Ads banner view, which no registry here serves. It is inflated from
 * the layouts and takes ad requests, but no ad service answers, so it never fills an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private boolean loading;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // The request stays pending: there is no ad service to answer it.
        loading = true;
    }

    public boolean isLoading() {
        return loading;
    }
}
