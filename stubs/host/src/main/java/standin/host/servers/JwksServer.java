/*
 * Stand-in for the TPPs' and the directory's JWKS endpoints: a JDK HttpServer on localhost that
 * serves each JWK set it is given at its own path.
 */
package standin.host.servers;

import com.nimbusds.jose.jwk.JWKSet;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves JWK sets (public parts only) at paths; counts the requests for each path.
 */
public final class JwksServer {

    private static JwksServer instance;
    private static final Map<Integer, JwksServer> AT_PORTS = new ConcurrentHashMap<>();

    private final HttpServer httpServer;
    private final Map<String, String> sets = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    private JwksServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        httpServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            String body = sets.get(path);
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        httpServer.start();
    }

    /**
     * Starts the server on a free localhost port once per JVM.
     *
     * @return the running server
     * @throws IOException when no port can be bound
     */
    public static synchronized JwksServer start() throws IOException {
        if (instance == null) {
            instance = new JwksServer(0);
        }
        return instance;
    }

    /**
     * Starts a server on the port of a URL that a setting names (e.g. the directory's JWKS URL),
     * once per port.
     *
     * @param url the URL
     * @return the running server
     * @throws IOException when the port can't be bound
     */
    public static synchronized JwksServer startAt(String url) throws IOException {
        int port = URI.create(url).getPort();
        if (!AT_PORTS.containsKey(port)) {
            AT_PORTS.put(port, new JwksServer(port));
        }
        return AT_PORTS.get(port);
    }

    /**
     * Serves a JWK set's public keys at a path.
     *
     * @param path path such as /tpp1/jwks
     * @param jwkSet the set
     * @return the set's URL
     */
    public String publish(String path, JWKSet jwkSet) {
        sets.put(path, jwkSet.toJSONObject(true).toString());
        return url(path);
    }

    /**
     * Stops serving a path (it answers 404).
     *
     * @param path the path
     */
    public void remove(String path) {
        sets.remove(path);
    }

    /**
     * @param path a path
     * @return its URL on this server
     */
    public String url(String path) {
        return "http://localhost:" + httpServer.getAddress().getPort() + path;
    }

    /**
     * @param path a path
     * @return how many requests it has had
     */
    public int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }
}
