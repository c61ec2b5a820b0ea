/*
 * Drives MainActivity under Robolectric through the App helper against a Y5 instance that each
 * test builds with its own flags. The tests cover redeeming an invitation, pairing a TV, unlocking
 * private content with a PIN, which requests carry the adult token header, and the update offer.
 * Each check reads the screen, the saved preferences or the requests the JVM sent. Because
 * App.requests() replaces the JVM-wide CookieHandler, stop puts it back to none and closes server
 * after every test.
 */
package dev.y5.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import java.io.File;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18–J20: remote access with login, private content and the app update. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    private Y5 server;

    /**
     * Runs after every test; server stays null when a test fails before creating it, hence the
     * check.
     */
    @After public void stop() throws Exception {
        CookieHandler.setDefault(null);
        if (server != null) server.close();
    }

    /**
     * Reads the same preferences file and key that SessionStore uses, so an empty string means no
     * session is kept; the name "y5_session" and the key "token" must stay in step with
     * SessionStore.
     */
    static String session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("y5_session", Context.MODE_PRIVATE).getString("token", "");
    }

    @Test public void phoneRedeemsAnInvitationKeepsTheSessionAndLosesItOn401() throws Exception {
        // With discovery port 0 the address is typed in by hand, and only the invitation casa-2026
        // is accepted.
        server = new Y5("--discovery-port", "0", "--invites", "casa-2026");
        App app = App.start(false);
        app.click("Conectar con el ordenador  →").type(server.https).click("Conectar").waitFor("Entrar en Y5 Stream");
        // A refused code leaves the test entering the address again before the second attempt.
        app.type("equivocada").click("Entrar").waitFor("Invitación no válida o caducada");
        app.click("Conectar con el ordenador  →").type(server.https).click("Conectar").waitFor("Entrar en Y5 Stream");
        app.type("casa-2026").click("Entrar").waitFor("Biblioteca conectada").waitFor("5 títulos cargados");
        String token = session();
        assertFalse(token.isEmpty());
        // A second start must show the library without logging in again, using the saved address
        // and session.
        App again = App.start(false).waitFor("Amanecer");
        assertEquals(server.https, App.prefs().getString("server", ""));
        // The token is ended from outside the app, so the refresh that follows fails and must
        // clear the stored session.
        server.call(server.https, token, "POST", "/api/auth/logout", "{}");
        again.click("↻").waitFor("La biblioteca tarda en responder; vuelve a intentarlo");
        assertEquals("", session());
    }

    @Test public void tvPairsWithACodeApprovedBySignedInDeviceThenSignsOut() throws Exception {
        server = new Y5("--discovery-port", "0", "--invites", "movil");
        // The phone's session comes from redeeming the invitation directly with server.call, with
        // no phone app involved, and is then used to approve the TV.
        String phoneToken = new JSONObject(server.call(server.https, "", "POST", "/api/auth/redeem", "{\"code\":\"movil\",\"deviceName\":\"móvil\"}")).getString("token");
        App app = App.start(true);
        app.click("Ajustes").click("Cambiar dirección").type(server.https).click("Conectar").waitFor("Emparejar esta TV");
        // The TV shows a six-digit code after "introduce: "; the regex lifts it from the screen
        // text so the signed-in token can approve it.
        Matcher code = Pattern.compile("introduce: (\\d{6})").matcher(app.screen());
        assertTrue(app.screen(), code.find());
        server.call(server.https, phoneToken, "POST", "/api/auth/pair/approve", "{\"code\":\"" + code.group(1) + "\"}");
        app.waitFor("Biblioteca conectada").waitFor("Cerrar sesión");
        assertFalse(session().isEmpty());
        app.click("Cerrar sesión").waitFor("Sesión cerrada");
        assertEquals("", session());
    }

    @Test public void privateContentUnlocksWithThePinAndHidesAgain() throws Exception {
        App offline = App.start(false);
        // Before any server exists, the private content option must ask for the server to be
        // connected first.
        offline.click("⚙").click("Contenido privado").waitFor("Conecta primero el servidor Y5");
        // The 4 given to --adult-seconds is what lets the expiry wait below end well inside the
        // 20-second limit of until.
        server = new Y5("--pin", "4321", "--adult-seconds", "4");
        App app = App.start(false).waitFor("5 títulos cargados");
        app.click("⚙").click("Contenido privado").type("1111").click("Desbloquear").waitFor("PIN incorrecto o permiso no disponible");
        // The right PIN takes the count from 5 to 6 titles; the extra title is Noche.
        app.click("Contenido privado").type("4321").click("Desbloquear").waitFor("6 títulos cargados").waitFor("Ocultar contenido privado");
        app.click("←  Biblioteca").waitFor("Noche");
        app.until("the server's expiry", () -> !app.screen().contains("Noche"));
        app.click("⚙").click("Contenido privado").type("4321").click("Desbloquear").waitFor("Ocultar contenido privado");
        // Absence cannot be waited for, so the app runs 1.5 seconds and the screen is then checked
        // for Noche.
        app.click("Ocultar contenido privado").run(1500);
        assertFalse(app.screen().contains("Noche"));
    }

    @Test public void aPrivateTitlePlaysWithoutTheTokenOnAPlainHttpStream() throws Exception {
        server = new Y5("--pin", "4321");
        App app = App.start(false).waitFor("5 títulos cargados");
        app.click("⚙").click("Contenido privado").type("4321").click("Desbloquear").waitFor("6 títulos cargados");
        // Installed before playback, so the hook sees the play call and the stream and poster
        // requests that follow.
        List<String> requests = App.requests();
        app.click("←  Biblioteca").click("Noche").click("▶  Reproducir en este móvil");
        app.until("the stream", () -> requests.stream().anyMatch(request -> request.contains("/media/")));
        // Only the play API request may carry X-Y5-Adult-Token; media and poster requests must go
        // without it.
        for (String request : requests) {
            if (request.contains("/api/play/")) assertTrue(request, request.contains("X-Y5-Adult-Token"));
            if (request.contains("/media/") || request.contains("/api/poster/")) assertFalse(request, request.contains("X-Y5-Adult-Token"));
        }
    }

    @Test public void updateIsOfferedDownloadedCheckedAndInstalledAfterPermission() throws Exception {
        File apk = File.createTempFile("y5-update", ".apk");
        Files.write(apk.toPath(), "una versión nueva".repeat(5000).getBytes());
        // Version code 2 is offered, while code 1 with name 1.0 is reported as already the latest
        // in the next test.
        server = new Y5("--update", apk.getPath(), "--update-version-code", "2", "--update-version-name", "1.1");
        App app = App.start(false).waitFor("Y5 Stream 1.1 disponible");
        app.click("Actualizar").waitFor("Permitir instalación").click("Abrir ajustes");
        // Without install permission the app opens the unknown-sources settings; the test then
        // grants it in the shadow package manager and pauses and resumes the activity, after which
        // the install intent must follow.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).getNextStartedActivity().getAction());
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        app.controller.pause().resume();
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The downloaded apk reaches the installer through the app's FileProvider path
        // updates/y5-stream.apk.
        assertEquals("content://dev.y5.stream.fileprovider/updates/y5-stream.apk", install.getData().toString());
        app.click("⚙").click("Buscar actualización de la app").waitFor("Y5 Stream 1.1 disponible");
        // Rewriting the served file after the offer makes the download differ from what was
        // published, which must end in the mismatch error.
        Files.write(apk.toPath(), "una versión rota".repeat(5000).getBytes());
        app.click("Actualizar").waitFor("Error al actualizar: El archivo no coincide con la versión publicada");
    }

    @Test public void sameVersionIsAlreadyTheLatest() throws Exception {
        File apk = File.createTempFile("y5-update", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // Code 1 and name 1.0 must not be offered as an update.
        server = new Y5("--update", apk.getPath(), "--update-version-code", "1", "--update-version-name", "1.0");
        App app = App.start(false).waitFor("5 títulos cargados");
        app.click("⚙").click("Buscar actualización de la app").waitFor("Ya tienes la última versión");
    }
}
