/*
 * Stand-in for the bank's back end: the payable and sharable accounts endpoints that the consent
 * page's steps read (settings PayableAccountsRetriveEndpoint and SharableAccountsRetriveEndpoint in
 * open-banking.xml). A JDK HttpServer on localhost that serves each user the accounts it is given.
 */
package standin.host.servers;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers GET {endpoint}?userID=... (UK, AU, STET) and GET {endpoint}/{userID} (Berlin) with the
 * body given for that user, or 404 when the user has none.
 */
public final class BankAccountsServer {

    private static BankAccountsServer instance;

    private final Map<String, String> payable = new ConcurrentHashMap<>();
    private final Map<String, String> sharable = new ConcurrentHashMap<>();

    private BankAccountsServer() {
    }

    /**
     * Starts the server on the endpoints' port once per JVM.
     *
     * @return the running server
     * @throws IOException when the port cannot be bound
     */
    public static synchronized BankAccountsServer start() throws IOException {
        if (instance == null) {
            BankAccountsServer server = new BankAccountsServer();
            URI payableUri = URI.create(CommonConfigParser.getInstance().getPayableAccountsRetriveEndpoint());
            URI sharableUri = URI.create(CommonConfigParser.getInstance().getSharableAccountsRetriveEndpoint());
            HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", payableUri.getPort()), 0);
            httpServer.createContext(payableUri.getPath(), exchange -> server.answer(exchange, server.payable));
            httpServer.createContext(sharableUri.getPath(), exchange -> server.answer(exchange, server.sharable));
            httpServer.start();
            instance = server;
        }
        return instance;
    }

    /**
     * Sets the body the payable accounts endpoint returns for a user.
     */
    public void payableAccounts(String userId, String body) {
        payable.put(userId, body);
    }

    /**
     * Sets the body the sharable accounts endpoint returns for a user.
     */
    public void sharableAccounts(String userId, String body) {
        sharable.put(userId, body);
    }

    private void answer(HttpExchange exchange, Map<String, String> accounts) throws IOException {
        String user = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("userID=")) {
                    user = URLDecoder.decode(parameter.substring("userID=".length()), StandardCharsets.UTF_8);
                }
            }
        } else {
            String path = exchange.getRequestURI().getPath();
            user = path.substring(path.lastIndexOf('/') + 1);
        }
        String body = user == null ? null : accounts.get(user);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
