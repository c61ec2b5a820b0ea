/*
 * Tests the live section: channel cards that open Twitch pages in a WebView, channels the user
 * saves, the validLink rule, the match guide served by a separate Java process from JSON fixtures,
 * and playing a live match. guide writes the fixtures into the folder from Y5.copy at a given path
 * and launches stubs/TribunaServer.java with --data pointing there. stop destroys that process and
 * closes server after each test. Match times are built from now(), so they fall today, tomorrow or
 * minutes from now, and the day chips are named from the same clock.
 */
package dev.y5.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import androidx.media3.common.C;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** J21–J24: the live channels, Twitch pages, saved channels, the match guide and live matches. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Base for both crests of every fixture; the guide test waits until each crest image has a
     * drawable.
     */
    private static final String CRESTS = "https://static.futbolenlatv.com/escudos/";
    private Y5 server;
    private Process guide;

    /**
     * The guide runs as a child process, so it is destroyed and waited for before the next test
     * starts another.
     */
    @After public void stop() throws Exception {
        if (server != null) server.close();
        if (guide != null) { guide.destroy(); guide.waitFor(); }
    }

    /** Runs the tribuna stand-in (stubs/TribunaServer.java, port 443) with these fixtures at a guide address. */
    private Path guide(String address, JSONObject... fixtures) throws Exception {
        // The fixture file is written at the given relative path with its folders created, as an
        // object whose fixtures array holds the matches; the folder is returned so a test can
        // write more files beside it.
        Path data = Y5.copy(Path.of("stubs/tribuna"));
        Path file = data.resolve(address);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new JSONObject().put("fixtures", new JSONArray(Arrays.asList(fixtures))).toString());
        guide = Y5.launch(Arrays.asList("java", "stubs/TribunaServer.java", "--data", data.toString()), new ArrayList<>());
        return data;
    }

    /**
     * Seconds are truncated away, so LocalTime.toString gives "HH:mm", for example 21:00 rather
     * than 21:00:00, matching the guide's time format.
     */
    static LocalDateTime now() { return LocalDateTime.now(ZoneId.of("Europe/Madrid")).truncatedTo(ChronoUnit.MINUTES); }

    /**
     * One fixture: ISO date and time, teams, competition, the available flag, signal ids in the
     * order given, and two crest URLs.
     */
    static JSONObject match(LocalDateTime start, String home, String away, String competition, boolean available, String... signals) throws Exception {
        return new JSONObject().put("date", start.toLocalDate().toString()).put("time", start.toLocalTime().toString())
                .put("home", home).put("away", away).put("competition", competition).put("available", available)
                .put("signalIds", new JSONArray(Arrays.asList(signals))).put("homeCrest", CRESTS + "rojo.png").put("awayCrest", CRESTS + "azul.png");
    }

    /** The guide's chip for today or tomorrow. */
    static String chip(LocalDate day) { return (day.equals(now().toLocalDate()) ? "HOY  " : "MAÑANA  ") + day.getDayOfMonth(); }

    /**
     * The first WebView in tree order and the last URL loaded into it; with no WebView on screen,
     * get(0) throws.
     */
    static String page(App app) {
        List<WebView> pages = new ArrayList<>();
        App.collect(app.activity.getWindow().getDecorView(), WebView.class, pages);
        return shadowOf(pages.get(0)).getLastLoadedUrl();
    }

    @Test public void channelCardsOpenTwitchOnTheHttpsServerElseTheFallbackHost() throws Exception {
        server = new Y5();
        App phone = App.start(false).waitFor("5 títulos cargados");
        phone.click("●  Ver directos  →");
        // All four channel cards must be listed before one is opened.
        for (String card : new String[] {"Furgol", "Elxokas", "Ibai", "Toadamarillo"}) assertTrue(card, phone.shows(card));
        phone.click("Ibai").waitFor("   Twitch · ibai");
        // The phone found the server over http, so the Twitch page loads from the fallback host;
        // the TV, started with the https address saved, loads it from the server.
        assertEquals("https://home-server.example/live/twitch/ibai", page(phone));
        phone.click("Ocultar barra");
        // Hiding the bar removes the back label; the back key brings it back.
        assertFalse(phone.shows("←  Directos"));
        phone.key(KeyEvent.KEYCODE_BACK).click("←  Directos").waitFor("Toadamarillo");
        App tv = App.start(true, "server", server.https);
        tv.click("Directos").click("Elxokas");
        assertEquals(server.https + "/live/twitch/elxokas", page(tv));
        // The server's page at that path must carry the channel as its channel query value.
        assertTrue(server.call(server.https, "", "GET", "/live/twitch/elxokas", null).contains("channel=elxokas"));
    }

    @Test public void savedChannelsAreCheckedKeptOpenedAndRemoved() throws Exception {
        App tv = App.start(true);
        tv.click("Directos").waitFor("Todavía no hay canales guardados");
        // An http YouTube link is refused with the name-and-link message; the https form is then
        // saved.
        tv.click("+  YouTube").type("Noticias", "http://www.youtube.com/@noticias/live").click("Guardar")
                .waitFor("Escribe un nombre y un enlace válido de YouTube");
        tv.click("+  YouTube").type("Noticias", "https://www.youtube.com/@noticias/live").click("Guardar");
        tv.click("+  Twitch").type("Ibai", "https://www.twitch.tv/ibai").click("Guardar").waitFor("TWITCH   /   Ibai    ↗");
        // A new App instance shows the channels were kept; a YouTube channel opens through an
        // intent leaving the app, a Twitch one in the in-app page.
        App again = App.start(true);
        again.click("Directos").click("YOUTUBE   /   Noticias    ↗");
        assertEquals("https://www.youtube.com/@noticias/live", shadowOf(again.activity).getNextStartedActivity().getDataString());
        again.click("TWITCH   /   Ibai    ↗");
        assertEquals("https://home-server.example/live/twitch/ibai", page(again));
        // The first Quitar in layout order belongs to the YouTube row, so only the Twitch channel
        // remains.
        again.click("←  Directos").click("Quitar").waitFor("TWITCH   /   Ibai    ↗");
        assertFalse(again.shows("YOUTUBE   /   Noticias    ↗"));
    }

    @Test public void validLinkWantsHttpsAndThePlatformsOwnHosts() {
        // A platform's own hosts pass regardless of case and with subdomains such as m.; another
        // platform's host, a host that merely begins with the platform's name, and a link without
        // a scheme all fail.
        assertTrue(MainActivity.validLink("YouTube", "https://youtu.be/abc"));
        assertTrue(MainActivity.validLink("YouTube", "https://M.YouTube.com/@canal"));
        assertTrue(MainActivity.validLink("Twitch", "https://twitch.tv/ibai"));
        assertFalse(MainActivity.validLink("Twitch", "https://www.youtube.com/@canal"));
        assertFalse(MainActivity.validLink("YouTube", "https://youtube.com.example.org/@canal"));
        assertFalse(MainActivity.validLink("Twitch", "twitch.tv/ibai"));
    }

    @Test public void guideComesFromTheFallbackAddressAfterAFailureGroupedByCompetition() throws Exception {
        LocalDateTime now = now();
        App tv = App.start(true);
        // With no guide process running, loading fails; only this path is then served, unlike the
        // other tests, and Reintentar must load it from there.
        tv.click("Directos").click("Furgol").waitFor("No se pudo cargar la programación.");
        // Of five fixtures, today's view should show two: the unavailable match, the one with no
        // signal ids and tomorrow's match are left out.
        guide("tribuna.lol/api/programming",
                match(now, "Real Norte", "Atlético Sur", "LaLiga", true, "movistar-liga"),
                match(now, "Costa FC", "Villa CF", "Copa del Rey", true, "dazn-25"),
                match(now, "Oculto", "Nadie", "LaLiga", false, "movistar-liga"),
                match(now, "Sin", "Señal", "LaLiga", true),
                match(now.toLocalDate().plusDays(1).atTime(21, 0), "Puerto", "Montaña", "LaLiga", true, "movistar-liga"));
        tv.click("Reintentar").waitFor("Real Norte   vs   Atlético Sur");
        String screen = tv.screen();
        // The LaLiga heading comes before its live match, then the Copa del Rey heading before its
        // match marked as scheduled.
        int live = screen.indexOf("● DIRECTO\nReal Norte   vs   Atlético Sur"), cup = screen.indexOf("COPA DEL REY\n");
        assertTrue(screen, screen.indexOf("LALIGA\n") < live && live < cup && cup < screen.indexOf("PROGRAMADO\nCosta FC   vs   Villa CF"));
        assertFalse(screen, screen.contains("Oculto") || screen.contains("Señal") || screen.contains("Puerto"));
        List<ImageView> crests = new ArrayList<>();
        // Crests are collected inside the clickable row that find returns for the match label.
        App.collect(App.find(tv.activity.getWindow().getDecorView(), "Real Norte   vs   Atlético Sur"), ImageView.class, crests);
        tv.until("both crests", () -> crests.stream().allMatch(crest -> crest.getDrawable() != null));
        assertEquals(2, crests.size());
        // Tomorrow's chip shows only tomorrow's match.
        tv.click(chip(now.toLocalDate().plusDays(1))).waitFor("Puerto   vs   Montaña");
        assertFalse(tv.shows("Real Norte   vs   Atlético Sur"));
    }

    @Test public void aMatchIsLiveFromTwentyMinutesBeforeKickOff() throws Exception {
        // 15 and 25 minutes ahead sit either side of the 20-minute window: the first shows
        // DIRECTO, the second PROGRAMADO and refuses to open. Near midnight the two can fall on
        // different days, so each is reached through its own day's chip.
        LocalDateTime soon = now().plusMinutes(15), later = now().plusMinutes(25);
        guide("files.tribuna.lol/_status/programming-home.json",
                match(soon, "Pronto", "Ya", "LaLiga", true, "movistar-liga"), match(later, "Luego", "Aún no", "LaLiga", true, "movistar-liga"));
        App tv = App.start(true);
        tv.click("Directos").click("Furgol").click(chip(soon.toLocalDate())).waitFor("● DIRECTO\nPronto   vs   Ya");
        tv.click(chip(later.toLocalDate())).waitFor("PROGRAMADO\nLuego   vs   Aún no").click("Luego   vs   Aún no").waitFor("El partido aún no ha empezado");
    }

    /** The MP3 decoder that a device has: frames in, 16-bit silence out. */
    static void mp3Decoder() {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        // Registers a decoder named y5.mp3.decoder for audio/mpeg in Robolectric's codec list;
        // each input buffer turns into 2304 zero bytes of output.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("y5.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        ShadowMediaCodec.addDecoder("y5.mp3.decoder", new ShadowMediaCodec.CodecConfig(417, 2304, (in, out) -> out.put(new byte[2304])));
    }

    @Test public void liveMatchPlaysItsSignalsStreamAndBackReturnsToTheGuide() throws Exception {
        // Registered before the app starts, so the player can find a decoder for the stream's
        // audio.
        mp3Decoder();
        LocalDateTime now = now();
        guide("files.tribuna.lol/_status/programming-home.json",
                match(now, "Real Norte", "Atlético Sur", "LaLiga", true, "tdt", "dazn-25", "movistar-liga"),
                match(now, "Costa FC", "Villa CF", "Copa del Rey", true, "dazn-25"));
        server = new Y5();
        App phone = App.start(false).waitFor("5 títulos cargados");
        // The match whose only signal is not yet broadcasting stays in the guide with a message;
        // the match with three signals plays.
        phone.click("●  Ver directos  →").click("Furgol").click("Costa FC   vs   Villa CF")
                .waitFor("La señal aún no está emitiendo. Pulsa Actualizar más tarde.");
        phone.click("Real Norte   vs   Atlético Sur");
        // Playing counts only when the player reports playing with an audio track selected, which
        // needs the registered decoder.
        phone.until("the live match's sound playing", () -> phone.player() != null && phone.player().isPlaying()
                && phone.player().getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
        // The item played must be the index.m3u8 playlist under mliga.
        assertEquals("https://files.tribuna.lol/mliga/index.m3u8", phone.player().getCurrentMediaItem().localConfiguration.uri.toString());
        // Back closes the player and returns to the guide, leaving no PlayerView.
        phone.key(KeyEvent.KEYCODE_BACK).waitFor("PARTIDOS EN DIRECTO");
        assertNull(phone.player());
    }

    @Test public void aSignalThatGoesOffIsRetriedThenGivenUpForTheGuide() throws Exception {
        Path data = guide("files.tribuna.lol/_status/programming-home.json", match(now(), "Real Norte", "Atlético Sur", "LaLiga", true, "movistar-liga"));
        App tv = App.start(true);
        tv.click("Directos").click("Furgol").waitFor("● DIRECTO");
        // Emptying the channel list after the guide has loaded makes the signal vanish, so opening
        // the match goes through reconnecting and the unavailable message back to the guide.
        Files.writeString(data.resolve("files.tribuna.lol/_status/channels.json"), "{\"channels\": {}}");
        tv.click("Real Norte   vs   Atlético Sur").waitFor("Reconectando al directo…").waitFor("La señal no está disponible ahora")
                .waitFor("PARTIDOS EN DIRECTO");
        assertNull(tv.player());
    }
}
