/*
 * Stand-in for the Google Mobile Ads request, which no registry here serves. No ad service reads it,
 * so the test device ids that the app names are not kept.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
