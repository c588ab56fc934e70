/*
 * Stand-in for the MediaPlayer-Extended MPEG-DASH source, which no registry here serves: the app
 * only tests for this kind.
 */
package net.protyposis.android.mediaplayer.dash;

import net.protyposis.android.mediaplayer.MediaSource;

public class DashSource implements MediaSource {
}
