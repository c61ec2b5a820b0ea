/*
 * An Android activity that plays library items with ExoPlayer, shows live pages in a WebView, and
 * reports playback progress to the server saved under the "server" preference. Main-thread
 * Handlers drive the repeating work: a progress save every 15 s, a player-controls refresh every
 * 500 ms on TV, and a remote-command poll every 2.5 s. Network calls run on the single-thread `io`
 * executor and post their results back with runOnUiThread. The fields `player`, `playingEntry` and
 * the control views are shared by all of these. stopPlayer must null them and remove the
 * callbacks, because each tick checks those fields before it does anything.
 */
package dev.y5.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Holds an item's metadata as final fields. Only `favorite` and `played` can change after
     * construction.
     */
    static class Entry {
        final String id, title, type, description, imageTag, seriesName;
        final int seasonNumber, episodeNumber;
        final long resumeTicks;
        boolean favorite, played;
        Entry(String id, String title, String type, String description, long ticks, String image, boolean favorite, String seriesName, int season, int episode, boolean played) {
            this.id = id; this.title = title; this.type = type; this.description = description;
            this.resumeTicks = ticks; this.imageTag = image; this.favorite = favorite;
            this.seriesName = seriesName; this.seasonNumber = season; this.episodeNumber = episode;
            this.played = played;
        }
    }

    private Entry detailEntry;
    private long liveCursorStarted;
    private View liveCustomScreen;
    private int liveDirectionX;
    private int liveDirectionY;
    private boolean liveExpanded;
    private boolean liveTribuna;
    private WebView liveView;
    private ExoPlayer player;
    private PlayerView playerView;
    private ExoPlayer tribunaPlayer;
    private SharedPreferences prefs;
    /**
     * `io` has one thread, so progress posts and track lookups run in the order they were
     * submitted. onDestroy lets its queue drain, but interrupts `updateIo` and `artIo`.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService updateIo = Executors.newSingleThreadExecutor();
    private final ExecutorService artIo = Executors.newFixedThreadPool(2);
    private String profileId = "principal";
    private final Handler liveCursorHandler = new Handler(Looper.getMainLooper());
    private final Handler adultHandler = new Handler(Looper.getMainLooper());
    /**
     * When it fires, this clears the token, the cached library and the open detail entry. It
     * re-renders the home page only when neither a live page nor a player is showing, so playback
     * is not torn down.
     */
    private final Runnable adultExpiry = () -> { adultToken = ""; library.clear(); detailEntry = null; if (liveView == null && player == null) render("Inicio"); refreshLibrary(); };
    private boolean isTv;
    private boolean scrubbing;
    private FrameLayout playerChrome;
    private SeekBar playerSeek;
    private TextView playerPlayButton;
    private TextView playerClock;
    private Entry playingEntry;
    private final Handler chromeHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while a player exists on TV. After stopPlayer nulls `player`, the
     * chain ends on its next run.
     */
    private final Runnable chromeTick = new Runnable() { @Override public void run() { updatePlayerChrome(); if (player != null && isTv) chromeHandler.postDelayed(this, 500); } };
    private final Runnable hideChrome = this::hidePlayerChrome;
    private String mediaSourceId = "";
    private String playSessionId = "";
    private int selectedAudioIndex = -1;
    private int selectedSubtitleIndex = -2; // -2: por defecto, -1: sin subtítulos, >=0: elegido.
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler remoteHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 2.5 s until onDestroy sets `remoteClosed`. Checking the flag stops a tick that
     * is already queued from rescheduling itself.
     */
    private final Runnable remoteTick = new Runnable() { @Override public void run() { if (!remoteClosed && isTv) { pollRemoteCommand(); remoteHandler.postDelayed(this, 2500); } } };
    private boolean remoteClosed;
    private boolean reportedStart;
    /**
     * Saves the position every 15 s and stops rescheduling itself once `player` or `playingEntry`
     * is null.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (player != null && playingEntry != null) {
                savePosition();
                progressHandler.postDelayed(this, 15000);
            }
        }
    };
    private String page = "Inicio";


    /**
     * Clamps the target to the range 0..duration. With position 5000 ms and delta -10000, the
     * target is 0. With duration 60000, position 55000 and delta +10000, the target is 60000. An
     * unknown duration applies only the lower bound.
     */
    private void skipPlayback(long delta) {
        if (player == null || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return;
        long duration = player.getDuration();
        long target = Math.max(0, player.getCurrentPosition() + delta);
        if (duration > 0 && duration != C.TIME_UNSET) target = Math.min(duration, target);
        player.seekTo(target);
        showPlayerChrome();
    }

    /**
     * Captures the entry and server on the UI thread, then fetches the item's first media source
     * on `io`. `labels` and `actions` grow in step, so the dialog's `which` index picks the
     * matching action. Row 0 is always "subtitles off".
     */
    private void showTrackDialog() {
        if (player == null || playingEntry == null) return;
        final Entry entry = playingEntry;
        final String server = prefs.getString("server", "");
        io.execute(() -> {
            try {
                JSONObject item = request(server, "/api/item/" + Uri.encode(entry.id), "GET", null);
                JSONArray sources = item.optJSONArray("MediaSources");
                JSONObject source = sources == null ? null : sources.optJSONObject(0);
                JSONArray streams = source == null ? null : source.optJSONArray("MediaStreams");
                if (streams == null) throw new Exception("No hay información de pistas");
                int defaultAudio = source.optInt("DefaultAudioStreamIndex", -1);
                int defaultSubtitle = source.optInt("DefaultSubtitleStreamIndex", -1);
                List<String> labels = new ArrayList<>();
                List<Runnable> actions = new ArrayList<>();
                // The "off" row is checked when subtitles were explicitly disabled (-1), or are
                // still at the default (-2) and the server's default index is negative.
                labels.add((selectedSubtitleIndex == -1 || (selectedSubtitleIndex == -2 && defaultSubtitle < 0) ? "✓  " : "") + "Subtítulos: desactivados");
                actions.add(() -> { selectedSubtitleIndex = -1; restartWithTracks(entry); });
                for (int i = 0; i < streams.length(); i++) {
                    JSONObject stream = streams.optJSONObject(i);
                    if (stream == null) continue;
                    String type = stream.optString("Type");
                    if (!type.equals("Audio") && !type.equals("Subtitle")) continue;
                    int index = stream.optInt("Index", -1);
                    if (index < 0) continue;
                    String title = stream.optString("DisplayTitle", "");
                    if (title.isEmpty()) title = stream.optString("Language", "Pista " + index);
                    // Audio uses the chosen index if it is 0 or more, else the server default.
                    // Subtitles use the chosen value if it is -1 or more, else the default. A
                    // value of -1 marks no stream, since negative indexes were skipped above. For
                    // example, with a selection of -2 and a default of 3, stream 3 is checked.
                    boolean selected = type.equals("Audio")
                            ? index == (selectedAudioIndex >= 0 ? selectedAudioIndex : defaultAudio)
                            : index == (selectedSubtitleIndex >= -1 ? selectedSubtitleIndex : defaultSubtitle);
                    labels.add((selected ? "✓  " : "") + (type.equals("Audio") ? "Audio: " : "Subtítulos: ") + title);
                    if (type.equals("Audio")) actions.add(() -> { selectedAudioIndex = index; restartWithTracks(entry); });
                    else actions.add(() -> { selectedSubtitleIndex = index; restartWithTracks(entry); });
                }
                // Any failure, including a missing MediaStreams array, ends in the toast instead
                // of a dialog.
                runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("Audio y subtítulos")
                        .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                        .setNegativeButton("Volver", null).show());
            } catch (Exception ignored) { runOnUiThread(() -> toast("No se pudieron cargar las pistas")); }
        });
    }

    /**
     * Does nothing if playback stopped or switched to another item while the dialog was open.
     * Otherwise it restarts at the current position times 10000, so 90,000 ms becomes 900,000,000.
     */
    private void restartWithTracks(Entry entry) {
        if (player == null || playingEntry == null || !playingEntry.id.equals(entry.id)) return;
        startPlayback(entry, false, Math.max(0, player.getCurrentPosition()) * 10000);
    }

    /**
     * A position of 0 is never sent, so a player that has not started yet cannot overwrite the
     * stored resume point.
     */
    private void savePosition() {
        if (player != null && playingEntry != null && player.getCurrentPosition() > 0) {
            // Milliseconds times 10000 gives 100-nanosecond units, so 15,000 ms is sent as
            // 150,000,000.
            sendProgress(playingEntry.id, player.getCurrentPosition() * 10000, false);
        }
    }

    /**
     * Server and profile are read on the calling thread before queuing, so a later profile change
     * does not relabel this report. An empty server sends nothing, and request errors are dropped.
     */
    private void sendProgress(String id, long ticks, boolean played) {
        String server = prefs.getString("server", "");
        String profile = profileId;
        if (server.isEmpty()) return;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("profileId", profile);
                body.put("ticks", ticks);
                body.put("played", played);
                request(server, "/api/progress/" + Uri.encode(id), "POST", body);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Saving comes first, because savePosition reads `player` and `playingEntry`, which are
     * cleared below. Removing the callbacks stops queued ticks from touching released views.
     */
    private void stopPlayer(boolean skipSave) {
        if (player == null) return;
        if (!skipSave) savePosition();
        progressHandler.removeCallbacks(progressTick);
        chromeHandler.removeCallbacks(chromeTick);
        chromeHandler.removeCallbacks(hideChrome);
        if (playerChrome != null) playerChrome.animate().cancel();
        // The view is detached before release so it no longer holds the released player.
        if (playerView != null) playerView.setPlayer(null);
        player.release();
        player = null;
        playerView = null;
        playingEntry = null;
        playerChrome = null;
        playerSeek = null;
        playerPlayButton = null;
        playerClock = null;
        scrubbing = false;
        mediaSourceId = "";
        playSessionId = "";
        reportedStart = false;
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Back closes the innermost layer first: the tribuna player, then the live page's custom view,
     * fullscreen mode or the page itself, then the player, then the page hierarchy.
     */
    @Override public void onBackPressed() {
        if (tribunaPlayer != null) {
            stopTribunaPlayer();
            openTribunaGuide();
        } else if (liveView != null) {
            if (liveCustomScreen != null) hideLiveCustomView();
            else if (liveExpanded) toggleLiveFullscreen();
            else closeLivePage();
        } else if (player != null) {
            // On TV, leaving an episode goes to Series and any other item to Películas. Off TV it
            // always goes to Inicio.
            String target = isTv ? playingEntry != null && playingEntry.type.equals("Episode") ? "Series" : "Películas" : "Inicio";
            stopPlayer(false); render(target);
        } else if (page.equals("Ficha")) render(detailEntry != null && detailEntry.type.equals("Episode") ? "Temporadas" : !isTv ? "Inicio" : "Películas");
        else if (page.equals("Temporadas")) render(!isTv ? "Inicio" : "Series");
        else if (page.equals("Tribuna")) render("Directos");
        else if (!page.equals("Inicio")) render("Inicio");
        else super.onBackPressed();
    }

    /**
     * While a tribuna live page is showing on TV, the D-pad drives an on-screen cursor and every
     * D-pad key is consumed. Center or Enter clicks on key up. A direction key-down starts
     * movement only when the direction changes, so auto-repeat events don't restart it. The first
     * step is 8 dp, then the tick runs every 16 ms.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (liveView != null && liveTribuna && isTv && liveCustomScreen == null) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_UP) toggleLiveFullscreen();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) clickLiveCursor();
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int x = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
                    int y = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
                    if (x != liveDirectionX || y != liveDirectionY) {
                        liveDirectionX = x;
                        liveDirectionY = y;
                        liveCursorStarted = SystemClock.uptimeMillis();
                        liveCursorHandler.removeCallbacks(liveCursorTick);
                        moveLiveCursor(x * dp(8), y * dp(8));
                        liveCursorHandler.postDelayed(liveCursorTick, 16);
                    }
                } else {
                    // Any non-down event for a direction key, such as key up, stops the cursor.
                    liveDirectionX = 0;
                    liveDirectionY = 0;
                    liveCursorHandler.removeCallbacks(liveCursorTick);
                }
                return true;
            }
        }
        if (player != null) {
            int code = event.getKeyCode();
            boolean up = event.getAction() == KeyEvent.ACTION_UP;
            // Both the down and up events are consumed, but the dialog opens only on key up, so it
            // opens once per press.
            if (code == KeyEvent.KEYCODE_MENU) {
                if (up) showTrackDialog();
                return true;
            }
            if (isTv) {
                if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    if (!up) return true;
                    if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) togglePlayback();
                    else if (code == KeyEvent.KEYCODE_MEDIA_PLAY && !player.isPlaying()) { player.play(); showPlayerChrome(); }
                    else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE && player.isPlaying()) { player.pause(); showPlayerChrome(); }
                    return true;
                }
                // With the controls hidden, Center, Up and Down reveal them, while Left and Right
                // seek 10 s without showing them.
                boolean chromeHidden = playerChrome == null || playerChrome.getVisibility() != View.VISIBLE;
                if (chromeHidden && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    if (up) showPlayerChrome();
                    return true;
                }
                if (chromeHidden && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (up) skipPlayback(code == KeyEvent.KEYCODE_DPAD_LEFT ? -10000 : 10000);
                    return true;
                }
                // With the controls visible, Back hides them instead of leaving playback.
                if (!chromeHidden && code == KeyEvent.KEYCODE_BACK) {
                    if (up) hidePlayerChrome();
                    return true;
                }
                // Any other key resets the 10 s auto-hide. It is re-armed only on key up while
                // playing, so paused controls stay on screen.
                if (!chromeHidden) {
                    chromeHandler.removeCallbacks(hideChrome);
                    if (up && player.isPlaying()) chromeHandler.postDelayed(hideChrome, 10000);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onPause() {
        super.onPause();
        // The player is paused before the save, so the reported position matches where playback
        // stopped.
        if (player != null) { player.pause(); savePosition(); }
        if (tribunaPlayer != null) tribunaPlayer.pause();
    }

    @Override protected void onDestroy() {
        if (liveView != null) {
            liveView.destroy();
            liveView = null;
        }
        adultHandler.removeCallbacks(adultExpiry);
        // The flag is set before the callback is removed, so a tick already running will not
        // reschedule itself.
        remoteClosed = true;
        remoteHandler.removeCallbacks(remoteTick);
        // This enqueues a final progress post on `io`. The plain shutdown that follows lets that
        // queued post still run.
        stopPlayer(false);
        stopTribunaPlayer();
        io.shutdown();
        updateIo.shutdownNow();
        artIo.shutdownNow();
        super.onDestroy();
    }
}
