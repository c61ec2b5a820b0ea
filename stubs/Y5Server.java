/*
 * STAND-IN for the Y5 server, the home computer's media server that Y5 Stream talks to. The real
 * server can't be had here; this small program, run with the JDK alone, answers the calls that the
 * app makes (shared/SERVER.md) from its own data: a media folder, a profile list, a PIN, invitation
 * codes and an update file given at start. Nothing is canned.
 *
 *   java stubs/Y5Server.java --media DIR [--port 8097] [--https-port N --keystore FILE]
 *        [--profiles principal:Principal,ana:Ana] [--discovery-port 8098] [--pin 1234]
 *        [--adult-seconds 1800] [--invites CODE,CODE] [--pair-seconds 300]
 *        [--update FILE --update-version-code N --update-version-name NAME] [--login-on-http true]
 *
 * Library: each video file is a title; the files in a sub-folder are the episodes of the series
 * that the folder names, with season and episode read from the name ("S01E02 Title.wav"); the
 * titles under a top-level folder named "private" are listed only with a valid adult token. A
 * picture with a title's base name is its poster, a .txt its overview, and "<base>.vtt" or
 * "<base>.<language>.vtt" a subtitle track. Plain http answers NoLogin true; https answers NoLogin
 * false and wants a Bearer token on /api and /media calls but /api/info and the sign-in calls.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Y5Server {
    static final List<String> VIDEO = Arrays.asList("wav", "mp4", "mkv", "webm", "m4v", "mov", "avi", "mp3");
    static final List<String> PICTURE = Arrays.asList("png", "jpg", "jpeg", "webp");
    static final SecureRandom RANDOM = new SecureRandom();

    record Item(String id, String name, String type, String series, int season, int episode, File video,
                File poster, String overview, List<File> subtitles, boolean hidden) {}
    record Device(String id, String name, String itemId, long positionMs, long durationMs, boolean playing,
                  List<Map<String, Object>> queue) {}

    final Map<String, String> options = new HashMap<>();
    final File media;
    final Map<String, String> profiles = new LinkedHashMap<>();
    final Map<String, Map<String, Object[]>> progress = new ConcurrentHashMap<>(); // profile -> id -> {ticks, played}
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    final Map<String, Integer> sequences = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> profile id
    final Map<String, Long> adultTokens = new ConcurrentHashMap<>(); // token -> expiry, epoch ms
    final List<String> invites = new ArrayList<>();
    final Map<String, Map<String, Object>> pairings = new ConcurrentHashMap<>(); // pairing id -> state
    int httpPort;

    Y5Server(String[] args) {
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        media = new File(option("media", "."));
        for (String profile : option("profiles", "principal:Principal").split(",")) {
            String[] parts = profile.split(":", 2);
            profiles.put(parts[0], parts.length > 1 ? parts[1] : parts[0]);
        }
        if (!option("invites", "").isEmpty()) invites.addAll(Arrays.asList(option("invites", "").split(",")));
    }

    String option(String name, String fallback) { return options.getOrDefault(name, fallback); }

    public static void main(String[] args) throws Exception { new Y5Server(args).start(); }

    void start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(option("port", "8097"))), 0);
        // --login-on-http true: the plain listener too wants a login, as when reached from outside.
        boolean httpLogin = Boolean.parseBoolean(option("login-on-http", "false"));
        http.createContext("/", exchange -> handle(exchange, httpLogin));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        httpPort = http.getAddress().getPort();
        System.out.println("Y5 server stand-in: http://127.0.0.1:" + httpPort);
        if (options.containsKey("https-port")) {
            char[] password = option("storepass", "y5stand-in").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(option("keystore", ""))) { keys.load(in, password); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(option("https-port", "8443"))), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", exchange -> handle(exchange, true));
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            System.out.println("Y5 server stand-in: https://localhost:" + https.getAddress().getPort());
        }
        int discoveryPort = Integer.parseInt(option("discovery-port", "8098"));
        if (discoveryPort > 0) {
            DatagramSocket socket = new DatagramSocket(discoveryPort);
            Thread discovery = new Thread(() -> answerDiscovery(socket));
            discovery.setDaemon(true);
            discovery.start();
        }
        System.out.println("ready");
    }

    /** Answers each Y5_STREAM_DISCOVER datagram with this server's address as the asker reaches it. */
    void answerDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[256];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals("Y5_STREAM_DISCOVER")) continue;
                String host;
                try (DatagramSocket route = new DatagramSocket()) {
                    route.connect(packet.getSocketAddress());
                    host = route.getLocalAddress().getHostAddress();
                }
                byte[] reply = ("http://" + host + ":" + httpPort).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException ignored) {}
        }
    }

    // ---- library -------------------------------------------------------------------------

    List<Item> scan() {
        List<Item> items = new ArrayList<>();
        scan(media, null, false, items);
        return items;
    }

    void scan(File dir, String series, boolean hidden, List<Item> items) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                if (dir.equals(media) && file.getName().equals("private")) scan(file, null, true, items);
                else if (series == null) scan(file, file.getName(), hidden, items);
                continue;
            }
            String base = base(file.getName());
            if (!VIDEO.contains(extension(file.getName()))) continue;
            File poster = null;
            for (String ext : PICTURE) if (poster == null && new File(dir, base + "." + ext).isFile()) poster = new File(dir, base + "." + ext);
            List<File> subtitles = new ArrayList<>();
            for (File other : files) {
                String name = other.getName();
                if (name.endsWith(".vtt") && (name.equals(base + ".vtt") || name.startsWith(base + "."))) subtitles.add(other);
            }
            String overview = "";
            try { overview = Files.readString(new File(dir, base + ".txt").toPath()).trim(); } catch (IOException ignored) {}
            int season = 0, episode = 0;
            String name = base;
            if (series != null) {
                Matcher numbers = Pattern.compile("(?i)S(\\d+)E(\\d+)\\s*(.*)").matcher(base);
                if (numbers.matches()) {
                    season = Integer.parseInt(numbers.group(1));
                    episode = Integer.parseInt(numbers.group(2));
                    name = numbers.group(3).isEmpty() ? "Capítulo " + episode : numbers.group(3);
                }
            }
            String id = sha(media.toPath().relativize(file.toPath()).toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12);
            items.add(new Item(id, name, series == null ? "Movie" : "Episode", series == null ? "" : series, season, episode,
                    file, poster, overview, subtitles, hidden));
        }
    }

    Item find(String id) {
        for (Item item : scan()) if (item.id().equals(id)) return item;
        return null;
    }

    Map<String, Object> itemJson(Item item, String profile) {
        Object[] state = progress.getOrDefault(profile, Map.of()).getOrDefault(item.id(), new Object[] {0L, false});
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("Id", item.id());
        json.put("Name", item.name());
        json.put("Type", item.type());
        json.put("Overview", item.overview());
        json.put("ResumeTicks", state[0]);
        json.put("ImageTags", item.poster() == null ? Map.of() : Map.of("Primary", Long.toHexString(item.poster().lastModified())));
        json.put("SeriesName", item.series());
        json.put("SeasonNumber", item.season());
        json.put("EpisodeNumber", item.episode());
        json.put("Played", state[1]);
        return json;
    }

    // ---- http ----------------------------------------------------------------------------

    void handle(HttpExchange exchange, boolean secure) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Map<String, Object> body = exchange.getRequestMethod().equals("POST")
                    ? new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).object() : Map.of();
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
            boolean open = path.equals("/api/info") || path.equals("/api/auth/redeem") || path.startsWith("/api/auth/pair/start")
                    || path.startsWith("/api/auth/pair/poll") || path.startsWith("/live/");
            if (secure && !open && !sessions.containsKey(token)) { send(exchange, 401, Map.of("error", "Inicia sesión")); return; }
            String adult = exchange.getRequestHeaders().getFirst("X-Y5-Adult-Token");
            boolean adultOk = adult != null && adultTokens.getOrDefault(adult, 0L) > System.currentTimeMillis();
            String[] parts = path.split("/");
            String last = parts.length > 0 ? URLDecoder.decode(parts[parts.length - 1], StandardCharsets.UTF_8) : "";
            if (path.equals("/api/info")) send(exchange, 200, Map.of("Name", "Y5", "NoLogin", !secure));
            else if (path.equals("/api/profiles")) {
                List<Object> list = new ArrayList<>();
                profiles.forEach((id, name) -> list.add(Map.of("id", id, "name", name)));
                send(exchange, 200, Map.of("Profiles", list));
            } else if (path.equals("/api/library")) {
                List<Object> list = new ArrayList<>();
                for (Item item : scan()) if (!item.hidden() || adultOk) list.add(itemJson(item, query.getOrDefault("profile", "")));
                send(exchange, 200, Map.of("Items", list));
            } else if (path.startsWith("/api/item/")) item(exchange, find(last));
            else if (path.startsWith("/api/poster/")) {
                Item item = find(last);
                if (item == null || item.poster() == null) send(exchange, 404, Map.of());
                else sendFile(exchange, item.poster(), "image/" + extension(item.poster().getName()));
            } else if (path.startsWith("/api/progress/")) {
                Object[] state = {((Number) body.getOrDefault("ticks", 0)).longValue(), Boolean.TRUE.equals(body.get("played"))};
                progress.computeIfAbsent(String.valueOf(body.get("profileId")), key -> new ConcurrentHashMap<>()).put(last, state);
                send(exchange, 204, null);
            } else if (path.startsWith("/api/play/")) play(exchange, find(last), query);
            else if (path.startsWith("/media/")) {
                Item item = find(last);
                if (item == null) send(exchange, 404, Map.of());
                else sendFile(exchange, item.video(), "wav".equals(extension(item.video().getName())) ? "audio/wav" : "video/" + extension(item.video().getName()));
            } else if (path.startsWith("/subtitles/")) {
                Item item = find(parts[2]);
                int index = Integer.parseInt(last);
                if (item == null || index < 1 || index > item.subtitles().size()) send(exchange, 404, Map.of());
                else sendFile(exchange, item.subtitles().get(index - 1), "text/vtt");
            } else if (path.equals("/api/devices")) devices(exchange);
            else if (path.equals("/api/command")) command(exchange, query);
            else if (path.equals("/api/cast")) queue(exchange, String.valueOf(body.get("deviceId")), Map.of("Command", "Play", "ItemId", String.valueOf(body.get("itemId"))));
            else if (path.equals("/api/control")) queue(exchange, String.valueOf(body.get("deviceId")),
                    Map.of("Command", String.valueOf(body.get("command")), "PositionMs", body.getOrDefault("positionMs", 0)));
            else if (path.equals("/api/update")) update(exchange);
            else if (path.equals("/api/update/apk")) {
                if (!options.containsKey("update")) send(exchange, 404, Map.of());
                else sendFile(exchange, new File(option("update", "")), "application/vnd.android.package-archive");
            } else if (path.equals("/api/adult/unlock")) {
                if (!options.containsKey("pin") || !option("pin", "").equals(body.get("pin"))) { send(exchange, 403, Map.of("error", "PIN incorrecto")); return; }
                String adultToken = randomToken();
                long expiresAt = System.currentTimeMillis() + Long.parseLong(option("adult-seconds", "1800")) * 1000;
                adultTokens.put(adultToken, expiresAt);
                send(exchange, 200, Map.of("token", adultToken, "expiresAt", expiresAt));
            } else if (path.startsWith("/api/auth/")) auth(exchange, path, query, body, token);
            else if (path.startsWith("/live/twitch/") && last.matches("[a-z0-9_]{1,25}")) twitchPage(exchange, last);
            else send(exchange, 404, Map.of("error", "No existe"));
        } catch (RuntimeException error) {
            send(exchange, 400, Map.of("error", String.valueOf(error.getMessage())));
        }
    }

    void item(HttpExchange exchange, Item item) throws IOException {
        if (item == null) { send(exchange, 404, Map.of()); return; }
        List<Object> streams = new ArrayList<>();
        streams.add(Map.of("Type", "Audio", "Index", 0, "DisplayTitle", extension(item.video().getName()).toUpperCase() + " · audio", "Language", ""));
        for (int i = 0; i < item.subtitles().size(); i++) {
            String name = item.subtitles().get(i).getName();
            String language = name.substring(base(item.video().getName()).length(), name.length() - 4).replaceFirst("^\\.", "");
            streams.add(Map.of("Type", "Subtitle", "Index", i + 1, "DisplayTitle", language.isEmpty() ? "Subtítulos" : language, "Language", language));
        }
        Map<String, Object> json = itemJson(item, "");
        json.put("MediaSources", List.of(Map.of("Id", item.id(), "DefaultAudioStreamIndex", 0, "DefaultSubtitleStreamIndex", -1, "MediaStreams", streams)));
        send(exchange, 200, json);
    }

    /** It cannot transcode: transcode=1 streams the same file and says so. */
    void play(HttpExchange exchange, Item item, Map<String, String> query) throws IOException {
        if (item == null) { send(exchange, 404, Map.of()); return; }
        int subtitle = Integer.parseInt(query.getOrDefault("subtitleIndex", "-1"));
        String subtitleUrl = subtitle >= 1 && subtitle <= item.subtitles().size() ? "/subtitles/" + item.id() + "/" + subtitle : "";
        send(exchange, 200, Map.of("Url", "/media/" + item.id(), "SubtitleUrl", subtitleUrl, "Transcoding", "1".equals(query.get("transcode"))));
    }

    void devices(HttpExchange exchange) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Device device : devices.values()) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("Id", device.id());
            json.put("Name", device.name());
            Item item = device.itemId().isEmpty() ? null : find(device.itemId());
            if (item != null) json.put("Playback", Map.of("IsPlaying", device.playing(), "Title", item.name(), "ItemId", item.id(),
                    "DurationMs", device.durationMs(), "PositionMs", device.positionMs()));
            list.add(json);
        }
        send(exchange, 200, Map.of("Devices", list));
    }

    /** A TV's poll: registers it with what it plays, and hands it the oldest command newer than since. */
    void command(HttpExchange exchange, Map<String, String> query) throws IOException {
        String id = query.getOrDefault("deviceId", "");
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        Device old = devices.get(id);
        List<Map<String, Object>> queue = old == null ? new ArrayList<>() : old.queue();
        devices.put(id, new Device(id, query.getOrDefault("name", "TV"), query.getOrDefault("itemId", ""),
                Long.parseLong(query.getOrDefault("positionMs", "0")), Long.parseLong(query.getOrDefault("durationMs", "0")),
                "1".equals(query.get("playing")), queue));
        synchronized (queue) {
            queue.removeIf(command -> ((Number) command.get("Sequence")).longValue() <= since);
            send(exchange, 200, queue.isEmpty() ? Map.of("Sequence", since) : queue.get(0));
        }
    }

    void queue(HttpExchange exchange, String deviceId, Map<String, Object> command) throws IOException {
        Device device = devices.get(deviceId);
        if (device == null) { send(exchange, 404, Map.of("error", "TV desconocida")); return; }
        Map<String, Object> queued = new LinkedHashMap<>(command);
        queued.put("Sequence", sequences.merge(deviceId, 1, Integer::sum));
        synchronized (device.queue()) { device.queue().add(queued); }
        send(exchange, 204, null);
    }

    void update(HttpExchange exchange) throws IOException {
        if (!options.containsKey("update")) { send(exchange, 404, Map.of()); return; }
        byte[] file = Files.readAllBytes(new File(option("update", "")).toPath());
        send(exchange, 200, Map.of("VersionCode", Integer.parseInt(option("update-version-code", "1")),
                "VersionName", option("update-version-name", ""), "Url", "/api/update/apk", "Sha256", sha(file), "Size", file.length));
    }

    void auth(HttpExchange exchange, String path, Map<String, String> query, Map<String, Object> body, String token) throws IOException {
        String firstProfile = profiles.keySet().iterator().next();
        if (path.equals("/api/auth/redeem")) {
            synchronized (invites) {
                if (!invites.remove(String.valueOf(body.get("code")))) { send(exchange, 403, Map.of("error", "Invitación no válida")); return; }
            }
            String session = randomToken();
            sessions.put(session, firstProfile);
            send(exchange, 200, Map.of("token", session, "profileId", firstProfile, "name", profiles.get(firstProfile)));
        } else if (path.equals("/api/auth/pair/start")) {
            String id = randomToken();
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            Map<String, Object> pairing = new ConcurrentHashMap<>(Map.of("code", code, "status", "pending",
                    "expires", System.currentTimeMillis() + Long.parseLong(option("pair-seconds", "300")) * 1000));
            pairings.put(id, pairing);
            send(exchange, 200, Map.of("pairingId", id, "code", code));
        } else if (path.equals("/api/auth/pair/poll")) {
            Map<String, Object> pairing = pairings.get(query.getOrDefault("pairingId", ""));
            if (pairing == null) { send(exchange, 404, Map.of()); return; }
            if (pairing.get("status").equals("pending") && (Long) pairing.get("expires") < System.currentTimeMillis()) pairing.put("status", "expired");
            send(exchange, 200, pairing.get("status").equals("approved")
                    ? Map.of("status", "approved", "token", pairing.get("token"), "profileId", pairing.get("profileId"), "name", pairing.get("name"))
                    : Map.of("status", pairing.get("status")));
        } else if (path.equals("/api/auth/pair/approve")) {
            for (Map<String, Object> pairing : pairings.values()) {
                if (pairing.get("code").equals(body.get("code")) && pairing.get("status").equals("pending")
                        && (Long) pairing.get("expires") >= System.currentTimeMillis()) {
                    String session = randomToken();
                    String profile = sessions.get(token);
                    sessions.put(session, profile);
                    pairing.putAll(Map.of("status", "approved", "token", session, "profileId", profile, "name", profiles.get(profile)));
                    send(exchange, 204, null);
                    return;
                }
            }
            send(exchange, 404, Map.of("error", "Código no válido"));
        } else if (path.equals("/api/auth/logout")) {
            sessions.remove(token);
            send(exchange, 204, null);
        } else send(exchange, 404, Map.of());
    }

    void twitchPage(HttpExchange exchange, String channel) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        byte[] page = ("<!doctype html><html><head><meta name=viewport content='width=device-width'><title>Twitch · " + channel
                + "</title></head><body style='margin:0;background:#000'><iframe src='https://player.twitch.tv/?channel=" + channel
                + "&parent=" + host + "' style='border:0;width:100vw;height:100vh' allowfullscreen></iframe></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(page); }
    }

    // ---- helpers -------------------------------------------------------------------------

    static void send(HttpExchange exchange, int status, Object json) throws IOException {
        if (json == null) { exchange.sendResponseHeaders(status, -1); exchange.close(); return; }
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Sends a file, or the byte range that the player asks for. */
    static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        long length = file.length(), start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
        boolean partial = bytes.matches() && !(bytes.group(1).isEmpty() && bytes.group(2).isEmpty());
        if (partial) {
            if (bytes.group(1).isEmpty()) start = Math.max(0, length - Long.parseLong(bytes.group(2)));
            else {
                start = Long.parseLong(bytes.group(1));
                if (!bytes.group(2).isEmpty()) end = Math.min(end, Long.parseLong(bytes.group(2)));
            }
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[65536];
            for (int read; count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1; count -= read) out.write(buffer, 0, read);
        } catch (IOException closedByPlayer) {}
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static String base(String name) { int dot = name.lastIndexOf('.'); return dot < 0 ? name : name.substring(0, dot); }

    static String extension(String name) { int dot = name.lastIndexOf('.'); return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(); }

    static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    static String sha(byte[] data) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 255));
            return out.toString();
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /** Just enough JSON: writes maps, lists, strings, numbers and booleans, and reads request bodies. */
    static final class Json {
        final String text;
        int at;

        Json(String text) { this.text = text.isBlank() ? "{}" : text; }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                return out.append('"').toString();
            }
            if (value instanceof Map) {
                List<String> fields = new ArrayList<>();
                ((Map<?, ?>) value).forEach((key, field) -> fields.add(write(String.valueOf(key)) + ":" + write(field)));
                return "{" + String.join(",", fields) + "}";
            }
            if (value instanceof List) {
                List<String> items = new ArrayList<>();
                for (Object item : (List<?>) value) items.add(write(item));
                return "[" + String.join(",", items) + "]";
            }
            return String.valueOf(value);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> object() { Object value = value(); if (!(value instanceof Map)) throw new IllegalArgumentException("JSON object expected"); return (Map<String, Object>) value; }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') { at++; return map; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') { at++; return list; }
                do { list.add(value()); skip(); } while (text.charAt(at++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char next = text.charAt(at);
                    if (next != '\\') { out.append(next); continue; }
                    char escaped = text.charAt(++at);
                    if (escaped == 'u') { out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; }
                    else out.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped == 'r' ? '\r' : escaped == 'b' ? '\b' : escaped == 'f' ? '\f' : escaped);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
            if (word.equals("null")) return null;
            return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.parseDouble(word) : (Object) Long.parseLong(word);
        }

        void skip() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
    }
}
