/*
 * Drives MainActivity under Robolectric against an in-process panel HTTP server that answers the
 * activity's polls. Each test changes the panel's state with PANEL.type and then advances time
 * until the screen or the player reflects the change. Time moves only through step. It idles 10 ms
 * of main-looper time, then the player's playback looper, then the main looper again, with a 1 ms
 * real sleep so the server thread and loaders can answer. Each test starts from a freshly set-up
 * activity whose shown pairing code is kept in code, and end unregisters that code on the shared
 * panel.
 */
package cl.fenvovia.remoteplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;

import panel.PanelStub;

/** The real MainActivity against the panel stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** One panel for the run: MainActivity reads panel.url once. */
    private static final PanelStub PANEL = startPanel();

    /**
     * The activity under test, built in start for each test and replaced when a test recreates it.
     */
    private ActivityController<MainActivity> tv;
    /**
     * Pairing code read from tv_code after setup; the panel keys registrations, commands and poll
     * requests by it.
     */
    private String code;

    /**
     * Runs once when the class loads, before any activity is built: port 0 lets the OS pick a free
     * port, which is then published as the panel.url property. The IOException is wrapped because
     * a static initializer cannot throw checked exceptions.
     */
    private static PanelStub startPanel() {
        try {
            PanelStub panel = new PanelStub(0);
            System.setProperty("panel.url", "http://127.0.0.1:" + panel.port());
            return panel;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void start() {
        Robolectric.setupContentProvider(PicassoProvider.class); // as Android does from the manifest
        tv = Robolectric.buildActivity(MainActivity.class).setup();
        code = text(R.id.tv_code);
    }

    @After
    public void end() {
        // The registration is removed first because recreated activities show the same code, so a
        // leftover entry would reach the next test.
        PANEL.type("remove " + code);
        // Some tests destroy the activity themselves, so teardown runs only while it is still
        // alive.
        if (!tv.get().isDestroyed()) tv.pause().stop().destroy();
    }

    @Test
    public void pairingCodeIsMadeOnceAndShown() {
        // Six digits with no leading zero, so any value from 100000 to 999999.
        assertTrue(code, code.matches("[1-9][0-9]{5}"));
        assertTrue(shows(R.id.code_container));
        assertFalse(shows(R.id.player_view));
        assertEquals("Ingresa este codigo en el panel web para activar esta TV", text(R.id.tv_code_status));

        // A new activity instance must show the same code, so the code outlives a single activity.
        tv.pause().stop().destroy();
        tv = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(code, text(R.id.tv_code));
    }

    @Test
    public void registrationFollowsThePanel() throws Exception {
        // Waits for the first poll, then 100 ms more, to show that an unregistered code keeps the
        // code screen up.
        waitUntil(() -> polls() == 1);
        run(100);
        assertTrue(shows(R.id.code_container));

        PANEL.type("set " + code);
        waitUntil(() -> shows(R.id.player_view));
        assertFalse(shows(R.id.code_container));

        PANEL.type("remove " + code);
        waitUntil(() -> shows(R.id.code_container));
        assertFalse(shows(R.id.player_view));

        // With no active network, 31 s of steps bring not a single new poll for this code, and the
        // status reports the lost connection.
        shadowOf(tv.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        long polls = polls();
        run(31_000);
        assertEquals("Sin conexion de red...", status());
        assertEquals(polls, polls());
    }

    @Test
    public void playbackLoadsTheEnteredStream() throws Exception {
        PANEL.type("set " + code);
        // A registration with an empty stream URL leaves the activity on the no-stream message.
        waitUntil(() -> status().equals("Sin stream asignado. Configura la URL en el panel."));

        PANEL.type("set " + code + " " + url("stream.wav") + " " + url("boot.png"));
        waitUntil(() -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals(url("stream.wav"), player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertFalse(shows(R.id.boot_image));
        assertFalse(shows(R.id.progress_bar));
        assertEquals("", status());
        // The boot image loads through Picasso on its own threads, so it is awaited separately; a
        // bitmap 64 pixels wide is what the test expects from the served boot.png.
        waitUntil(() -> ((ImageView) view(R.id.boot_image)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view(R.id.boot_image)).getDrawable()).getBitmap().getWidth() == 64);

        // The ?2 query makes a different URL for the same file, so only a stream change on the
        // panel can explain the new URI.
        PANEL.type("set " + code + " " + url("stream.wav?2"));
        waitUntil(() -> player().getCurrentMediaItem().localConfiguration.uri.toString().equals(url("stream.wav?2")));
    }

    @Test
    public void panelCommandsAreCarriedOut() throws Exception {
        // A backlog of 50 lets the player's connection complete while accept is never called.
        try (ServerSocket live = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A stream that connects and never sends: the player stays on it, buffering.
            PANEL.type("set " + code + " http://127.0.0.1:" + live.getLocalPort() + "/live " + url("boot.png"));
            waitUntil(() -> player().getMediaItemCount() == 1 && shows(R.id.boot_image));

            PANEL.type("send " + code + " stop");
            waitUntil(() -> status().equals("Detenido desde el panel"));
            assertEquals(0, player().getMediaItemCount());
            assertEquals(Player.STATE_IDLE, player().getPlaybackState());
            assertFalse(shows(R.id.boot_image));

            PANEL.type("send " + code + " play");
            waitUntil(() -> player().getMediaItemCount() == 1 && status().equals("Buffering..."));

            PANEL.type("send " + code + " reload");
            // reload first empties the playlist; run(700) shows the item is not back within 700
            // ms, and only later is it loaded again.
            waitUntil(() -> player().getMediaItemCount() == 0);
            run(700);
            assertEquals(0, player().getMediaItemCount());
            waitUntil(() -> player().getMediaItemCount() == 1);

            PANEL.type("send " + code + " reset");
            // reset finishes the activity and starts MainActivity again, which Robolectric records
            // instead of launching.
            waitUntil(() -> tv.get().isFinishing());
            Intent again = shadowOf(tv.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        }
    }

    @Test
    public void remoteKeysPauseReloadAndStop() throws Exception {
        PANEL.type("set " + code + " " + url("stream.wav") + " " + url("boot.png"));
        waitUntil(() -> player().isPlaying());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player().getPlayWhenReady());

        // After the pause, MEDIA_PLAY_PAUSE must fetch the stream anew from the server rather than
        // only resume, and show the boot image.
        long asked = asked("/stream.wav");
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitUntil(() -> asked("/stream.wav") > asked && shows(R.id.boot_image));

        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(0, player().getMediaItemCount());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertFalse(shows(R.id.boot_image));
    }

    @Test
    public void reconnectsAfterTheEndAndRetriesAfterErrors() throws Exception {
        PANEL.type("set " + code + " " + url("stream.wav"));
        waitUntil(() -> status().equals("Reconectando..."));
        long asked = asked("/stream.wav");
        long ended = SystemClock.uptimeMillis();
        // No new request within 1.9 s after the end, but one within 2.5 s of it, which pins the
        // reconnect delay between those two bounds.
        run(1_900);
        assertEquals(asked, asked("/stream.wav"));
        waitUntil(() -> asked("/stream.wav") > asked);
        assertTrue(SystemClock.uptimeMillis() - ended < 2_500);

        // Creating and then deleting a temp file yields a file URI that does not exist, so loading
        // it fails.
        Path file = Files.createTempFile("stream", ".wav");
        Files.delete(file);
        PANEL.type("set " + code + " " + file.toUri());
        // Retries wait 5 s, then 10 s, with a counter. Once the file exists and plays, a new
        // failure starts again at 5 s (#1), so a successful load resets the count.
        waitUntil(() -> status().equals("Error. Reintentando en 5s... (#1)"));
        waitUntil(() -> status().equals("Error. Reintentando en 10s... (#2)"));
        // The path is relative, so the tests must run from the project root.
        Files.copy(Path.of("stubs/panel/stream.wav"), file);
        waitUntil(() -> status().equals("Reconectando..."));
        Files.delete(file);
        waitUntil(() -> status().startsWith("Error."));
        assertEquals("Error. Reintentando en 5s... (#1)", status());
    }

    @Test
    public void crashArmsARelaunchAndKillsTheProcess() {
        // Calls the process's default handler directly with a fresh exception, as an uncaught
        // crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());

        ScheduledAlarm alarm = shadowOf(tv.get().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The virtual clock does not move between the handler call and this check, so the trigger
        // time is exactly 2000 ms ahead.
        assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.getTriggerAtMs());
        PendingIntent relaunch = alarm.operation;
        assertTrue(shadowOf(relaunch).isActivityIntent());
        Intent intent = shadowOf(relaunch).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void resumeResumesAndDestroyReleases() throws Exception {
        PANEL.type("set " + code + " " + url("stream.wav"));
        waitUntil(() -> player().getMediaItemCount() == 1);
        // Pausing the player and then cycling the activity through pause and resume must set
        // playWhenReady back to true.
        player().pause();
        tv.pause().resume();
        assertTrue(player().getPlayWhenReady());

        PANEL.type("set " + code + " " + url("stream.wav?2"));
        long polls = polls();
        // Only the main looper runs here, so the poll goes out but its reply is handled after
        // destroy.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(15_000)); // a poll goes out, answered after destroy
        // The playback thread is taken before destroy, and it must end within 5 s once the
        // activity is destroyed.
        Thread playback = ((ExoPlayer) player()).getPlaybackLooper().getThread();
        tv.pause().stop().destroy();
        playback.join(5_000);
        assertFalse(playback.isAlive());
        // The in-flight poll reaches the panel, and then 31 s more bring no further poll, so the
        // count ends exactly one above the one taken earlier.
        waitUntil(() -> polls() > polls);
        run(31_000);
        assertEquals(polls + 1, polls());
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private View view(int id) {
        return tv.get().findViewById(id);
    }

    private boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String status() {
        // A hidden status counts as empty, so tests compare against "" whether the view is hidden
        // or blank.
        return shows(R.id.tv_status) ? text(R.id.tv_status) : "";
    }

    private Player player() {
        return ((PlayerView) view(R.id.player_view)).getPlayer();
    }

    private String url(String file) {
        return "http://127.0.0.1:" + PANEL.port() + "/" + file;
    }

    private long asked(String uri) {
        // Matches path plus query exactly, so /stream.wav and /stream.wav?2 are counted apart.
        return PANEL.requests.stream().filter(uri::equals).count();
    }

    private long polls() {
        return asked("/get_stream2.php?code=" + code);
    }

    private void key(int keyCode) {
        // Only ACTION_DOWN is sent; draining the main looper makes its effects visible to the next
        // assertion.
        tv.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(getMainLooper()).idle();
    }

    /** Moves the TV's clock on 10 ms: the main thread, the player's thread, then what it posted back. */
    private void step() throws InterruptedException {
        Thread.sleep(1); // real time for the panel, Picasso and the player's loader
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        // After destroy the player may be gone, so the playback looper is idled only while the
        // activity lives.
        if (!tv.get().isDestroyed()) shadowOf(((ExoPlayer) player()).getPlaybackLooper()).idle();
        shadowOf(getMainLooper()).idle();
    }

    private void run(long ms) throws InterruptedException {
        // Steps of 10 ms, so run(31_000) is 3100 steps, and any value from 1 to 10 still makes one
        // step.
        for (long t = 0; t < ms; t += 10) step();
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 steps, which is 20 s of activity time, before the final assertion fails on
        // a condition that is still false.
        for (int i = 0; i < 2_000 && !done.getAsBoolean(); i++) step();
        assertTrue(done.getAsBoolean());
    }
}
