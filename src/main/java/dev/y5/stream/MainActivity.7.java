package dev.y5.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final ExecutorService updateIo = Executors.newSingleThreadExecutor();

    private boolean isTv;
    private SharedPreferences prefs;
    private SessionStore sessionStore;
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private boolean connected;
    private final List<Entry> library = new ArrayList<>();
    private volatile String authToken = "";
    private volatile String adultToken = "";
    private String profileId = "principal";
    private String profileName = "Principal";
    private String page = "Inicio";

    private void offerRemoteAuth(String base) {
        if (isTv) { pairThisTv(base); return; }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Código de invitación");
        new AlertDialog.Builder(this)
                .setTitle("Entrar en Y5 Stream")
                .setMessage("Escribe la invitación que creó el propietario.")
                .setView(input)
                .setPositiveButton("Entrar", (dialog, which) -> io.execute(() -> {
                    try {
                        JSONObject body = new JSONObject()
                                .put("code", input.getText().toString().trim())
                                .put("deviceName", isTv ? "Y5 Stream TV" : "Y5 Stream móvil");
                        saveRemoteSession(base, request(base, "/api/auth/redeem", "POST", body));
                    } catch (Exception error) {
                        runOnUiThread(() -> toast("Invitación no válida o caducada"));
                    }
                }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void saveRemoteSession(String base, JSONObject result) throws Exception {
        String token = result.getString("token");
        sessionStore.set(token);
        authToken = token;
        adultToken = "";
        profileId = result.getString("profileId");
        profileName = result.optString("name", "Y5 Stream");
        prefs.edit().putString("server", base).putString("profileId", profileId).apply();
        runOnUiThread(() -> connectLocalServer(base, true));
    }

    private void pairThisTv(String base) {
        io.execute(() -> {
            try {
                JSONObject start = request(base, "/api/auth/pair/start", "POST", new JSONObject());
                String id = start.getString("pairingId");
                String code = start.getString("code");
                runOnUiThread(() -> {
                    boolean[] active = {true};
                    Handler handler = new Handler(Looper.getMainLooper());
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Emparejar esta TV")
                            .setMessage("En un móvil Y5 Stream ya autorizado, abre Ajustes → Emparejar otra TV e introduce: " + code)
                            .setNegativeButton("Cancelar", null).create();
                    dialog.setOnDismissListener(d -> active[0] = false);
                    dialog.show();
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (!active[0]) return;
                            io.execute(() -> {
                                try {
                                    JSONObject poll = request(base, "/api/auth/pair/poll?pairingId=" + Uri.encode(id), "GET", null);
                                    String status = poll.optString("status");
                                    if (status.equals("approved")) {
                                        saveRemoteSession(base, poll);
                                        runOnUiThread(dialog::dismiss);
                                    } else if (status.equals("expired")) {
                                        runOnUiThread(() -> { dialog.dismiss(); toast("Código caducado"); });
                                    } else runOnUiThread(() -> handler.postDelayed(this, 3000));
                                } catch (Exception ignored) { runOnUiThread(() -> handler.postDelayed(this, 3000)); }
                            });
                        }
                    });
                });
            } catch (Exception error) { runOnUiThread(() -> toast("No se pudo iniciar el emparejamiento")); }
        });
    }

    private void approveRemotePair() {
        String base = prefs.getString("server", "");
        if (!base.startsWith("https://") || authToken.isEmpty()) return;
        EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        code.setHint("Seis cifras de la TV");
        new AlertDialog.Builder(this).setTitle("Autorizar TV").setView(code)
                .setPositiveButton("Autorizar", (dialog, which) -> io.execute(() -> {
                    try {
                        request(base, "/api/auth/pair/approve", "POST", new JSONObject().put("code", code.getText().toString().trim()));
                        runOnUiThread(() -> toast("TV autorizada"));
                    } catch (Exception error) { runOnUiThread(() -> toast("Código no válido o caducado")); }
                }))
                .setNegativeButton("Cancelar", null).show();
    }

    private void logoutRemote() {
        String base = prefs.getString("server", "");
        io.execute(() -> {
            try { request(base, "/api/auth/logout", "POST", new JSONObject()); } catch (Exception ignored) {}
            authToken = ""; adultToken = ""; sessionStore.clear(); connected = false;
            runOnUiThread(() -> { library.clear(); render("Inicio"); toast("Sesión cerrada"); });
        });
    }

    private void chooseProfile() {
        String base = prefs.getString("server", "");
        if (!connected) { toast("Conecta primero el ordenador Y5"); return; }
        io.execute(() -> {
            try {
                JSONArray profiles = request(base, "/api/profiles", "GET", null).getJSONArray("Profiles");
                List<String> ids = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    ids.add(profile.getString("id"));
                    names.add(profile.getString("name"));
                }
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle("Elegir perfil")
                        .setItems(names.toArray(new String[0]), (dialog, which) -> {
                            profileId = ids.get(which);
                            profileName = names.get(which);
                            prefs.edit().putString("profileId", profileId).apply();
                            refreshLibrary();
                            render(page);
                        })
                        .setNegativeButton("Volver", null).show());
            } catch (Exception error) { runOnUiThread(() -> toast("No se pudieron cargar los perfiles")); }
        });
    }

    private String deviceId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "y5-stream-tv" : id;
    }

    private JSONObject request(String base, String path, String method, JSONObject body) throws Exception {
        String text = requestRaw(base, path, method, body);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private String requestRaw(String base, String path, String method, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        http.setRequestMethod(method);
        http.setConnectTimeout(6000);
        http.setReadTimeout(10000);
        if (base.startsWith("https://")) http.setInstanceFollowRedirects(false);
        http.setRequestProperty("Accept", "application/json");
        if (base.equals(prefs.getString("server", "")) && base.startsWith("https://") && !authToken.isEmpty()) {
            http.setRequestProperty("Authorization", "Bearer " + authToken);
        }
        if (base.equals(prefs.getString("server", "")) && !adultToken.isEmpty()) {
            http.setRequestProperty("X-Y5-Adult-Token", adultToken);
        }
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status = http.getResponseCode();
        InputStream stream = status >= 200 && status < 300 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (stream != null) {
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            stream.close();
        }
        http.disconnect();
        if (status == 401 && base.equals(prefs.getString("server", "")) && base.startsWith("https://")) {
            authToken = ""; adultToken = ""; sessionStore.clear(); connected = false;
        }
        if (status < 200 || status >= 300) throw new Exception("Servidor: HTTP " + status);
        return bytes.toString("UTF-8");
    }

    private void connectLocalServer(String base, boolean announce) {
        Uri uri = Uri.parse(base);
        String scheme = uri.getScheme();
        if (!(scheme != null && (scheme.equals("http") || scheme.equals("https"))) || uri.getHost() == null) {
            if (announce) toast("Indica la dirección del ordenador");
            return;
        }
        String normalized = base.replaceAll("/+$", "");
        io.execute(() -> {
            try {
                JSONObject info = request(normalized, "/api/info", "GET", null);
                boolean noLogin = info.optBoolean("NoLogin", false);
                if (!noLogin && !normalized.startsWith("https://")) throw new Exception("El acceso remoto exige HTTPS");
                if (!noLogin && (authToken.isEmpty() || !normalized.equals(prefs.getString("server", "")))) {
                    runOnUiThread(() -> offerRemoteAuth(normalized)); return;
                }
                JSONArray profiles = request(normalized, "/api/profiles", "GET", null).getJSONArray("Profiles");
                boolean restored = false;
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    if (profile.optString("id").equals(profileId)) {
                        profileName = profile.optString("name");
                        restored = true;
                        break;
                    }
                }
                if (!restored && profiles.length() > 0) {
                    profileId = profiles.getJSONObject(0).getString("id");
                    profileName = profiles.getJSONObject(0).getString("name");
                    prefs.edit().putString("profileId", profileId).apply();
                }
                prefs.edit().putString("server", normalized).apply();
                connected = true;
                runOnUiThread(() -> { if (announce) toast("Biblioteca conectada"); render(page); refreshLibrary(); if (isTv) startRemoteControl(); checkAppUpdate(false); });
            } catch (Exception error) {
                if (normalized.startsWith("https://") && authToken.isEmpty()) runOnUiThread(() -> offerRemoteAuth(normalized));
                else if (announce) runOnUiThread(() -> toast("No se pudo conectar: " + error.getMessage()));
            }
        });
    }

    private void discoverServer() {
        io.execute(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                socket.setSoTimeout(1400);
                byte[] request = "Y5_STREAM_DISCOVER".getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("255.255.255.255"), 8098));
                byte[] buffer = new byte[256];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String base = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                runOnUiThread(() -> connectLocalServer(base, true));
            } catch (Exception error) {
                if (!connected) runOnUiThread(() -> toast("No se encontró el ordenador; indica su dirección en Ajustes"));
            }
        });
    }

    private volatile boolean libraryLoading;

    private void refreshLibrary() {
        String base = prefs.getString("server", "");
        if (base.isEmpty() || libraryLoading) return;
        libraryLoading = true;
        io.execute(() -> {
            try {
                JSONObject result;
                try {
                    result = request(base, "/api/library?profile=" + Uri.encode(profileId), "GET", null);
                } catch (Exception firstError) {
                    Thread.sleep(800);
                    result = request(base, "/api/library?profile=" + Uri.encode(profileId), "GET", null);
                }
                List<Entry> loaded = readEntries(result.optJSONArray("Items"));
                runOnUiThread(() -> {
                    library.clear(); library.addAll(loaded); connected = true;
                    render(page); toast(loaded.size() + " títulos cargados");
                });
            } catch (Exception error) { runOnUiThread(() -> toast("La biblioteca tarda en responder; vuelve a intentarlo")); }
            finally { libraryLoading = false; }
        });
    }

    private void checkAppUpdate(boolean manual) {
        String base = prefs.getString("server", "");
        if (base.isEmpty() || !connected) { if (manual) toast("Conecta primero el ordenador Y5"); return; }
        updateIo.execute(() -> {
            try {
                JSONObject update = request(base, "/api/update", "GET", null);
                long current = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                int remote = update.optInt("VersionCode", 0);
                if (remote <= current) {
                    if (manual) runOnUiThread(() -> toast("Ya tienes la última versión"));
                    return;
                }
                if (!manual) {
                    int remembered = prefs.getInt("lastUpdatePromptCode", 0);
                    if (remembered == remote) return;
                    prefs.edit().putInt("lastUpdatePromptCode", remote).apply();
                }
                String versionName = update.optString("VersionName", String.valueOf(remote));
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle("Y5 Stream " + versionName + " disponible")
                        .setMessage("Descargar desde tu ordenador e instalar en este dispositivo. Android te pedirá confirmar la instalación.")
                        .setPositiveButton("Actualizar", (dialog, which) -> downloadAppUpdate(update))
                        .setNegativeButton("Ahora no", null)
                        .show());
            } catch (Exception error) {
                if (manual) runOnUiThread(() -> toast("No se pudo comprobar la actualización"));
            }
        });
    }

    private java.io.File updateFile() {
        return new java.io.File(new java.io.File(getCacheDir(), "updates"), "y5-stream.apk");
    }

    private void downloadAppUpdate(JSONObject update) {
        String base = prefs.getString("server", "");
        String path = update.optString("Url", "");
        String expectedHash = update.optString("Sha256", "").toLowerCase(Locale.ROOT);
        long expectedSize = update.optLong("Size", 0);
        if (!path.equals("/api/update/apk") || !expectedHash.matches("[a-f0-9]{64}") || expectedSize <= 0 || expectedSize > 250_000_000L) {
            toast("Actualización no válida"); return;
        }
        LinearLayout layout = column();
        pad(layout, 22, 18);
        TextView progressLabel = text("Conectando con el ordenador…", 14, 0xfff7f5fa, false);
        layout.addView(progressLabel);
        gap(layout, 14);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        layout.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Descargando Y5 Stream " + update.optString("VersionName"))
                .setView(layout)
                .setCancelable(false)
                .create();
        dialog.show();
        updateIo.execute(() -> {
            java.io.File file = updateFile();
            java.io.File partial = new java.io.File(file.getParentFile(), "y5-stream.partial");
            HttpURLConnection http = null;
            try {
                file.getParentFile().mkdirs();
                http = (HttpURLConnection) new URL(base + path).openConnection();
                http.setConnectTimeout(10000);
                http.setReadTimeout(60000);
                if (base.startsWith("https://") && !authToken.isEmpty()) {
                    http.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                if (http.getResponseCode() != 200) throw new Exception("Descarga no disponible");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                int lastPercent = -1;
                try (InputStream input = http.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        downloaded += read;
                        if (downloaded > expectedSize) throw new Exception("Tamaño incorrecto");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        int percent = (int) (downloaded * 100 / expectedSize);
                        if (percent >= lastPercent + 2 || percent == 100) {
                            lastPercent = percent;
                            int shown = percent;
                            long currentBytes = downloaded;
                            runOnUiThread(() -> {
                                progress.setProgress(shown);
                                progressLabel.setText(shown + "%  ·  " + (currentBytes / 1048576) + " / " + (expectedSize / 1048576) + " MB");
                            });
                        }
                    }
                }
                runOnUiThread(() -> progressLabel.setText("Comprobando la descarga…"));
                StringBuilder actualHash = new StringBuilder();
                for (byte part : digest.digest()) actualHash.append(String.format(Locale.ROOT, "%02x", part & 255));
                if (downloaded != expectedSize || !actualHash.toString().equals(expectedHash)) {
                    throw new Exception("El archivo no coincide con la versión publicada");
                }
                if (file.exists() && !file.delete()) throw new Exception("No se pudo reemplazar el archivo anterior");
                if (!partial.renameTo(file)) throw new Exception("No se pudo guardar la actualización");
                runOnUiThread(() -> { dialog.dismiss(); installDownloadedUpdate(); });
            } catch (Exception error) {
                partial.delete();
                runOnUiThread(() -> { dialog.dismiss(); toast("Error al actualizar: " + error.getMessage()); });
            } finally {
                if (http != null) http.disconnect();
            }
        });
    }
}
