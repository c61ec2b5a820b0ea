/*
 * Exercises, through the App helper, how the app finds or is told the server address, loads and
 * refreshes the library, switches profiles, and lays out the phone and TV home screens, catalogue,
 * series, Ficha and posters. Tests change what the library holds by copying, deleting or renaming
 * files in server.media, or by posting progress with server.call, and then refresh from the UI and
 * read the screen. assertOrder turns screen text into checks on layout order, and showsPoster
 * tells a loaded poster from the placeholder by the bitmap width.
 */
package dev.y5.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2–J10: finding the server, connecting, the library, profiles, pages, Ficha and posters. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Y5 server;

    /**
     * phoneRefreshesTheLibraryAndSaysWhenTheServerIsDown closes server itself and sets it to null,
     * so it is not closed twice here.
     */
    @After public void stop() throws Exception { if (server != null) server.close(); }

    /**
     * Finds an item by exact Name in the library JSON for one profile; its Id is what the progress
     * calls use. The test fails when no item has that name.
     */
    static JSONObject item(Y5 server, String profile, String name) throws Exception {
        JSONArray items = new JSONObject(server.call("GET", "/api/library?profile=" + profile, null)).getJSONArray("Items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("Name").equals(name)) return items.getJSONObject(i);
        throw new AssertionError("No " + name);
    }

    /**
     * Each text is searched after the previous one's start, so a repeated text counts as a
     * separate place: with screen "A B A" and texts A, B, A the positions are 0, 2 and 4. A
     * missing text gives -1 and fails.
     */
    static void assertOrder(String screen, String... texts) {
        int at = -1;
        for (String text : texts) {
            int next = screen.indexOf(text, at + 1);
            assertTrue(text + " after position " + at + " in\n" + screen, next > at);
            at = next;
        }
    }

    /** The sample posters are 60×90 pictures; the app's own images are not. */
    static boolean showsPoster(App app) {
        List<ImageView> images = new ArrayList<>();
        App.collect(app.activity.getWindow().getDecorView(), ImageView.class, images);
        for (ImageView image : images) {
            if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 60) return true;
        }
        return false;
    }

    @Test public void phoneFindsTheServerByDiscovery() throws Exception {
        server = new Y5();
        App app = App.start(false).waitFor("Biblioteca conectada").waitFor("Amanecer");
        // Discovery is left on here, and the address it finds is saved as the http one.
        assertEquals(server.http, App.prefs().getString("server", ""));
    }

    @Test public void tvSearchesAgainFromAjustesAfterNobodyAnswered() throws Exception {
        // No server exists yet, so nothing answers; the server is then started and the search is
        // repeated from Ajustes.
        App app = App.start(true).waitFor("No se encontró el ordenador; indica su dirección en Ajustes");
        server = new Y5();
        app.click("Ajustes").click("Buscar servidor").waitFor("Biblioteca conectada").waitFor(server.http);
    }

    @Test public void phoneConnectsByAddress() throws Exception {
        server = new Y5("--discovery-port", "0");
        App app = App.start(false).waitFor("No se encontró el ordenador; indica su dirección en Ajustes");
        // The typed address ends in a slash; the saved one must not.
        app.click("Conectar con el ordenador  →").type(server.http + "/").click("Conectar").waitFor("Biblioteca conectada").waitFor("Amanecer");
        assertEquals(server.http, App.prefs().getString("server", ""));
    }

    @Test public void tvAddressWithoutSchemeOrWithoutHttpsIsRefused() throws Exception {
        // A bare host name is refused before anything else, and an http address ends in the HTTPS
        // message even with --login-on-http true; neither leaves a saved server.
        server = new Y5("--discovery-port", "0", "--login-on-http", "true");
        App app = App.start(true);
        app.click("Ajustes").click("Cambiar dirección").type("ordenador-de-casa").click("Conectar").waitFor("Indica la dirección del ordenador");
        app.click("Cambiar dirección").type(server.http).click("Conectar").waitFor("No se pudo conectar: El acceso remoto exige HTTPS");
        assertEquals("", App.prefs().getString("server", ""));
    }

    @Test public void phoneRefreshesTheLibraryAndSaysWhenTheServerIsDown() throws Exception {
        server = new Y5();
        App app = App.start(false).waitFor("5 títulos cargados");
        // Copying a media file under a new name adds a sixth title, Faro, after the refresh.
        Files.copy(new File(server.media, "El viaje.wav").toPath(), new File(server.media, "Faro.wav").toPath());
        app.click("↻").waitFor("6 títulos cargados").waitFor("Faro");
        // With server closed, the next refresh must end in the retry message; the null keeps stop
        // from closing it again.
        server.close();
        server = null;
        app.click("↻").waitFor("La biblioteca tarda en responder; vuelve a intentarlo");
    }

    @Test public void tvRefreshesFromAjustes() throws Exception {
        server = new Y5();
        App app = App.start(true).waitFor("5 títulos cargados");
        // Deleting one file drops the count from 5 to 4.
        new File(server.media, "El viaje.wav").delete();
        app.click("Ajustes").click("Actualizar vídeos").waitFor("4 títulos cargados");
    }

    @Test public void phoneChoosesAProfileAndSeesItsOwnProgress() throws Exception {
        server = new Y5("--profiles", "principal:Principal,ana:Ana");
        // Progress is posted for ana only, with played false, so Principal shows no Seguir viendo
        // rail and Ana does.
        server.call("POST", "/api/progress/" + item(server, "ana", "Amanecer").getString("Id"), "{\"profileId\":\"ana\",\"ticks\":15000000,\"played\":false}");
        App app = App.start(false).waitFor("5 títulos cargados");
        assertFalse(app.screen().contains("Seguir viendo"));
        app.click("◉  Principal").click("Ana").waitFor("◉  Ana").waitFor("Seguir viendo");
        assertEquals("ana", App.prefs().getString("profileId", ""));
    }

    @Test public void tvChoosesAProfileFromTheNav() throws Exception {
        server = new Y5("--profiles", "principal:Principal,ana:Ana");
        App app = App.start(true).waitFor("5 títulos cargados");
        // The TV's profile page is found by polling for a view whose text or description is
        // exactly "Perfil: Ana".
        app.click("Perfil").click("Ana").until("Ana's page", () -> App.find(app.activity.getWindow().getDecorView(), "Perfil: Ana") != null);
        assertEquals("ana", App.prefs().getString("profileId", ""));
    }

    @Test public void tvHomeHasTheHeroAndRails() throws Exception {
        server = new Y5();
        // Progress on Tormenta, an episode, makes its series Costa Norte the entry in Seguir
        // viendo.
        server.call("POST", "/api/progress/" + item(server, "principal", "Tormenta").getString("Id"), "{\"profileId\":\"principal\",\"ticks\":5000000,\"played\":false}");
        App app = App.start(true).waitFor("5 títulos cargados").waitFor("Seguir viendo");
        // Hero first, then the rails in this order; Amanecer appears twice, as the featured title
        // and in Películas, and assertOrder counts both.
        assertOrder(app.screen(), "Y5 STREAM  ·  DESTACADO", "Amanecer", "PELÍCULA", "Una mañana en la costa", "Reproducir  ▶", "Ver ficha  →",
                "Seguir viendo", "Costa Norte", "Películas", "Amanecer", "El viaje", "Series", "Costa Norte");
    }

    @Test public void phoneHomeHasFeaturedSectionsAndTheEmptyLibraryText() throws Exception {
        server = new Y5();
        server.call("POST", "/api/progress/" + item(server, "principal", "El viaje").getString("Id"), "{\"profileId\":\"principal\",\"ticks\":5000000,\"played\":false}");
        App app = App.start(false).waitFor("5 títulos cargados");
        // The lone "2" and "1" are the section counts: two films and one series.
        assertOrder(app.screen(), "✦  DESTACADO", "Amanecer", "Ver ficha  →", "Seguir viendo", "El viaje", "●  Continuar",
                "Películas y vídeos", "2", "Amanecer", "El viaje", "Series", "1", "Costa Norte", "Ver capítulos  →");
        // Removing every file from media and moving the Costa Norte folder out of it leaves 0
        // titles and the empty-library text.
        for (File file : server.media.listFiles()) if (file.isFile()) file.delete();
        new File(server.media, "Costa Norte").renameTo(new File(server.media.getParentFile(), server.media.getName() + "-gone"));
        app.click("↻").waitFor("0 títulos cargados").waitFor("Tu biblioteca está vacía");
    }

    @Test public void tvCatalogSearchesAndShowsFavourites() throws Exception {
        server = new Y5();
        App app = App.start(true).waitFor("5 títulos cargados");
        app.click("Películas").waitFor("El viaje");
        // A query of spaces only leaves the full catalogue with no results heading; amaNECER then
        // shows that matching ignores case.
        app.click("Buscar").type("   ").click("Buscar");
        assertTrue(app.screen().contains("El viaje"));
        assertFalse(app.screen().contains("Resultados"));
        app.click("Buscar").type("amaNECER").click("Buscar").waitFor("Resultados de «amaNECER»");
        assertTrue(app.screen().contains("Amanecer"));
        assertFalse(app.screen().contains("El viaje"));
        app.click("Buscar").type("zzz").click("Buscar").waitFor("No se encontraron títulos.");
        app.click("Ver todo").waitFor("El viaje");
        app.click("Amanecer").click("☆  Favorito").waitFor("★  Favorito").click("←  Volver");
        app.click("☆ Mis favoritos").waitFor("★ Mis favoritos").waitFor("★  FAVORITO");
        assertTrue(app.screen().contains("Amanecer"));
        assertFalse(app.screen().contains("El viaje"));
        app.click("Ver todo").waitFor("El viaje");
    }

    @Test public void tvSeriesShowWatchedCountsAndSeasonsInOrder() throws Exception {
        server = new Y5();
        // Regreso is marked played, so Costa Norte shows 1 of 3 episodes watched and ✓ Visto comes
        // after Regreso.
        server.call("POST", "/api/progress/" + item(server, "principal", "Regreso").getString("Id"), "{\"profileId\":\"principal\",\"ticks\":0,\"played\":true}");
        App app = App.start(true).waitFor("5 títulos cargados");
        app.click("Series").waitFor("1 de 3 capítulos vistos").click("Costa Norte").waitFor("TEMPORADA 1");
        assertOrder(app.screen(), "TEMPORADA 1", "EPISODIO 1", "Llegada", "EPISODIO 2", "Tormenta", "TEMPORADA 2", "EPISODIO 1", "Regreso", "✓  Visto");
    }

    @Test public void phoneListsTheEpisodesOfASeries() throws Exception {
        server = new Y5();
        App app = App.start(false).waitFor("5 títulos cargados");
        app.click("Ver capítulos  →").waitFor("TEMPORADA 1");
        assertOrder(app.screen(), "Costa Norte", "3 capítulos", "TEMPORADA 1", "E1  Llegada", "E2  Tormenta", "TEMPORADA 2", "E1  Regreso");
    }

    @Test public void fichaKeepsFavouritesOnTheDeviceAndWatchedOnTheServer() throws Exception {
        server = new Y5();
        App app = App.start(false).waitFor("5 títulos cargados");
        app.click("Ver ficha  →").waitFor("Una mañana en la costa, contada en tres segundos.");
        app.click("☆  Favorito").waitFor("Añadido a favoritos").waitFor("★  Favorito");
        app.click("Marcar vista").waitFor("✓  Vista");
        // The watched mark reaches the server in the background, so the test polls the library
        // until Played is true; an error while polling counts as not yet.
        app.until("the server to know", () -> {
            try { return item(server, "principal", "Amanecer").getBoolean("Played"); } catch (Exception e) { return false; }
        });
        // A fresh start must show both marks: the favourite kept on the device and the watched
        // state read from the server.
        App again = App.start(false).waitFor("5 títulos cargados");
        again.click("Ver ficha  →").waitFor("★  Favorito").waitFor("✓  Vista");
    }

    @Test public void tvFichaOfAnEpisodeLeadsToItsChapters() throws Exception {
        server = new Y5();
        App app = App.start(true).waitFor("5 títulos cargados");
        app.click("Series").click("Costa Norte").click("Tormenta").waitFor("TEMPORADA 1  ·  EPISODIO 2");
        app.click("Capítulos  →").waitFor("Temporadas y capítulos en orden");
    }

    @Test public void postersComeFromTheServerAndTitlesWithoutOneKeepThePlaceholder() throws Exception {
        server = new Y5();
        App app = App.start(true).waitFor("5 títulos cargados");
        app.click("Películas").click("El viaje").waitFor("EN TU COLECCIÓN");
        // After 1.5 seconds El viaje still has no poster bitmap; Amanecer's poster must then load.
        app.run(1500);
        assertFalse(showsPoster(app));
        app.click("←  Volver").click("Amanecer").until("the poster", () -> showsPoster(app));
    }
}
