/*
 * Stand-in for the MediaPlayer-Extended media source, which no registry here serves: the app only
 * passes it on and checks its kind.
 */
package net.protyposis.android.mediaplayer;

public interface MediaSource {
}
