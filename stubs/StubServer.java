package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for the servers MH Chat talks to and that can't be had here: the push server, the UI
 * package server, the media host and the avatar host. One small HTTP server on 127.0.0.1:
 *  - POST /mh/api/push-token and /mh/api/push-token/remove (bearer auth, JSON body): keeps the
 *    registered FCM tokens per auth token and prints each registration and removal.
 *  - GET /mh/api/ui-version: ui_version, sha256, url, size (and min_app_code when given one), all
 *    computed from the UI package zip it serves; GET /mh/ui/NAME.zip serves that zip.
 *  - GET /files/NAME: files from its folder (caller avatars); GET /media/NAME: the same folder,
 *    401 without "Authorization: Bearer TOKEN" when a media token was given.
 * Every file is served with Range (206). The app reaches it through the system properties
 * mh.push.api and mh.ui.base.
 * Run: java -cp target/test-classes stubs.StubServer PORT FOLDER [UI_ZIP] [MEDIA_TOKEN]
 */
public final class StubServer {

    private final HttpServer http;
    private final File dir;
    public volatile File uiZip;
    public volatile int minAppCode;
    public volatile String mediaToken;
    /** Pause after each 64 KiB of a served file, standing for a slow network (0: none). */
    public volatile int chunkDelayMs;
    /** Range header of the last file request, or null. */
    public volatile String lastRange;
    /** auth token -> registered FCM tokens. */
    public final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
    /** Body of the last push-token call. */
    public volatile String lastPushBody;

    public StubServer(int port, File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.createContext("/mh/api/push-token", this::pushToken);
        http.createContext("/mh/api/ui-version", this::uiVersion);
        http.createContext("/mh/ui/", ex -> {
            File z = uiZip;
            serve(ex, z != null && ex.getRequestURI().getPath().equals("/mh/ui/" + z.getName()) ? z : null);
        });
        http.createContext("/files/", ex -> serve(ex, fileIn(ex, "/files/")));
        http.createContext("/media/", ex -> {
            String t = mediaToken;
            if (t != null && !("Bearer " + t).equals(ex.getRequestHeaders().getFirst("Authorization"))) { send(ex, 401, "unauthorized"); return; }
            serve(ex, fileIn(ex, "/media/"));
        });
        http.start();
    }

    public void stop() { http.stop(0); }

    private void pushToken(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(ex.getRequestMethod()) || auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            send(ex, 401, "{\"ok\":false}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (!m.find()) { send(ex, 400, "{\"ok\":false}"); return; }
        String token = m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
        String user = auth.substring(7);
        lastPushBody = body;
        if (ex.getRequestURI().getPath().endsWith("/remove")) {
            Set<String> s = tokens.get(user);
            if (s != null) s.remove(token);
            System.out.println("stub push: removed token " + token + " for auth " + user);
        } else {
            tokens.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(token);
            System.out.println("stub push: registered token " + token + " for auth " + user + " " + body);
        }
        send(ex, 200, "{\"ok\":true}");
    }

    private void uiVersion(HttpExchange ex) throws IOException {
        File z = uiZip;
        if (z == null) { send(ex, 404, "{}"); return; }
        byte[] zip = Files.readAllBytes(z.toPath());
        StringBuilder sha = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(zip)) sha.append(String.format("%02x", b));
        } catch (Exception e) {
            throw new IOException(e);
        }
        int v = 0;
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.getName().equals("ui-version.json")) continue;
                Matcher m = Pattern.compile("\"ui\"\\s*:\\s*(\\d+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (m.find()) v = Integer.parseInt(m.group(1));
            }
        }
        send(ex, 200, "{\"ui_version\":" + v + ",\"sha256\":\"" + sha + "\",\"url\":\"/mh/ui/" + z.getName()
                + "\",\"size\":" + zip.length + (minAppCode > 0 ? ",\"min_app_code\":" + minAppCode : "") + "}");
    }

    private File fileIn(HttpExchange ex, String prefix) {
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        File f = new File(dir, name);
        return !name.isEmpty() && !name.contains("/") && !name.startsWith(".") && f.isFile() ? f : null;
    }

    /** Serves f whole (200) or from the byte that "Range: bytes=N-" names (206). */
    private void serve(HttpExchange ex, File f) throws IOException {
        if (f == null) { send(ex, 404, "not found"); return; }
        long len = f.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange = range;
        Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
        boolean ranged = m.find();
        if (ranged) from = Long.parseLong(m.group(1));
        if (ranged && from >= len) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, "");
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ranged) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        ex.sendResponseHeaders(ranged ? 206 : 200, len - from);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (chunkDelayMs > 0) try { Thread.sleep(chunkDelayMs); } catch (InterruptedException e) { return; }
            }
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
        if (args.length > 2 && !args[2].isEmpty()) s.uiZip = new File(args[2]);
        if (args.length > 3) s.mediaToken = args[3];
        System.out.println("stub server on http://127.0.0.1:" + args[0]);
    }
}
