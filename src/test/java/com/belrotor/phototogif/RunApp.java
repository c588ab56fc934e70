/*
 * Drives the app under Robolectric as a device would. Photos named in the photos property are
 * entered in the media provider, MainActivity is started, and each comma-separated step is
 * performed on the top screen and then settled. A deque of ActivityControllers holds the started
 * screens, top first. followScreens pushes the screens the app starts, answers the image picker
 * and pops finished screens, moving the one below back through its lifecycle. After each step,
 * report prints the visible state, and at the end the app's PhotoToGIF folder is copied under the
 * out directory.
 */
package com.belrotor.phototogif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrotor.phototogif.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: does the host's part (the media provider, the gallery that answers the
 * picker, the screens' stack) and performs the user's steps. Run only by name, with -Dtest=RunApp
 * -Dphotos=a.jpg,b.jpg -Dsteps=btnSave,back -Dout=target/run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * The head is the visible screen: push adds on top and peek reads it.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Content URIs from the provider inserts, in the order given; answerPicker returns all of
     * them.
     */
    private final List<Uri> photos = new ArrayList<>();
    private final ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());

    @Test
    public void run() throws Exception {
        Host.start();
        // As the device's media scanner would, enter each photo in the media provider.
        for (String path : System.getProperty("photos", "").split(",")) {
            // An unset or empty property gives no photos, so the picker is answered as cancelled.
            if (!path.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, new File(path).getAbsolutePath());
                photos.add(RuntimeEnvironment.getApplication().getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            }
        }
        // setup() takes MainActivity through create, start and resume, so its picker request is
        // already waiting when settle first runs.
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        System.out.println("started MainActivity");
        settle("start");
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                perform(step);
                settle(step);
            }
        }
        // Files.walk throws if this folder does not exist, so a run that never wrote it ends with
        // an exception here.
        File app = new File(Environment.getExternalStorageDirectory(), "PhotoToGIF");
        Path out = Paths.get(System.getProperty("out", "target/run"));
        try (Stream<Path> files = Files.walk(app.toPath())) {
            // The cast makes the stream iterable, so the loop body can throw the IOException from
            // copy.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Keeps each file's path relative to PhotoToGIF under out.
                Path target = out.resolve(app.toPath().relativize(file));
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.out.println("files copied to " + out.toAbsolutePath());
    }

    private void perform(String step) {
        Activity top = screens.peek().get();
        if (step.equals("back")) {
            top.onBackPressed();
        } else if (step.startsWith("wait:")) {
            Host.advance(Long.parseLong(step.substring(5)));
        } else {
            String[] parts = step.split("@");
            View view = top.findViewById(top.getResources().getIdentifier(parts[0], "id", top.getPackageName()));
            if (parts.length == 1) {
                view.performClick();
            } else {
                Host.touch(view, Float.parseFloat(parts[1]));
            }
        }
    }

    /**
     * Lets the main looper run, and its clock with the real time that background work takes, until
     * the work has ended and the looper is idle, or a new screen has started; then lets frames
     * pass until the screen is drawn and one more, and reports.
     */
    private void settle(String step) throws Exception {
        // AsyncTask's shared pool runs the app's background work on real threads, so its active
        // count and queue show whether work is still going.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 600_000;
        // Five quiet checks in a row, about 50 ms of real time, count as settled, and any busy
        // check resets the count; the ten-minute deadline bounds a run that never settles.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            looper.idle();
            if (followScreens()) {
                break;
            }
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !looper.isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
            // The clock moves only while something is busy, so the quiet checks do not run tasks
            // scheduled for later.
            if (busy) {
                Host.advance(10);
            }
        }
        // Runs at least one 16 ms frame and repeats until the top screen's decor view is laid out;
        // an empty stack stops after the first.
        do {
            Host.advance(16);
        } while (!screens.isEmpty() && !screens.peek().get().getWindow().getDecorView().isLaidOut());
        // One more frame so that the draw after layout has happened before the report.
        Host.advance(16);
        report(step);
    }

    /** Starts the screens that the app started, answers the picker, and drops finished screens. */
    private boolean followScreens() throws Exception {
        boolean started = false;
        // Repeats until a pass changes nothing, since starting or finishing one screen can start
        // or finish another.
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                changed = true;
                ComponentName component = intent.getComponent();
                // Only intents naming a component of this app become screens; implicit ones, such
                // as the picker or the share chooser, are printed instead.
                if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    ActivityController<? extends Activity> below = screens.peek();
                    // Pause the screen below, create the new one, then stop the one below, which
                    // is the order Android follows when one activity covers another.
                    below.pause();
                    screens.push(Robolectric.buildActivity(Class.forName(component.getClassName())
                            .asSubclass(Activity.class), intent).setup());
                    below.stop();
                    started = true;
                    System.out.println("started " + screens.peek().get().getClass().getSimpleName());
                } else {
                    System.out.println("intent out of the app: " + describe(intent));
                    if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                        answerPicker(intent);
                    }
                }
            }
            // Iterates over a copy because the loop removes screens from the deque.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    changed = true;
                    boolean top = screen == screens.peek();
                    screens.remove(screen);
                    // Only a finished top screen brings the one below back through restart, start
                    // and resume; a finished screen lower down is simply destroyed.
                    if (top) {
                        screen.pause().stop();
                        if (!screens.isEmpty()) {
                            screens.peek().restart().start().resume();
                        }
                    }
                    screen.destroy();
                }
            }
        }
        // True when any in-app screen started, which ends settle's waiting loop early.
        return started;
    }

    /** Answers as the gallery would: with the photos entered, or cancelled when there are none. */
    private void answerPicker(Intent request) {
        Intent result = new Intent();
        // The first URI starts the ClipData and the rest are added after it, as from a
        // multi-select gallery; with no photos the empty result goes back as RESULT_CANCELED.
        if (!photos.isEmpty()) {
            ClipData clip = ClipData.newRawUri("photos", photos.get(0));
            for (Uri uri : photos.subList(1, photos.size())) {
                clip.addItem(new ClipData.Item(uri));
            }
            result.setClipData(clip);
        }
        // Delivered to the top screen, which is taken to be the one that asked.
        shadowOf(screens.peek().get()).receiveResult(request,
                photos.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private static String describe(Intent intent) {
        // A chooser carries the real intent in EXTRA_INTENT, so describe recurses into it and also
        // prints any shared stream.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + " type=" + intent.getType()
                + (inner == null ? "" : " of " + describe(inner))
                + (intent.hasExtra(Intent.EXTRA_STREAM) ? " stream=" + intent.getParcelableExtra(Intent.EXTRA_STREAM) : "");
    }

    private void report(String step) throws Exception {
        System.out.println("== after " + step + " at " + SystemClock.uptimeMillis());
        if (screens.isEmpty()) {
            System.out.println("screen: none, the app has closed");
            return;
        }
        Activity top = screens.peek().get();
        TextView title = top.findViewById(R.id.toolbarTitle);
        System.out.println("screen: " + top.getClass().getSimpleName() + (title == null ? "" : " \"" + title.getText() + "\""));
        // The latest dialog the app made, even if it has closed since; it is cast to AlertDialog
        // to read the title and message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " "
                    + shadowOf((AlertDialog) dialog).getMessage() + (dialog.isShowing() ? "" : " (dismissed)"));
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup counts only if its window token is this screen's, so a tooltip left over from an
        // earlier screen is not reported as showing.
        System.out.println("tooltip showing: " + (popup != null && popup.isShowing()
                && popup.getContentView().getApplicationWindowToken() == top.getWindow().getDecorView().getWindowToken()));
        ImageView preview = top.findViewById(R.id.fullscreen_content);
        if (preview != null && preview.getDrawable() != null) {
            System.out.println("preview shows a " + preview.getDrawable().getIntrinsicWidth() + "x"
                    + preview.getDrawable().getIntrinsicHeight() + " photo; ms per photo: " + MyApplication.IMG_SLIDE_TIME);
        }
        System.out.println("photos: " + MyApplication.arrayImagePath);
        try (Stream<Path> files = Files.walk(new File(Environment.getExternalStorageDirectory(), "PhotoToGIF").toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("file: " + f.getFileName() + " " + f.toFile().length() + " bytes"));
        }
    }
}
