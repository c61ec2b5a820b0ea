/*
 * Drives the app end to end against a real Y5 server process that each test creates, covering
 * phone and TV playback, the resume prompt, the transcoding fallback, track choice, progress
 * saving, sending to a TV, the remote panel and back navigation. Each test builds a Y5 and writes
 * silent WAV files into its media folder where it needs real lengths. It then starts the app
 * through App and clicks labels, sends keys or calls the server's HTTP API as another device
 * would. The static helpers read items through LibraryTest.item and poll or post to /api/command,
 * /api/control and /api/cast. After each test, stop() clears the default CookieHandler and closes
 * the server.
 */
package dev.y5.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.SeekBar;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J11–J17 and J25: playing, the player's controls, tracks, progress, the TV and its remote. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Null until a test creates it, which stop() checks before closing.
     */
    private Y5 server;

    @After public void stop() throws Exception {
        // The default cookie handler is process-wide, so it is cleared here to keep cookies from
        // one test out of the next.
        CookieHandler.setDefault(null);
        if (server != null) server.close();
    }

    /** A silent 16-bit mono WAV of the given length, put in the stand-in's library. */
    static void wav(File file, int seconds) throws Exception {
        // 8000 samples a second at 2 bytes each, so 60 s gives 960,000 data bytes.
        int size = seconds * 8000 * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte WAV header: the RIFF size is 36 plus the data size because it leaves
        // out the 8 bytes of the RIFF id and its own size field, then PCM format 1, one channel,
        // 8000 Hz, a byte rate of 16000 (8000 × 2) and a block align of 2 at 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        // All-zero samples are silence in signed 16-bit PCM.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(header.array()); out.write(new byte[size]); }
    }

    @Test public void phonePlaysAndResumesWhereItWasLeft() throws Exception {
        server = new Y5();
        wav(new File(server.media, "Amanecer.wav"), 1800);
        // 15,000,000 ticks at 10,000 ticks per millisecond is 1.5 s, which is why the position is
        // later checked against 1500 ms.
        server.call("POST", "/api/progress/" + LibraryTest.item(server, "principal", "Amanecer").getString("Id"), "{\"profileId\":\"principal\",\"ticks\":15000000,\"played\":false}");
        App app = App.start(false).waitFor("5 títulos cargados");
        app.click("Ver ficha  →").click("▶  Continuar en este móvil").waitFor("¿Continuar donde lo dejaste?").click("Continuar");
        app.until("the player", () -> app.player() != null);
        assertTrue(app.player().getCurrentPosition() >= 1500);
        // Direct play: the URI begins with the server's /media/ path.
        assertTrue(app.player().getCurrentMediaItem().localConfiguration.uri.toString().startsWith(server.http + "/media/"));
    }

    @Test public void aFileThatWontPlayIsRetriedWithTranscodingThenGivenUp() throws Exception {
        server = new Y5();
        // Text repeated 100 times under a .wav name gives a file the player cannot decode.
        try (FileOutputStream out = new FileOutputStream(new File(server.media, "Roto.wav"))) { out.write("esto no es audio".repeat(100).getBytes()); }
        App app = App.start(true).waitFor("6 títulos cargados");
        // Expects three stages in this order: the compatible retry, the final error, then the home
        // tagline once the player is left.
        app.click("Películas").click("Roto").click("▶  Reproducir").waitFor("Probando reproducción compatible…")
                .waitFor("No se pudo reproducir. Comprueba el formato del archivo.").waitFor("Tu colección, a tu manera.");
    }

    /**
     * Waits until App exposes a player that reports isPlaying, then returns it so tests can read
     * and set positions.
     */
    static Player playing(App app) {
        app.until("the player playing", () -> app.player() != null && app.player().isPlaying());
        return app.player();
    }

    @Test public void tvOverlayButtonsAndKeysDriveThePlayerAndBackHidesItBeforeLeaving() throws Exception {
        server = new Y5();
        wav(new File(server.media, "Costa Norte/S01E03 Largo.wav"), 60);
        App app = App.start(true).waitFor("6 títulos cargados");
        app.click("Series").click("Costa Norte").click("Largo").click("▶  Reproducir");
        Player player = playing(app);
        app.click("10 s  ↷");
        // Forward 10 s from near the start must reach at least 10 s, and back 10 s must then land
        // under 5 s.
        assertTrue(player.getCurrentPosition() >= 10_000);
        app.click("↶  10 s");
        assertTrue(player.getCurrentPosition() < 5_000);
        app.click("⏸  Pausa").waitFor("▶  Reanudar");
        app.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE).waitFor("⏸  Pausa");
        List<SeekBar> bars = new ArrayList<>();
        // Gathers the SeekBars under the activity's window, and the first one is taken as the
        // player's progress bar.
        App.collect(app.activity.getWindow().getDecorView(), SeekBar.class, bars);
        // Calls the listener by hand with fromUser true, as a drag would; the test expects
        // progress 40 to seek to 40 s.
        shadowOf(bars.get(0)).getOnSeekBarChangeListener().onProgressChanged(bars.get(0), 40, true);
        assertTrue(player.getCurrentPosition() >= 40_000);
        // The first back press only hides the overlay, so the player is still there and the next
        // DPAD_LEFT still seeks backwards.
        app.key(KeyEvent.KEYCODE_BACK).until("the overlay hidden", () -> !app.shows("Siguiente episodio  →"));
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(player.getCurrentPosition() < 40_000);
        // Next episode after S01E03 goes to season 2 episode 1.
        app.click("Siguiente episodio  →").waitFor("Costa Norte  ·  T2 E1");
        app.key(KeyEvent.KEYCODE_BACK).until("the overlay hidden", () -> !app.shows("Costa Norte  ·  T2 E1"));
        // With the overlay hidden, this back press leaves the player for the series page.
        app.key(KeyEvent.KEYCODE_BACK).waitFor("Tus series, con sus temporadas y capítulos ordenados.");
    }

    @Test public void phoneTrackDialogRestartsAtTheSamePositionWithTheChosenTrack() throws Exception {
        server = new Y5();
        wav(new File(server.media, "Costa Norte/S01E01 Llegada.wav"), 60);
        App app = App.start(false).waitFor("5 títulos cargados");
        app.click("Ver capítulos  →").click("E1  Llegada").click("▶  Reproducir en este móvil");
        Player first = playing(app);
        // Seeks before opening the dialog so the restart can be checked to keep this position.
        first.seekTo(20_000);
        app.click("Audio · CC").waitFor("Audio y subtítulos");
        // Checks the dialog's exact listing: subtitles off and the WAV audio are ticked, and the
        // Spanish subtitle is offered.
        assertTrue(app.screen(), app.screen().contains("✓  Subtítulos: desactivados\n✓  Audio: WAV · audio\nSubtítulos: es"));
        app.click("Subtítulos: es");
        // Choosing a track builds a new player instance, so the wait is for one that is not the
        // first.
        app.until("the restart with subtitles", () -> app.player() != null && app.player() != first);
        Player second = app.player();
        // The chosen subtitle is loaded from the server's /subtitles/{id}/1 address.
        assertEquals(server.http + "/subtitles/" + id(server, "Llegada") + "/1",
                second.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.toString());
        assertTrue(second.getCurrentPosition() >= 20_000);
        app.key(KeyEvent.KEYCODE_MENU).waitFor("✓  Subtítulos: es").click("Subtítulos: desactivados");
        app.until("the restart without subtitles", () -> app.player() != null && app.player() != second);
        // Turning subtitles off disables the text track type in the new player's parameters.
        assertTrue(app.player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        server.close();
        // With the server closed, opening the track dialog again must report that the tracks could
        // not be loaded.
        app.key(KeyEvent.KEYCODE_MENU).waitFor("No se pudieron cargar las pistas");
    }

    static long resume(Y5 server, String name) {
        // Turns checked exceptions into AssertionError so the read fits inside the until()
        // lambdas.
        try { return LibraryTest.item(server, "principal", name).getLong("ResumeTicks"); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void progressIsSavedEvery15SecondsOnPauseAndOnLeaving() throws Exception {
        server = new Y5();
        wav(new File(server.media, "Amanecer.wav"), 60);
        App app = App.start(false).waitFor("5 títulos cargados");
        app.click("Ver ficha  →").click("▶  Reproducir en este móvil");
        playing(app);
        // Advances the Robolectric main looper by 15 s so the periodic save runs without waiting
        // in real time.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        app.until("the save every 15 s", () -> resume(server, "Amanecer") > 0);
        app.player().seekTo(30_000);
        app.controller.pause();
        // 30 s is 300,000,000 ticks at 10,000 ticks per ms, and pausing the activity must save at
        // least that.
        app.until("the save on pause", () -> resume(server, "Amanecer") >= 300_000_000L);
        app.controller.resume();
        app.player().seekTo(45_000);
        app.key(KeyEvent.KEYCODE_BACK).waitFor("Ver ficha  →");
        // 45 s is 450,000,000 ticks, saved when back leaves the player.
        app.until("the save on leaving", () -> resume(server, "Amanecer") >= 450_000_000L);
    }

    static String id(Y5 server, String name) throws Exception { return LibraryTest.item(server, "principal", name).getString("Id"); }

    static String tvId() {
        String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null the fixed name is returned, so callers always get a device id.
        return id == null ? "y5-stream-tv" : id;
    }

    /** A TV as the stand-in sees it, registered and reporting by its poll. */
    static void tvReports(Y5 server, String device, String itemId, long positionMs) throws Exception {
        // One poll sends the name Salón (as percent-encoded UTF-8), the item, the position, a
        // fixed 40 s duration and playing=1, which registers the device with the server.
        server.call("GET", "/api/command?deviceId=" + device + "&since=0&name=Sal%C3%B3n&itemId=" + itemId
                + "&positionMs=" + positionMs + "&durationMs=40000&playing=1", null);
    }

    static JSONObject nextCommand(Y5 server, String device, int since) throws Exception {
        // The remote test reads since = i as the index of the command sent in position i, counting
        // from 0.
        return new JSONObject(server.call("GET", "/api/command?deviceId=" + device + "&since=" + since, null));
    }

    @Test public void theEndMarksTheEpisodeWatchedAndOffersTheNextOne() throws Exception {
        server = new Y5();
        App app = App.start(false).waitFor("5 títulos cargados");
        // Waits for the end screen and for the offer of T1 E2 Tormenta.
        app.click("Ver capítulos  →").click("E1  Llegada").click("▶  Reproducir en este móvil").waitFor("Capítulo terminado").waitFor("Siguiente: T1 E2 · Tormenta");
        assertTrue(LibraryTest.item(server, "principal", "Llegada").getBoolean("Played"));
        // Playing the next episode to its end then offers the first episode of season 2, and
        // Tormenta must also be marked played.
        app.click("Reproducir siguiente").waitFor("Siguiente: T2 E1 · Regreso");
        assertTrue(LibraryTest.item(server, "principal", "Tormenta").getBoolean("Played"));
    }

    static String idOf(Y5 server, String name) {
        try { return id(server, name); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void phoneSendsToATvButNotToItself() throws Exception {
        server = new Y5();
        App app = App.start(false).waitFor("5 títulos cargados");
        // Before any TV has polled, sending shows the hint to open the app on the TV.
        app.click("Ver ficha  →").click("Enviar a la TV  ↗").waitFor("Abre Y5 Stream en la TV y conecta la misma biblioteca");
        tvReports(server, "salon", "", 0);
        // Registers two TVs: salon and this device's own id from tvId().
        tvReports(server, tvId(), "", 0);
        app.click("Enviar a la TV  ↗").waitFor("Enviar a qué TV");
        // A single entry, so the phone's own id is left out of the list.
        assertEquals(1, app.dialog().getListView().getCount());
        app.click("Salón").waitFor("Enviado a la TV: Amanecer").waitFor("MANDO Y5");
        // The first command queued for salon is Play with Amanecer's id.
        JSONObject play = nextCommand(server, "salon", 0);
        assertEquals("Play", play.getString("Command"));
        assertEquals(id(server, "Amanecer"), play.getString("ItemId"));
    }

    @Test public void remotePanelShowsTheTvAndSendsEveryButton() throws Exception {
        server = new Y5();
        App app = App.start(false).waitFor("5 títulos cargados");
        tvReports(server, "salon", id(server, "Tormenta"), 5_000);
        // The TV reported Tormenta at 5 s of 40 s, shown as 00:05 / 00:40.
        app.click("TV").click("Salón").waitFor("▶  Tormenta").waitFor("00:05 / 00:40");
        tvReports(server, "salon", id(server, "Tormenta"), 8_000);
        // Lets 3 s pass so the panel polls again and picks up the 8 s report.
        app.run(3000);
        app.waitFor("00:08 / 00:40");
        app.click("⏯  Reproducir / pausar").click("↶  10 s").click("10 s  ↷").click("Siguiente capítulo  →");
        List<SeekBar> bars = new ArrayList<>();
        App.collect(app.dialog().getWindow().getDecorView(), SeekBar.class, bars);
        SeekBar seek = bars.get(0);
        // The test expects 500 to send a seek to 20,000 ms, half of the reported 40,000 ms.
        seek.setProgress(500);
        // The stop-tracking callback is called by hand, as when a finger lifts from the bar.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        app.run(500);
        String[] sent = {"Toggle", "Back10", "Forward10", "Next", "Seek"};
        // Commands must be queued in click order, with the seek last.
        for (int i = 0; i < sent.length; i++) assertEquals(sent[i], nextCommand(server, "salon", i).getString("Command"));
        assertEquals(20_000, nextCommand(server, "salon", 4).getLong("PositionMs"));
    }

    @Test public void remotePanelPollsASlowServerOneAtATimeAndStopsWhenClosed() throws Exception {
        server = new Y5();
        App app = App.start(false).waitFor("5 títulos cargados");
        tvReports(server, "salon", id(server, "Tormenta"), 5_000);
        app.click("TV").click("Salón").waitFor("▶  Tormenta");
        // SIGSTOP freezes the server, so the panel's requests hang without an answer.
        signal("STOP");
        app.run(8000);
        List<String> requests = App.requests();
        app.click("Cerrar");
        // SIGCONT lets the server answer again once the panel is closed, and the following 3 s
        // give a closed panel time to poll if it still did.
        signal("CONT");
        app.run(3000);
        // No request recorded by App may name /api/devices.
        assertEquals(requests.toString(), 0, requests.stream().filter(request -> request.contains("/api/devices")).count());
    }

    /** Stops or continues the stand-in's process: stopped, it answers nothing until continued. */
    private void signal(String name) throws Exception {
        // Sends the named signal to the server's pid through the system kill command, then waits
        // for that command to finish.
        new ProcessBuilder("kill", "-" + name, String.valueOf(server.process.pid())).start().waitFor();
    }

    @Test public void tvRunsTheCommandsItPolls() throws Exception {
        server = new Y5();
        wav(new File(server.media, "Costa Norte/S01E03 Largo.wav"), 600);
        App app = App.start(true).waitFor("6 títulos cargados");
        // Waits until the TV app's poll has registered its id with the server.
        app.until("the TV's poll", () -> {
            try { return server.call("GET", "/api/devices", null).contains(tvId()); } catch (Exception e) { return false; }
        });
        // Casting queues Largo for this TV, and the app picks it up on a later poll.
        server.call("POST", "/api/cast", "{\"deviceId\":\"" + tvId() + "\",\"itemId\":\"" + id(server, "Largo") + "\"}");
        app.until("the cast title", () -> app.player() != null
                && app.player().getCurrentMediaItem().localConfiguration.uri.toString().endsWith(idOf(server, "Largo")));
        // Seek to 30 s, back 10 s to under 25 s, then forward 10 s to 30 s or more.
        control(server, "Seek", 30_000);
        app.until("the seek", () -> app.player().getCurrentPosition() >= 30_000);
        control(server, "Back10", 0);
        app.until("10 s back", () -> app.player().getCurrentPosition() < 25_000);
        control(server, "Forward10", 0);
        app.until("10 s on", () -> app.player().getCurrentPosition() >= 30_000);
        control(server, "Toggle", 0);
        // Toggle pauses playback, so the overlay offers to resume.
        app.waitFor("▶  Reanudar");
        control(server, "Next", 0);
        app.waitFor("Regreso");
        // Destroying the activity releases the player, so App then reports none.
        app.controller.pause().stop().destroy();
        assertEquals(null, app.player());
    }

    static void control(Y5 server, String command, long positionMs) throws Exception {
        server.call("POST", "/api/control", "{\"deviceId\":\"" + tvId() + "\",\"command\":\"" + command + "\",\"positionMs\":" + positionMs + "}");
    }

    @Test public void backClosesTheInnermostPageFirst() throws Exception {
        server = new Y5();
        App app = App.start(true).waitFor("5 títulos cargados");
        // Each back press closes one page: the episode, the series, the series list, then back to
        // the home hero.
        app.click("Series").click("Costa Norte").click("Tormenta").waitFor("TEMPORADA 1  ·  EPISODIO 2");
        app.key(KeyEvent.KEYCODE_BACK).waitFor("Temporadas y capítulos en orden");
        app.key(KeyEvent.KEYCODE_BACK).waitFor("Tus series, con sus temporadas y capítulos ordenados.");
        app.key(KeyEvent.KEYCODE_BACK).waitFor("Y5 STREAM  ·  DESTACADO");
    }
}
