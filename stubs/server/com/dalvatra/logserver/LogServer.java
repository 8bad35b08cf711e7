// Stand-in for the SDK maker's log server (which is not available here); NOT the real server.
// Written from the client code only: it serves the four logdv/client/* endpoints the SDK calls and
// a plain TCP port for the SDK's remote log channel, all on 127.0.0.1.
// Run: java stubs/server/com/dalvatra/logserver/LogServer.java [--port 8080] [--remote-port 9090]
//      [--secret KEY] [--storage DIR] [--crash-log true] [--auto-crash-log true] [--task ID]...
package com.dalvatra.logserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LogServer {

    /** Start settings; 0 for a port means any free port. */
    public static final class Settings {
        public int port = 8080;
        public int remotePort = 9090;
        public String secret = "secret";
        public Path storage; // null: a new folder under the system temp dir
        public boolean crashLog = true;
        public boolean autoCrashLog = true;
        public List<Long> taskIds = new ArrayList<>();

        public static Settings parse(String[] args) {
            Settings s = new Settings();
            for (int i = 0; i < args.length; i += 2) {
                if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + args[i]);
                String v = args[i + 1];
                switch (args[i]) {
                    case "--port" -> s.port = Integer.parseInt(v);
                    case "--remote-port" -> s.remotePort = Integer.parseInt(v);
                    case "--secret" -> s.secret = v;
                    case "--storage" -> s.storage = Path.of(v);
                    case "--crash-log" -> s.crashLog = bool(v);
                    case "--auto-crash-log" -> s.autoCrashLog = bool(v);
                    case "--task" -> s.taskIds.add(Long.parseLong(v));
                    default -> throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }
            return s;
        }

        private static boolean bool(String v) {
            if (!v.equals("true") && !v.equals("false")) throw new IllegalArgumentException("not true/false: " + v);
            return v.equals("true");
        }
    }

    /** Header names exactly as the client sends them (LogHeaders.kt), used to rebuild the signed string. */
    private static final String[] KNOWN_HEADERS = {
        "logdv-androidId", "logdv-appId", "logdv-appVersion", "logdv-deviceId", "logdv-imei", "logdv-model",
        "logdv-oaid", "logdv-phoneType", "logdv-resolution", "logdv-sysVersion", "logdv-version",
        "logdv-uploadType", "logdv-uid", "logdv-logDate", "logdv-logEndDate", "logdv-logTaskId",
        "logdv-timestamp", "logdv-nonce", "logdv-netType", "logdv-sign"
    };

    private final Settings settings;
    private final Path storage;
    private final Queue<Long> tasks;
    private final HttpServer http;
    private final ServerSocket remote;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    public LogServer(Settings settings) throws IOException {
        this.settings = settings;
        this.storage = settings.storage != null ? settings.storage : Files.createTempDirectory("logserver");
        Files.createDirectories(storage);
        this.tasks = new ConcurrentLinkedQueue<>(settings.taskIds);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        remote = new ServerSocket(settings.remotePort, 50, loopback);
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, settings.port), 0);
        } catch (IOException e) {
            remote.close();
            throw e;
        }
        http.createContext("/", this::handle);
        http.start();
        Thread acceptor = new Thread(this::acceptRemote, "logserver-remote");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public int remotePort() { return remote.getLocalPort(); }

    public Path storage() { return storage; }

    /** Base URL to give the SDK, with a trailing slash, e.g. http://127.0.0.1:8080/ */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        try { remote.close(); } catch (IOException ignored) { }
        for (Socket s : connections) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws IOException {
        Settings s;
        try {
            s = Settings.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: LogServer [--port N] [--remote-port N] [--secret KEY] [--storage DIR]"
                + " [--crash-log true|false] [--auto-crash-log true|false] [--task ID]...");
            System.exit(2);
            return;
        }
        LogServer server = new LogServer(s);
        System.out.println("LogServer (stand-in) serving at " + server.baseUrl()
            + " ; remote log port " + server.remotePort() + " ; storage " + server.storage());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (path) {
                case "/logdv/client/config" -> {
                    if (!method.equals("GET")) { status(ex, 405); return; }
                    reply(ex, 0, "ok", "{\"crashLog\":" + settings.crashLog + ",\"autoCrashLog\":" + settings.autoCrashLog + "}");
                }
                case "/logdv/client/log/task" -> {
                    if (!method.equals("GET")) { status(ex, 405); return; }
                    Long id = tasks.poll();
                    reply(ex, 0, "ok", "{\"logTaskId\":" + (id == null ? 0 : id) + "}");
                }
                case "/logdv/client/log/upload", "/logdv/client/log/crash/upload" -> {
                    if (!method.equals("POST")) { status(ex, 405); return; }
                    upload(ex, body);
                }
                default -> status(ex, 404);
            }
        }
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        Headers h = ex.getRequestHeaders();
        String sign = h.getFirst("logdv-sign");
        if (sign == null || !MessageDigest.isEqual(sign(h).getBytes(StandardCharsets.UTF_8),
                sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            System.out.println("upload rejected (sign error): " + ex.getRequestURI().getPath());
            reply(ex, 10001, "sign error", "null");
            return;
        }
        String[] parts = {or(h.getFirst("logdv-appId")), or(h.getFirst("logdv-uid")), or(h.getFirst("logdv-logTaskId")),
                h.getFirst("logdv-logDate")};
        Path file = storage.resolve(Path.of(parts[0], parts[1], parts[2], parts[3]));
        Files.createDirectories(file.getParent());
        String type = h.getFirst("logdv-uploadType");
        try {
            Files.write(file, body, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException e) {
            System.out.println("upload exists: " + file + " " + body.length + " bytes uploadType=" + type);
            reply(ex, 20003, "file already exists", "null");
            return;
        }
        System.out.println("upload stored: " + file + " " + body.length + " bytes uploadType=" + type);
        reply(ex, 0, "ok", "null");
    }

    private static String or(String v) { return v == null || v.isEmpty() ? "-" : v; }

    /** HMAC-SHA256 (lowercase hex) over "name=value&..." of the non-empty logdv-* headers but logdv-sign, in the client's order. */
    private String sign(Headers h) {
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            String lower = e.getKey().toLowerCase(Locale.ROOT);
            if (!lower.startsWith("logdv-") || lower.equals("logdv-sign")) continue;
            String value = e.getValue().isEmpty() ? "" : e.getValue().get(e.getValue().size() - 1);
            if (value.isEmpty()) continue;
            String name = lower; // unknown logdv-* header: the exact case is lost, lowercase is the best guess
            for (String known : KNOWN_HEADERS) {
                if (known.equalsIgnoreCase(lower)) name = known;
            }
            signed.put(name, value);
        }
        StringJoiner toSign = new StringJoiner("&");
        signed.forEach((k, v) -> toSign.add(k + "=" + v));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int code, String message, String resultJson) throws IOException {
        byte[] out = ("{\"code\":" + code + ",\"message\":\"" + message + "\",\"result\":" + resultJson + "}")
            .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void status(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }

    // ---- remote log channel ----

    private void acceptRemote() {
        while (!remote.isClosed()) {
            try {
                Socket s = remote.accept();
                connections.add(s);
                Thread t = new Thread(() -> readRemote(s), "logserver-remote-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!remote.isClosed()) System.err.println("remote accept failed: " + e);
            }
        }
    }

    private void readRemote(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) System.out.println("remote: " + line);
        } catch (IOException ignored) {
            // connection closed
        } finally {
            connections.remove(s);
        }
    }
}
