/*
 * Builds a MediaSource without blocking the UI. An AsyncTask creates a UriSource on a background
 * thread and reports through MediaSourceAsyncCallbackHandler on the main thread. Exactly one of
 * the handler's two methods is called for each request.
 */
package com.belrotor.phototogif.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.UriSource;

public class Utils {

    public interface MediaSourceAsyncCallbackHandler {
        void onMediaSourceLoaded(MediaSource mediaSource);

        void onException(Exception e);
    }

    /**
     * Makes the MediaSource for the uri off the main thread and hands it, or the failure, to the
     * callback on the main thread.
     */
    public static void uriToMediaSourceAsync(final Context context, final Uri uri,
                                             final MediaSourceAsyncCallbackHandler callback) {
        new AsyncTask<Void, Void, MediaSource>() {
            // Written on the background thread and read in onPostExecute, which AsyncTask runs
            // after doInBackground has returned.
            private Exception exception;

            @Override
            protected MediaSource doInBackground(Void... params) {
                try {
                    // Any exception is kept, not thrown, because the caller has already returned
                    // and could not catch it; onPostExecute passes it to onException instead.
                    return new UriSource(context, uri);
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MediaSource mediaSource) {
                // A null source with no exception still goes to onMediaSourceLoaded.
                if (exception != null) {
                    callback.onException(exception);
                } else {
                    callback.onMediaSourceLoaded(mediaSource);
                }
            }
        }.execute();
    }
}
