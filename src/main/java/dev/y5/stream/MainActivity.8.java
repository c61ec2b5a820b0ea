/*
 * Plays server-hosted video entries in ExoPlayer, polls a remote-command endpoint when running on
 * TV, saves watch progress on a timer, and installs a downloaded APK update. Playback runs through
 * play, then startPlayback, which asks the server for a stream URL on the single-thread io
 * executor, then openPlayer on the UI thread, which builds the player, its view and the TV chrome.
 * A player listener reacts to ready, ended and error states. The player, playingEntry and the
 * per-entry track choices are shared by these paths, and network results always come back to the
 * UI thread through runOnUiThread.
 */
package dev.y5.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * A single library item. The code converts resumeTicks to milliseconds by dividing by 10,000,
     * and back by multiplying by 10,000. Only favorite and played can change after construction.
     * Episodes are ordered by seasonNumber, then episodeNumber.
     */
    static class Entry {
        final String id;
        final String title;
        final String type;
        final String description;
        final long resumeTicks;
        final String imageTag;
        boolean favorite;
        final String seriesName;
        final int seasonNumber;
        final int episodeNumber;
        boolean played;

        Entry(String id, String title, String type, String description, long resumeTicks, String imageTag, boolean favorite,
              String seriesName, int seasonNumber, int episodeNumber, boolean played) {
            this.id = id; this.title = title; this.type = type; this.description = description; this.resumeTicks = resumeTicks;
            this.imageTag = imageTag; this.favorite = favorite; this.seriesName = seriesName;
            this.seasonNumber = seasonNumber; this.episodeNumber = episodeNumber; this.played = played;
        }
    }

    private SharedPreferences prefs;
    private boolean isTv;
    private boolean awaitingInstallPermission;
    /**
     * Set to the finished episode's series just before render, so the listing can return to that
     * series.
     */
    private String detailSeries = "";
    /**
     * A single thread, so server requests run one at a time in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final List<Entry> library = new ArrayList<>();
    /**
     * Volatile so a write on one thread is seen by reads on another, such as openPlayer on the UI
     * thread.
     */
    private volatile String authToken = "";
    private volatile String adultToken = "";
    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout playerChrome;
    private TextView playerClock;
    private TextView playerPlayButton;
    private SeekBar playerSeek;
    private final Handler chromeHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 500 ms only while a player exists on TV, so the loop ends once the
     * player is gone.
     */
    private final Runnable chromeTick = new Runnable() { public void run() { updatePlayerChrome(); if (player != null && isTv) chromeHandler.postDelayed(this, 500); } };
    /**
     * Kept as one instance so removeCallbacks can cancel an auto-hide that is already queued.
     */
    private final Runnable hideChrome = this::hidePlayerChrome;
    /**
     * True while the seek bar is being dragged by touch; it stops position updates and per-change
     * seeks from fighting the drag.
     */
    private boolean scrubbing;
    /**
     * These selections belong to the entry in trackEntryId and are reset when a different entry
     * starts. Audio -1 means no audioIndex is sent. Subtitle -2 means no subtitleIndex is sent, -1
     * sends -1 and disables text tracks in the player, and 0 or more is sent as is.
     */
    private String trackEntryId = "";
    private String selectedSourceId = "";
    private int selectedAudioIndex = -1;
    private int selectedSubtitleIndex = -2;

    /**
     * Checks in order that the APK exists and that the app may request installs, then hands a
     * content URI to the system installer.
     */
    private void installDownloadedUpdate() {
        File apk = updateFile();
        if (!apk.isFile()) {
            toast("No se encontró la actualización descargada");
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            // Records that the user was sent to the settings screen for this permission; the
            // Cancel button clears it.
            awaitingInstallPermission = true;
            new AlertDialog.Builder(this).setTitle("Permitir instalación")
                    .setMessage("Android necesita que autorices a Y5 Stream a instalar esta actualización. Solo tendrás que hacerlo una vez.")
                    .setPositiveButton("Abrir ajustes", (d, w) -> startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("Cancelar", (d, w) -> awaitingInstallPermission = false)
                    .show();
            return;
        }
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider". The read grant lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(uri);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } catch (Exception e) {
            toast("No se pudo abrir el instalador: " + e.getMessage());
        }
    }

    /**
     * Highest command sequence already handled. It is sent as since and compared against each
     * reply.
     */
    private long lastCommandSequence;
    private final Handler remoteHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 2500 ms while the remote is not closed and the device is a TV.
     */
    private final Runnable remoteTick = new Runnable() { public void run() { if (!remoteClosed && isTv) { pollRemoteCommand(); remoteHandler.postDelayed(this, 2500); } } };

    private void startRemoteControl() {
        if (!isTv || remoteClosed) return;
        // Removing before posting keeps repeated calls from starting a second polling loop.
        remoteHandler.removeCallbacks(remoteTick);
        remoteHandler.post(remoteTick);
    }

    private void pollRemoteCommand() {
        // Player state is read here on the UI thread, because ExoPlayer must be used from the
        // thread that created it. The io task gets only plain copies.
        String server = prefs.getString("server", "");
        Entry current = playingEntry;
        String itemId = current != null && player != null ? current.id : "";
        long position = player == null ? 0 : Math.max(0, player.getCurrentPosition());
        long duration = player == null ? 0 : Math.max(0, player.getDuration());
        boolean playing = player != null && player.isPlaying();
        io.execute(() -> {
            try {
                JSONObject response = request(server, "/api/command?deviceId=" + Uri.encode(deviceId()) + "&since=" + lastCommandSequence
                        + "&name=" + Uri.encode("Y5 Stream TV") + "&itemId=" + Uri.encode(itemId)
                        + "&positionMs=" + position + "&durationMs=" + duration + "&playing=" + (playing ? "1" : "0"), "GET", null);
                long sequence = response.optLong("Sequence", 0);
                // Stale or repeated replies are ignored. For example, with lastCommandSequence 7,
                // a reply with Sequence 7 does nothing, while 8 is handled and stored.
                if (sequence <= lastCommandSequence) return;
                lastCommandSequence = sequence;
                String command = response.optString("Command");
                if (command.equals("Play")) {
                    JSONObject item = request(server, "/api/item/" + Uri.encode(response.optString("ItemId")), "GET", null);
                    // The single item object is wrapped in an array so the list parser can be
                    // reused.
                    List<Entry> entries = readEntries(new JSONArray().put(item));
                    if (!entries.isEmpty()) runOnUiThread(() -> startPlayback(entries.get(0), false, 0));
                } else runOnUiThread(() -> {
                    if (player == null) return;
                    if (command.equals("Toggle")) togglePlayback();
                    else if (command.equals("Back10")) skipPlayback(-10_000);
                    else if (command.equals("Forward10")) skipPlayback(10_000);
                    else if (command.equals("Next")) playNextEpisode();
                    else if (command.equals("Seek") && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
                        long durationMs = player.getDuration();
                        long target = Math.max(0, response.optLong("PositionMs"));
                        // Clamps the target into the media. With a duration of 60,000 ms, a
                        // PositionMs of 90,000 becomes 60,000. A negative value becomes 0 on the
                        // line above.
                        if (durationMs > 0 && durationMs != C.TIME_UNSET) target = Math.min(durationMs, target);
                        player.seekTo(target);
                        showPlayerChrome();
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    private static final long PROGRESS_INTERVAL_MS = 15_000;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Saves the position every 15 s and stops rescheduling once the player or playingEntry is
     * cleared.
     */
    private final Runnable progressTick = new Runnable() { public void run() { if (player != null && playingEntry != null) { savePosition(); progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS); } } };
    private Entry playingEntry;
    /**
     * Makes sure the progress loop is started only once for each openPlayer call.
     */
    private boolean reportedStart;

    /**
     * Asks whether to resume only when a saved position exists; otherwise playback starts from
     * zero.
     */
    private void play(Entry item) {
        long resume = item.resumeTicks;
        if (resume > 0) {
            new AlertDialog.Builder(this).setTitle(item.title).setMessage("¿Continuar donde lo dejaste?")
                    .setPositiveButton("Continuar", (d, w) -> startPlayback(item, false, resume))
                    .setNegativeButton("Desde el inicio", (d, w) -> startPlayback(item, false, 0)).show();
        } else startPlayback(item, false, 0);
    }

    /**
     * Returns the episode of the same series with the smallest season and episode pair that comes
     * strictly after current. If current is S1E10 and the library holds S2E1 and S1E11, S1E11 wins
     * because its season is equal and its episode is higher. It returns null for a null or
     * non-episode entry, or when no later episode exists.
     */
    private Entry nextEpisode(Entry current) {
        if (current == null || !current.type.equals("Episode")) return null;
        Entry next = null;
        for (Entry item : library) {
            if (!item.type.equals("Episode") || !item.seriesName.equals(current.seriesName)) continue;
            boolean inOrder = item.seasonNumber > current.seasonNumber
                    || item.seasonNumber == current.seasonNumber && item.episodeNumber > current.episodeNumber;
            if (inOrder && (next == null || item.seasonNumber < next.seasonNumber
                    || item.seasonNumber == next.seasonNumber && item.episodeNumber < next.episodeNumber)) next = item;
        }
        return next;
    }

    private void playNextEpisode() {
        Entry next = nextEpisode(playingEntry);
        if (next != null) startPlayback(next, false, 0);
    }

    private void startPlayback(Entry item, boolean transcode, long resumeTicks) {
        // Track choices carry over to retries and resumes of the same entry, but not to a
        // different one.
        if (!item.id.equals(trackEntryId)) {
            trackEntryId = item.id;
            selectedSourceId = "";
            selectedAudioIndex = -1;
            selectedSubtitleIndex = -2;
        }
        String server = prefs.getString("server", "");
        // Without a configured server, playback is not attempted.
        if (server.isEmpty()) { toast("Conecta el servidor Y5 primero"); return; }
        toast(transcode ? "Probando reproducción compatible…" : "Preparando vídeo…");
        io.execute(() -> {
            try {
                String playUrl = "/api/play/" + Uri.encode(item.id) + "?transcode=" + (transcode ? "1" : "0");
                if (selectedAudioIndex >= 0) playUrl += "&audioIndex=" + selectedAudioIndex;
                // A value of -2 leaves the server's default subtitle choice. A value of -1 or more
                // is passed through.
                if (selectedSubtitleIndex >= -1) playUrl += "&subtitleIndex=" + selectedSubtitleIndex;
                JSONObject play = request(server, playUrl, "GET", null);
                // The returned Url and SubtitleUrl are paths and are made absolute by prefixing
                // the server.
                String url = server + play.getString("Url");
                String subtitle = play.optString("SubtitleUrl", "");
                boolean transcoding = play.optBoolean("Transcoding", false);
                runOnUiThread(() -> openPlayer(item, url, subtitle.isEmpty() ? "" : server + subtitle, transcoding, resumeTicks));
            } catch (Exception e) {
                runOnUiThread(() -> toast("No se pudo preparar el vídeo: " + e.getMessage()));
            }
        });
    }

    private boolean transcoding;

    private void openPlayer(Entry item, String url, String subtitle, boolean transcoding, long resumeTicks) {
        // Any earlier player is torn down before the new one replaces it.
        stopPlayer(false);
        playingEntry = item;
        this.transcoding = transcoding;
        reportedStart = false;
        // Cross-protocol redirects are only followed for non-HTTPS streams;
        // the bearer token is only sent to HTTPS streams.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setAllowCrossProtocolRedirects(!url.startsWith("https://"));
        Map<String, String> requestProperties = new HashMap<>();
        // Extra headers are set only when there is something to send, so an empty token adds no
        // header.
        if (url.startsWith("https://") && !authToken.isEmpty()) requestProperties.put("Authorization", "Bearer " + authToken);
        if (!adultToken.isEmpty()) requestProperties.put("X-Y5-Adult-Token", adultToken);
        if (!requestProperties.isEmpty()) dataSourceFactory.setDefaultRequestProperties(requestProperties);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        // Text tracks are turned off only when subtitles were explicitly set to -1.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, selectedSubtitleIndex == -1).build());
        playerView = new PlayerView(this);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setShowSubtitleButton(!isTv);
        playerView.setKeepScreenOn(true);
        // On TV the custom player chrome replaces the default controller.
        playerView.setUseController(!isTv);
        if (!isTv) playerView.setControllerShowTimeoutMs(6000);
        playerView.setPlayer(player);
        FrameLayout playerRoot = new FrameLayout(this);
        playerRoot.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        if (isTv) buildTvPlayerChrome(item, playerRoot);
        else {
            // Adds the track-dialog action to the default controller's bottom bar when that view
            // exists in its layout.
            ViewGroup controls = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            if (controls != null) controls.addView(playerBarAction("Audio · CC", this::showTrackDialog));
        }
        setContentView(playerRoot);
        playerView.requestFocus();
        MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(url);
        // Sets the HLS MIME type whenever the URL contains the playlist extension, even if the
        // path does not end with it.
        if (url.contains(".m3u8")) mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
        if (!subtitle.isEmpty()) {
            mediaItem.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle))
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
        }
        player.setMediaItem(mediaItem.build());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // On the first READY state, the progress loop is scheduled to save after one full
                // interval.
                if (state == Player.STATE_READY && !reportedStart) {
                    reportedStart = true;
                    progressHandler.removeCallbacks(progressTick);
                    progressHandler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
                } else if (state == Player.STATE_ENDED) {
                    // Marks the item watched and looks up its successor before the player is
                    // stopped. The screen then returns to a listing that depends on the item type
                    // and on whether the device is a TV.
                    item.played = true; sendProgress(item.id, 0, true);
                    Entry next = nextEpisode(item);
                    stopPlayer(true);
                    if (item.type.equals("Episode")) detailSeries = item.seriesName;
                    render(item.type.equals("Episode") ? (isTv ? "Temporadas" : "Inicio") : (isTv ? "Películas" : "Inicio"));
                    if (next != null) new AlertDialog.Builder(MainActivity.this).setTitle("Capítulo terminado")
                            .setMessage("Siguiente: T" + next.seasonNumber + " E" + next.episodeNumber + " · " + next.title)
                            .setPositiveButton("Reproducir siguiente", (d, w) -> startPlayback(next, false, 0))
                            .setNegativeButton("Ahora no", null).show();
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                // Converts milliseconds to ticks for the retry, so 83,500 ms becomes 835,000,000.
                // It falls back to the original resume value when no player remains.
                long position = player == null ? resumeTicks : player.getCurrentPosition() * 10_000L;
                // Read before stopPlayer so the failed attempt's mode is not lost.
                boolean failedAttemptWasTranscoded = MainActivity.this.transcoding;
                stopPlayer(false);
                // A direct-play failure is retried once with transcoding. A failure while
                // transcoding ends with a message and a return to the listing.
                if (!failedAttemptWasTranscoded) {
                    startPlayback(item, true, position);
                } else {
                    toast("No se pudo reproducir. Comprueba el formato del archivo.");
                    render(item.type.equals("Episode") ? "Series" : "Películas");
                }
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) { updatePlayerChrome(); }
        });
        player.prepare();
        // Converts ticks to milliseconds, so 600,000,000 ticks seeks to 60,000 ms.
        if (resumeTicks > 0) player.seekTo(resumeTicks / 10_000);
        player.play();
        // Starts the 500 ms clock and seek-bar refresh loop on TV.
        if (isTv) { showPlayerChrome(); chromeHandler.post(chromeTick); }
    }

    /**
     * Formats as minutes and seconds, switching to hours once the value reaches 60 minutes. 95,000
     * ms gives "01:35", and 3,725,000 ms gives total 3725 s and 62 minutes, so "1:02:05". Negative
     * input gives "00:00".
     */
    private String playbackTime(long milliseconds) {
        long total = Math.max(0, milliseconds / 1000);
        long minutes = total / 60;
        if (minutes >= 60) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", minutes / 60, minutes % 60, total % 60);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, total % 60);
    }

    /**
     * Builds an overlay on top of the PlayerView: a title bar at the top, and a clock, seek bar
     * and buttons at the bottom. The seek bar counts whole seconds, and its max stays 1 until
     * updatePlayerChrome learns the duration.
     */
    private void buildTvPlayerChrome(Entry item, FrameLayout root) {
        playerChrome = new FrameLayout(this);
        root.addView(playerChrome, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = row(); pad(top, 34, 22);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xEE080A12, 0x00080A12}));
        LinearLayout titles = column(); TextView header = text(item.title, 27, 0xFFF7F5FA, true); header.setMaxLines(1); titles.addView(header);
        if (item.type.equals("Episode")) titles.addView(text(item.seriesName + "  ·  T" + item.seasonNumber + " E" + item.episodeNumber, 13, 0xFFD2C3FF, false));
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(button("Cerrar  ✕", this::onBackPressed));
        playerChrome.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bottom = column(); pad(bottom, 34, 28);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xF5080A12, 0x00080A12}));
        playerClock = text("00:00  /  00:00", 14, 0xFFF7F5FA, true); bottom.addView(playerClock); gap(bottom, 8);
        playerSeek = new SeekBar(this); playerSeek.setMax(1); playerSeek.setFocusable(true);
        playerSeek.setProgressTintList(ColorStateList.valueOf(0xFFBFA8FF));
        playerSeek.setThumbTintList(ColorStateList.valueOf(0xFFF7F5FA));
        playerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in seconds, so it is multiplied by 1000 to show the time under the
                // thumb.
                if (fromUser && playerClock != null && player != null) playerClock.setText(playbackTime(progress * 1000L) + "  /  " + playbackTime(player.getDuration()));
                // Key-driven changes seek right away. During a touch drag, the seek waits until
                // the drag ends.
                if (fromUser && !scrubbing && player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) player.seekTo(progress * 1000L);
            }
            // Cancels auto-hide so the chrome stays visible for the whole drag.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { scrubbing = true; chromeHandler.removeCallbacks(hideChrome); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the final drag position, then shows the chrome again, which re-arms
                // auto-hide.
                if (player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) player.seekTo(seekBar.getProgress() * 1000L);
                scrubbing = false; showPlayerChrome();
            }
        });
        bottom.addView(playerSeek, new LinearLayout.LayoutParams(-1, dp(48))); gap(bottom, 14);
        LinearLayout controls = row();
        controls.addView(button("↶  10 s", () -> skipPlayback(-10_000))); gapHorizontal(controls, 12);
        playerPlayButton = primaryButton("Pausa", this::togglePlayback); controls.addView(playerPlayButton); gapHorizontal(controls, 12);
        controls.addView(button("10 s  ↷", () -> skipPlayback(10_000))); gapHorizontal(controls, 12);
        controls.addView(playerBarAction("Audio · CC", this::showTrackDialog));
        // The next-episode button appears only when a later episode of the series exists in the
        // library.
        if (nextEpisode(item) != null) { gapHorizontal(controls, 12); controls.addView(button("Siguiente episodio  →", this::playNextEpisode)); }
        bottom.addView(controls);
        playerChrome.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    private void gapHorizontal(LinearLayout row, int width) { View space = new View(this); row.addView(space, new LinearLayout.LayoutParams(dp(width), 1)); }

    /**
     * Does nothing until the player and every chrome view exist. While the duration is unknown,
     * the clock shows "--:--" and the seek bar is disabled.
     */
    private void updatePlayerChrome() {
        if (player == null || playerClock == null || playerSeek == null || playerPlayButton == null) return;
        long duration = player.getDuration(); long position = Math.max(0, player.getCurrentPosition());
        boolean known = duration > 0 && duration != C.TIME_UNSET;
        playerClock.setText(playbackTime(position) + "  /  " + (known ? playbackTime(duration) : "--:--"));
        playerSeek.setEnabled(known);
        // The max is the duration in seconds, at least 1 and capped at Integer.MAX_VALUE. For
        // 5,400,000 ms the max is 5400, and the progress is clamped to that max.
        if (known) { playerSeek.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(1, duration / 1000))); if (!scrubbing) playerSeek.setProgress((int) Math.min(playerSeek.getMax(), position / 1000)); }
        playerPlayButton.setText(player.isPlaying() ? "⏸  Pausa" : "▶  Reanudar");
    }

    /**
     * Cancels any pending hide and any running fade before fading the chrome in.
     */
    private void showPlayerChrome() {
        if (playerChrome == null) return;
        chromeHandler.removeCallbacks(hideChrome); playerChrome.animate().cancel(); playerChrome.setVisibility(View.VISIBLE);
        playerChrome.animate().alpha(1f).setDuration(180).start(); updatePlayerChrome();
        // Focus moves to the play button only when focus is not already inside the chrome, so a
        // D-pad user keeps their place.
        if (playerPlayButton != null && !playerChrome.hasFocus()) playerPlayButton.requestFocus();
        // Auto-hides after 10 s only while playing, so a paused video keeps its controls on
        // screen.
        if (player != null && player.isPlaying()) chromeHandler.postDelayed(hideChrome, 10_000);
    }

    /**
     * Flips between play and pause, then shows the chrome so the new state and button text are
     * visible.
     */
    private void togglePlayback() { if (player == null) return; if (player.isPlaying()) player.pause(); else player.play(); showPlayerChrome(); }

    /**
     * Once true, startRemoteControl does nothing and the polling loop stops at its next tick.
     */
    private boolean remoteClosed;

}
