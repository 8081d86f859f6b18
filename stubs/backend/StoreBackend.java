/*
 * Stand-in for the store's backend, which can't be had here: a small HTTP server on 127.0.0.1,
 * on a free port, that takes the app's FCM token POST (form field "token"), keeps the tokens it
 * received for the caller to read, and answers 400 to a missing or blank token.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StoreBackend implements AutoCloseable {
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StoreBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/fcm-token", this::receiveToken);
        server.start();
    }

    public String tokenEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/fcm-token";
    }

    private void receiveToken(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = null;
        for (String field : body.split("&")) {
            if (field.startsWith("token=")) token = URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8);
        }
        boolean ok = exchange.getRequestMethod().equals("POST") && token != null && !token.isBlank();
        if (ok) tokens.add(token);
        exchange.sendResponseHeaders(ok ? 200 : 400, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
