/*
 * STAND-IN for the tribuna match guide, an outside service that the app reads at fixed https
 * addresses (shared/SERVER.md). It can't be had here; this single-file JDK program answers for
 * tribuna.lol, files.tribuna.lol and static.futbolenlatv.com on this machine (stubs/hosts points
 * those names at 127.0.0.1) with the self-signed certificate of stubs/keystore.sh.
 *
 *   java stubs/TribunaServer.java --data DIR [--port 443] [--keystore target/stand-in.p12]
 *        [--storepass y5stand-in]
 *
 * Each address is a file under DIR, in a folder named by its host: the guide is
 * DIR/files.tribuna.lol/_status/programming-home.json (else DIR/tribuna.lol/api/programming), the
 * channel status DIR/files.tribuna.lol/_status/channels.json and the crests are under
 * DIR/static.futbolenlatv.com/. Files are read on each call, so a run or a test writes today's
 * matches. https://files.tribuna.lol/PATH/index.m3u8 is a live HLS stream while channels.json
 * says PATH is "online": a sliding playlist of 4 s segments of silent MP3 (MPEG-1 layer III,
 * 128 kbit/s, 44.1 kHz, mono) that follow the clock.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TribunaServer {
    static final int FRAME_BYTES = 417, FRAME_SAMPLES = 1152, SAMPLE_RATE = 44100, FRAMES_PER_SEGMENT = 153, WINDOW = 12;
    static final long SEGMENT_MICROS = FRAMES_PER_SEGMENT * FRAME_SAMPLES * 1_000_000L / SAMPLE_RATE;

    final Map<String, String> options = new HashMap<>();
    final File data;

    TribunaServer(String[] args) {
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        data = new File(option("data", "target/tribuna"));
    }

    String option(String name, String fallback) { return options.getOrDefault(name, fallback); }

    public static void main(String[] args) throws Exception { new TribunaServer(args).start(); }

    void start() throws Exception {
        char[] password = option("storepass", "y5stand-in").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(option("keystore", "target/stand-in.p12"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(option("port", "443"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("Tribuna stand-in: https://tribuna.lol:" + https.getAddress().getPort() + " from " + data);
        System.out.println("ready");
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Matcher live = Pattern.compile("/([a-z0-9]+)/(index\\.m3u8|(\\d+)\\.mp3)").matcher(path);
            if (host.equals("files.tribuna.lol") && live.matches()) {
                if (!online(live.group(1))) send(exchange, 404, "text/plain", new byte[0]);
                else if (live.group(3) == null) send(exchange, 200, "application/vnd.apple.mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "audio/mpeg", silence());
                return;
            }
            File file = new File(new File(data, host), path);
            boolean inside = file.getCanonicalPath().startsWith(new File(data, host).getCanonicalPath() + File.separator);
            if (!inside || !file.isFile()) { send(exchange, 404, "text/plain", new byte[0]); return; }
            String name = file.getName();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/json";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** True when channels.json gives the stream path the status "online". */
    boolean online(String stream) throws IOException {
        File status = new File(data, "files.tribuna.lol/_status/channels.json");
        if (!status.isFile()) return false;
        String text = Files.readString(status.toPath());
        return Pattern.compile("\"" + stream + "\"\\s*:\\s*\"online\"").matcher(text).find();
    }

    /** The last WINDOW segments up to now; segment N covers the N-th 4 s period since the epoch. */
    static String playlist() {
        long newest = System.currentTimeMillis() * 1000 / SEGMENT_MICROS;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:")
                .append(newest - WINDOW + 1).append('\n');
        for (long segment = newest - WINDOW + 1; segment <= newest; segment++) {
            out.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\n%d.mp3\n", SEGMENT_MICROS / 1e6, segment));
        }
        return out.toString();
    }

    /** One segment of silent MP3 frames: each a header (FF FB 90 C0) followed by zeros. */
    static byte[] silence() {
        byte[] segment = new byte[FRAME_BYTES * FRAMES_PER_SEGMENT];
        for (int frame = 0; frame < FRAMES_PER_SEGMENT; frame++) {
            int at = frame * FRAME_BYTES;
            segment[at] = (byte) 0xFF; segment[at + 1] = (byte) 0xFB; segment[at + 2] = (byte) 0x90; segment[at + 3] = (byte) 0xC0;
        }
        return segment;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
