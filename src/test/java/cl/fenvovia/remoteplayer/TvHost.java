/*
 * Hosts MainActivity under Robolectric as an interactive program. main runs the single test
 * through JUnit and exits with 0 on success or 1 on failure. The test advances the main looper in
 * 20 ms slices, each paired with a 20 ms real sleep, so timers run at about real speed. Meanwhile
 * a daemon thread queues trimmed stdin lines as key names. Each pass first handles a finished
 * activity, then dispatches the queued keys, then prints a one-line screen summary when it differs
 * from the last one printed.
 */
package cl.fenvovia.remoteplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start here: Robolectric is the TV. Runs MainActivity with its main looper in real time, passes
 * key names typed on stdin (DPAD_CENTER, MEDIA_PLAY_PAUSE, MEDIA_STOP) to it, and prints a line each time
 * the screen changes. mvn test-compile exec:java -Dpanel.url=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class TvHost {

    public static void main(String[] args) {
        // Running through JUnitCore gives the test the Robolectric environment; failure traces go
        // to stderr.
        Result result = JUnitCore.runClasses(TvHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // as Android does from the manifest
        Queue<String> keys = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines()
                .forEach(line -> keys.add(line.trim())));
        // Daemon, so a read blocked on stdin does not hold the JVM open.
        reader.setDaemon(true);
        reader.start();

        ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
        String shown = "";
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            // A finishing activity is torn down. If it started another activity, that intent
            // builds the next one; otherwise the test returns and main exits.
            if (tv.get().isFinishing()) {
                Intent next = shadowOf(tv.get()).getNextStartedActivity();
                tv.pause().stop().destroy();
                if (next == null) return;
                tv = Robolectric.buildActivity(MainActivity.class, next).setup(); // reset
            }
            // Drains every key typed since the last pass.
            for (String key; (key = keys.poll()) != null; ) {
                try {
                    // Reflection maps a name to its KeyEvent constant, so MEDIA_STOP becomes
                    // KEYCODE_MEDIA_STOP. A name without such a field prints the usage line.
                    int code = KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
                    // Down then up, as a remote press sends.
                    tv.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    tv.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                } catch (NoSuchFieldException e) {
                    System.out.println("? DPAD_CENTER | MEDIA_PLAY_PAUSE | MEDIA_STOP");
                }
            }
            String screen = screen(tv.get());
            // Printing only on change means a steady screen prints once.
            if (!screen.equals(shown)) System.out.println(shown = screen);
        }
    }

    /**
     * Joins the visible parts in a fixed order, giving "code 123456" or "player | boot image |
     * Buffering...". The status is added only when it is visible and non-empty.
     */
    private static String screen(MainActivity a) {
        TextView status = a.findViewById(R.id.tv_status);
        return (shows(a, R.id.code_container) ? "code " + ((TextView) a.findViewById(R.id.tv_code)).getText() : "")
                + (shows(a, R.id.player_view) ? "player" : "")
                + (shows(a, R.id.boot_image) ? " | boot image" : "")
                + (shows(a, R.id.progress_bar) ? " | progress" : "")
                + (status.getVisibility() == View.VISIBLE && status.length() > 0 ? " | " + status.getText() : "");
    }

    private static boolean shows(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
