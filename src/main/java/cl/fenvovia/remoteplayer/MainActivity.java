/*
 * Runs a full-screen player that shows a persistent six-digit device code, polls a web panel every
 * 15 seconds with that code, and plays the stream URL the panel returns through ExoPlayer.
 * onCreate builds the views, the HTTP client and the player, then starts the poll loop. Each JSON
 * reply is parsed on an OkHttp thread, and its effects are posted to the main-thread Handler.
 * There they switch between the code screen and the player, run panel commands, or reload when the
 * URL changes. Player state changes, errors and remote keys schedule reconnects through the same
 * Handler, and the isDestroyed flag stops queued work once the activity is gone.
 */
package cl.fenvovia.remoteplayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG      = "RemotePlayerSC";
    private static final String PREFS    = "remoteplay_prefs";
    private static final String PREF_CODE = "device_code";

    // ── URLs ────────────────────────────────────────────────────────────────
    private static final String BASE_URL = System.getProperty("panel.url", "https://panel.example");
    /**
     * Endpoint polled by fetchStream, which appends the device code as the "code" query parameter.
     */
    private static final String API_URL  = BASE_URL + "/get_stream2.php";

    /**
     * POLL_MS is measured from the start of one poll to the next, because the request is
     * asynchronous; RETRY_DELAY is the step of the error backoff in onPlayerError.
     */
    private static final int POLL_MS    = 15_000;
    private static final int RETRY_DELAY = 5_000;

    // ── Buffer ExoPlayer ────────────────────────────────────────────────────
    private static final int BUFFER_MIN_MS      = 15_000;   // buffer mínimo siempre
    /**
     * These four values feed setBufferDurationsMs in the order min, max, playback, rebuffer.
     * DefaultLoadControl requires min to be at least the playback and rebuffer values and max to
     * be at least min, so changing one may require changing the others.
     */
    private static final int BUFFER_MAX_MS      = 60_000;   // buffer máximo
    private static final int BUFFER_PLAYBACK_MS = 2_500;    // necesita solo 2.5s para reproducir
    private static final int BUFFER_REBUFFER_MS = 5_000;    // tras rebuffering espera 5s de buffer

    // ── Vistas ───────────────────────────────────────────────────────────────
    private PlayerView playerView;
    private ImageView  bootImageView;
    private ProgressBar progressBar;
    private TextView   tvStatus;
    private TextView   tvCode;
    private TextView   tvCodeStatus;
    private View       codeContainer;

    // ── ExoPlayer ─────────────────────────────────────────────────────────────
    private ExoPlayer exoPlayer;

    // ── Estado ────────────────────────────────────────────────────────────────
    private String  deviceCode   = "";
    /**
     * Last URL accepted from the panel, compared in handleResponse to detect a change and reused
     * by every reconnect path; while empty, all delayed reconnects do nothing.
     */
    private String  currentStreamUrl = "";
    /**
     * Replaced only by non-empty values, so a reply without an image keeps the previous one.
     */
    private String  currentBootImage = "";
    /**
     * True after an "ok" reply and false after "not_registered"; it decides when to swap between
     * the code screen and the player.
     */
    private boolean isRegistered = false;
    /**
     * Checked inside posted and delayed runnables, so work queued before onDestroy does nothing
     * afterwards.
     */
    private boolean isDestroyed  = false;
    /**
     * Prevents startPolling from posting a second copy of pollRunnable, which would double the
     * poll rate.
     */
    private boolean isPolling    = false;

    // ── Red ───────────────────────────────────────────────────────────────────
    private OkHttpClient httpClient;
    private Handler      mainHandler;
    /**
     * Count of consecutive player errors, used for backoff; reset on STATE_READY, on a new URL and
     * on the play and reload commands.
     */
    private int          retryCount = 0;

    // ── Polling ───────────────────────────────────────────────────────────────
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            if (!isDestroyed) {
                fetchStream();
                mainHandler.postDelayed(this, POLL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake and hides the system bars so the device can run unattended as a
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        playerView    = findViewById(R.id.player_view);
        bootImageView = findViewById(R.id.boot_image);
        progressBar   = findViewById(R.id.progress_bar);
        tvStatus      = findViewById(R.id.tv_status);
        tvCode        = findViewById(R.id.tv_code);
        tvCodeStatus  = findViewById(R.id.tv_code_status);
        codeContainer = findViewById(R.id.code_container);

        // Bound to the main looper so OkHttp callbacks and player events can hand UI and player
        // work back to the UI thread, and so delayed retries run there too.
        mainHandler = new Handler(Looper.getMainLooper());
        // A stalled request fails after at most 10 s to connect or 20 s to read; failures are only
        // logged, and the next poll retries.
        httpClient  = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20,    TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // The code must exist before showCodeScreen displays it, and the player must exist before
        // polling starts, because a reply can call loadStream.
        deviceCode = getOrCreateCode();
        showCodeScreen();
        initExoPlayer();
        startPolling();

        // ── Auto-restart ante crash ───────────────────────────────────────────
        final Context ctx = getApplicationContext();
        // Replaces the default handler so any uncaught exception schedules a relaunch 2 s later
        // with an alarm, then kills the process. CLEAR_TASK makes the relaunch start in a fresh
        // task, and FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e(TAG, "Crash detectado, reiniciando...", e);
            Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi = PendingIntent.getActivity(ctx, 1, i,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 2000, pi);
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the existing media only if a stream is assigned and the device is registered; it
        // does not reload the URL.
        if (isRegistered && !currentStreamUrl.isEmpty() && exoPlayer != null && !exoPlayer.isPlaying()) {
            exoPlayer.play();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so runnables already queued see the activity as gone.
        isDestroyed = true;
        stopPolling();
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroy();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  CÓDIGO
    // ══════════════════════════════════════════════════════════════════════════

    private String getOrCreateCode() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String code = prefs.getString(PREF_CODE, null);
        if (code == null) {
            // nextInt(900000) + 100000 ranges from 100000 to 999999, for example 0 → 100000 and
            // 899999 → 999999, so the code always has six digits. It is stored, so the same code
            // survives restarts.
            code = String.format(Locale.US, "%06d", new SecureRandom().nextInt(900000) + 100000);
            prefs.edit().putString(PREF_CODE, code).apply();
        }
        return code;
    }

    /**
     * Hides the player view without stopping the player, and clears the spinner.
     */
    private void showCodeScreen() {
        codeContainer.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);
        bootImageView.setVisibility(View.GONE);
        showProgress(false);
        tvCode.setText(deviceCode);
        tvCodeStatus.setText("Ingresa este codigo en el panel web para activar esta TV");
    }

    /**
     * Leaves the boot image visibility as it is; loadStream and the listener control that.
     */
    private void showPlayerScreen() {
        codeContainer.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  IMAGEN DE BOOT — se muestra mientras ExoPlayer carga/reconecta
    // ══════════════════════════════════════════════════════════════════════════

    private void showBootImage(String imageUrl) {
        // A null or empty URL hides the image; otherwise Picasso loads it asynchronously into the
        // view.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            bootImageView.setVisibility(View.VISIBLE);
            Picasso.get().load(imageUrl).into(bootImageView);
        } else {
            bootImageView.setVisibility(View.GONE);
        }
    }

    private void hideBootImage() {
        bootImageView.setVisibility(View.GONE);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  EXOPLAYER
    // ══════════════════════════════════════════════════════════════════════════

    private void initExoPlayer() {
        // Configuración de buffer
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(BUFFER_MIN_MS, BUFFER_MAX_MS,
                                      BUFFER_PLAYBACK_MS, BUFFER_REBUFFER_MS)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // DataSource HTTP(S) envuelto en DefaultDataSource
        DefaultHttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent("RemotePlayerSC/3.0")
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(20_000)
                        .setAllowCrossProtocolRedirects(true);

        // Factory RTMP creado pero no conectado al reproductor
        RtmpDataSource.Factory rtmpFactory = new RtmpDataSource.Factory();

        // DefaultDataSource reads local URIs itself and delegates network URIs to httpFactory.
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(this, httpFactory);

        // Built on the main thread, so listener callbacks arrive on the main looper.
        exoPlayer = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(this)
                                .setDataSourceFactory(dataSourceFactory))
                .setBandwidthMeter(
                        DefaultBandwidthMeter.getSingletonInstance(this))
                .build();

        playerView.setPlayer(exoPlayer);
        // No on-screen controls; playback is driven by remote keys and panel commands.
        playerView.setUseController(false);
        exoPlayer.addListener(new ExoListener());
        // With playWhenReady set, each prepare starts playback as soon as enough is buffered.
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Used for the first load and for every reconnect; an empty URL only shows a message.
     */
    private void loadStream(String url) {
        if (url == null || url.isEmpty()) {
            showStatus("Sin URL de stream configurada");
            return;
        }
        Log.i(TAG, "Cargando: " + url);

        // Posted so it is safe to call from any thread. By the time it runs, the activity may be
        // destroyed and exoPlayer null, so it then does nothing.
        mainHandler.post(() -> {
            if (isDestroyed) return;
            // Mostrar boot mientras carga
            showBootImage(currentBootImage);
            showProgress(true);
            showStatus("Conectando...");

            // Detener stream anterior limpiamente
            exoPlayer.stop();
            // The old item is stopped and cleared before the new one is set, so each call starts
            // the stream from scratch instead of queuing a second item.
            exoPlayer.clearMediaItems();

            // MediaItem a partir de la URL
            MediaItem item = MediaItem.fromUri(url);
            exoPlayer.setMediaItem(item);
            exoPlayer.prepare();
            exoPlayer.play();
        });
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  POLLING
    // ══════════════════════════════════════════════════════════════════════════

    private void startPolling() {
        // Does nothing while a poll chain is already running.
        if (!isPolling) {
            isPolling = true;
            mainHandler.post(pollRunnable);
        }
    }

    private void stopPolling() {
        isPolling = false;
        mainHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Without a network, this poll is skipped but the loop keeps running.
     */
    private void fetchStream() {
        if (!isNetworkAvailable()) {
            showStatus("Sin conexion de red...");
            return;
        }

        Request req = new Request.Builder()
                .url(API_URL + "?code=" + deviceCode)
                .addHeader("Accept", "application/json")
                .build();

        // Callbacks run on an OkHttp thread, which is why handleResponse posts every UI change.
        httpClient.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Error API: " + e.getMessage());
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx replies are closed and ignored until the next poll.
                if (!response.isSuccessful()) { response.close(); return; }
                // string() reads the whole body and closes the response.
                String body = response.body() != null ? response.body().string() : "";
                handleResponse(body);
            }
        });
    }

    /**
     * A body that is not JSON is caught and logged. Statuses other than "ok" and "not_registered"
     * are ignored.
     */
    private void handleResponse(String body) {
        try {
            JSONObject json   = new JSONObject(body);
            String     status = json.optString("status", "");

            if (status.equals("not_registered")) {
                mainHandler.post(() -> {
                    isRegistered = false;
                    showCodeScreen();
                });
                return;
            }

            if (!status.equals("ok")) return;

            // optString defaults to empty, so missing fields are treated the same as empty ones.
            String newUrl      = json.optString("stream",     "");
            String bootImage   = json.optString("boot_image", "");
            String command     = json.optString("command",    "");

            mainHandler.post(() -> {
                showStatus("");
                if (!isRegistered) {
                    isRegistered = true;
                    showPlayerScreen();
                }

                // Comando del servidor
                if (!command.isEmpty()) {
                    // A command ends handling of this reply, so any URL or image change in the
                    // same reply is skipped. A command is executed on every poll reply that
                    // carries it.
                    handleCommand(command);
                    return;
                }

                // Actualizar imagen de boot si cambió
                if (!bootImage.isEmpty()) currentBootImage = bootImage;

                // URL cambió en el panel web → recargar
                if (!newUrl.isEmpty() && !newUrl.equals(currentStreamUrl)) {
                    // Stored before loading so the next poll with the same URL does not reload it
                    // again.
                    currentStreamUrl = newUrl;
                    retryCount = 0;
                    loadStream(newUrl);  // loadStream() empieza con mainHandler.post → queda dentro del Handler
                } else if (newUrl.isEmpty()) {
                    // Shown only when no command is present and the URL is empty; the current
                    // stream keeps playing.
                    showStatus("Sin stream asignado. Configura la URL en el panel.");
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error parseando: " + e.getMessage());
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  COMANDOS
    // ══════════════════════════════════════════════════════════════════════════

    private void handleCommand(String command) {
        Log.i(TAG, "Comando: " + command);
        // Unknown commands are only logged.
        switch (command) {
            case "play":
                retryCount = 0;
                if (!currentStreamUrl.isEmpty()) loadStream(currentStreamUrl);
                break;
            case "stop":
                if (exoPlayer != null) { exoPlayer.stop(); exoPlayer.clearMediaItems(); }
                hideBootImage();
                showStatus("Detenido desde el panel");
                break;
            case "reload":
                retryCount = 0;
                if (exoPlayer != null) { exoPlayer.stop(); exoPlayer.clearMediaItems(); }
                // Waits 800 ms after stopping before loading the same URL again.
                mainHandler.postDelayed(() -> {
                    if (!isDestroyed && !currentStreamUrl.isEmpty()) loadStream(currentStreamUrl);
                }, 800);
                break;
            case "reset":
                // Reinicia la actividad
                finish();
                // Starts a new instance with the same intent; the finished instance's onDestroy
                // stops its polling and releases its player.
                startActivity(getIntent());
                break;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  CONTROL REMOTO
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Center and play/pause pause if playing; otherwise they reload the URL to rejoin the live
        // edge instead of resuming. With no URL, loadStream only shows a message.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (exoPlayer != null) {
                    if (exoPlayer.isPlaying()) {
                        exoPlayer.pause();
                    } else {
                        loadStream(currentStreamUrl); // reconectar al directo
                    }
                }
                // The key is consumed so the system does not act on it.
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (exoPlayer != null) { exoPlayer.stop(); exoPlayer.clearMediaItems(); }
                hideBootImage();
                return true;
        }
        // Every other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  EXOPLAYER LISTENER — maneja reconexión automática
    // ══════════════════════════════════════════════════════════════════════════

    private class ExoListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int state) {
            // Only buffering, ready and ended are handled; idle changes are ignored.
            switch (state) {
                case Player.STATE_BUFFERING:
                    showProgress(true);
                    showStatus("Buffering...");
                    break;
                case Player.STATE_READY:
                    showProgress(false);
                    showStatus("");
                    hideBootImage(); // en marcha → ocultar boot
                    // Reaching READY means the connection worked, so the next error starts the
                    // backoff again at 5 s.
                    retryCount = 0;
                    break;
                case Player.STATE_ENDED:
                    // Stream terminó/se cortó → reconectar
                    showStatus("Reconectando...");
                    // A live stream that ends is treated as a drop and reloaded after 2 s.
                    mainHandler.postDelayed(() -> {
                        if (!isDestroyed && !currentStreamUrl.isEmpty()) {
                            loadStream(currentStreamUrl);
                        }
                    }, 2000);
                    break;
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(TAG, "Error #" + retryCount + ": " + error.getMessage());
            showProgress(false);
            // Example: retryCount 0 gives (0+1)×5000 = 5 s, and retryCount 2 gives 15 s. From
            // retryCount 5 on, min(retryCount, 5) caps it at 30 s. The outer 30 s cap matters only
            // if RETRY_DELAY is raised.
            int delay = Math.min((Math.min(retryCount, 5) + 1) * RETRY_DELAY, 30_000);
            // Incremented after the delay is computed, so the first error waits 5 s and is shown
            // as #1.
            retryCount++;
            showStatus(String.format(Locale.US,
                    "Error. Reintentando en %ds... (#%d)", delay / 1000, retryCount));
            // Each error schedules one reload; success resets retryCount through STATE_READY.
            mainHandler.postDelayed(() -> {
                if (!isDestroyed && !currentStreamUrl.isEmpty()) {
                    loadStream(currentStreamUrl);
                }
            }, delay);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  UI HELPERS
    // ══════════════════════════════════════════════════════════════════════════

    private void showProgress(boolean show) {
        // Posted so it can be called from any thread; the null check covers calls before the views
        // are bound.
        mainHandler.post(() -> {
            if (progressBar != null)
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * An empty or null message hides the status line instead of showing blank text.
     */
    private void showStatus(String msg) {
        mainHandler.post(() -> {
            if (tvStatus == null) return;
            if (msg != null && !msg.isEmpty()) {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(msg);
            } else {
                tvStatus.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A missing ConnectivityManager or an absent or disconnected active network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
}
