/*
 * Starts the Y5 server as a separate java process over a temporary copy of stubs/sample, so each
 * instance's media folder can be changed freely, and keeps the HTTP and HTTPS base addresses it
 * prints. launch blocks until the process prints ready, and the constructor then picks the
 * addresses out of the lines printed before that and echoes the rest. call makes a plain HTTP
 * request as another device would and fails on any status of 300 or more. close ends the process
 * and waits for it.
 */
package dev.y5.stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** Runs the Y5 server stand-in (stubs/Y5Server.java) on a fresh copy of the sample library. */
final class Y5 implements AutoCloseable {
    /**
     * Kept so tests can signal it by pid and close() can end it.
     */
    final Process process;
    final File media;
    String http = "";
    String https = "";

    Y5(String... options) throws Exception {
        media = copy(Path.of("stubs/sample")).toFile();
        List<String> command = new ArrayList<>(Arrays.asList("java", "stubs/Y5Server.java", "--media", media.getPath(),
                "--port", "0", "--https-port", "0", "--keystore", "target/stand-in.p12"));
        command.addAll(Arrays.asList(options));
        List<String> printed = new ArrayList<>();
        process = launch(command, printed);
        for (String line : printed) {
            if (line.contains("http://")) http = line.substring(line.indexOf("http://"));
            else if (line.contains("https://")) https = line.substring(line.indexOf("https://"));
            else System.out.println(line);
        }
    }

    /** Starts a stand-in and waits for its "ready", keeping the lines that it printed before. */
    static Process launch(List<String> command, List<String> printed) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Reads the merged output until ready or the end of the stream, and the ready line itself
        // is not kept.
        for (String line; (line = out.readLine()) != null && !line.equals("ready"); ) printed.add(line);
        // If the stream ended because the process died, fails with everything it printed.
        if (!process.isAlive()) throw new IllegalStateException(command.get(1) + " did not start: " + printed);
        return process;
    }

    /** A fresh copy of a stand-in's data folder. */
    static Path copy(Path folder) throws Exception {
        Path copy = Files.createTempDirectory("y5-data");
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk visits a folder before its contents, so each directory exists before
                // its files are copied into the same relative place.
                Path target = copy.resolve(folder.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy;
    }

    /** A call as another device would make it; returns the body. */
    String call(String method, String path, String body) throws Exception { return call(http, "", method, path, body); }

    String call(String base, String token, String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        // An empty token sends no Authorization header.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // Any status of 300 or more throws, naming the method, path and code.
        if (status >= 300) throw new IllegalStateException(method + " " + path + ": HTTP " + status);
        // A 204 has no body, so the stream is not read.
        return status == 204 ? "" : new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Override public void close() throws Exception {
        process.destroy();
        // Waits after destroy so the process has ended before the next test starts another.
        process.waitFor();
    }
}
