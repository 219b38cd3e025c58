// Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that
// registers UIDs, tells whether a token is registered and appends uploaded log batches to a file.
// Start it on its own: java stubs/server/server/StubServer.java PORT API_KEY LOG_FILE
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    private final HttpServer http;
    private final String apiKey;
    private final Path logFile;
    /** UID to token, and UID to the device (the JSON body) it was registered from. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    public StubServer(int port, String apiKey, Path logFile) throws IOException {
        this.apiKey = apiKey;
        this.logFile = logFile;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/register", this::register);
        http.createContext("/registered", this::registered);
        http.createContext("/log", this::log);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String device(String uid) {
        return devices.get(uid);
    }

    public void stop() {
        http.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-client-api-key"))) {
            answer(exchange, 401, "Invalid API key");
            return;
        }
        String uid = exchange.getRequestHeaders().getFirst("x-uid");
        String token = UUID.randomUUID().toString();
        if (uid == null || tokens.putIfAbsent(uid, token) != null) {
            answer(exchange, 200, "{\"ok\":false,\"error\":\"uid is missing or already assigned\"}");
            return;
        }
        devices.put(uid, body);
        answer(exchange, 200, "{\"ok\":true,\"token\":\"" + token + "\"}");
    }

    private void registered(HttpExchange exchange) throws IOException {
        read(exchange);
        boolean known = tokens.containsValue(String.valueOf(exchange.getRequestHeaders().getFirst("x-token")));
        answer(exchange, known ? 200 : 404, known ? "registered" : "not registered");
    }

    private void log(HttpExchange exchange) throws IOException {
        String batch = read(exchange);
        synchronized (this) {
            Files.writeString(logFile, batch, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(exchange, 200, "stored");
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("Server stand-in on http://127.0.0.1:" + server.port() + ", log batches in " + args[2]);
    }
}
