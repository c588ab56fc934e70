/*
 * Stand-in for the Google Mobile Ads listener, which no registry here serves. The ad stand-ins never
 * fill an ad, so nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
