/*
 * Stand-in for a TPP's event-notification callback endpoint (the callback URL a TPP registers
 * through the callback-URL service of 006_mgt). A JDK HttpServer on localhost that answers every
 * request with 200 and keeps what it received.
 */
package standin.host.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receives the notifications POSTed to http://localhost:{port}/{any path}.
 */
public final class CallbackServer {

    /**
     * One request received: method, path, headers (names in lower case) and body.
     */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new TreeMap<>();
        public final String body;

        Received(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    private CallbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            received.add(new Received(exchange));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /**
     * Starts a callback server.
     *
     * @param port port on localhost, 0 for a free one
     * @return the running server
     * @throws IOException when the port cannot be bound
     */
    public static CallbackServer start(int port) throws IOException {
        return new CallbackServer(port);
    }

    /**
     * The URL of a path on this server.
     */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits for the next request received.
     *
     * @return the request, or null when none came within the time
     */
    public Received next(long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * Stops the server.
     */
    public void stop() {
        server.stop(0);
    }
}
