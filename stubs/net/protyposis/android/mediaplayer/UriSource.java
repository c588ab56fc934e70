/*
 * Stand-in for the MediaPlayer-Extended source of a plain content or file URI, which no registry
 * here serves: the app only passes it on.
 */
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.net.Uri;

public class UriSource implements MediaSource {

    public UriSource(Context context, Uri uri) {
    }
}
