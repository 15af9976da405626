/*
 * Stand-in for the API manager's REST APIs that the gateway's client registration and subscription
 * code calls: client registration, the gateway's token endpoint and the store's applications, keys,
 * APIs and subscriptions. A JDK HttpServer on localhost at the port of the settings' APIStore.URL.
 */
package standin.host.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProvider;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceStub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps registered clients, issued tokens, applications with their keys, published APIs and
 * subscriptions in memory, and answers the REST calls on them.
 */
public final class ApiStoreServer {

    private static final String STORE = "/api/am/store/v0.14";
    private static ApiStoreServer instance;

    private final String adminAuthorization;
    private final Map<String, String> clientSecrets = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> applications = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> apis = new ConcurrentHashMap<>();
    private final JSONArray subscriptions = new JSONArray();

    private ApiStoreServer(int port, String adminUser, String adminPassword) throws IOException {
        adminAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                (adminUser + ":" + adminPassword).getBytes(StandardCharsets.UTF_8));
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        httpServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
            }
        });
        httpServer.start();
    }

    /**
     * Starts the server once per JVM.
     *
     * @param storeUrl the API manager's APIStore.URL; the server listens on its port
     * @param adminUser the API manager's admin user, who may register clients
     * @param adminPassword the admin's password
     * @return the running server
     * @throws IOException when the port can't be bound
     */
    public static synchronized ApiStoreServer start(String storeUrl, String adminUser, String adminPassword)
            throws IOException {
        if (instance == null) {
            instance = new ApiStoreServer(URI.create(storeUrl).getPort(), adminUser, adminPassword);
        }
        return instance;
    }

    /**
     * Publishes an API in the store.
     *
     * @param name API name
     * @param context API context, e.g. /open-banking/v3.1/pisp
     * @return the API's id
     */
    public String publishApi(String name, String context) {
        String id = UUID.randomUUID().toString();
        apis.put(id, new JSONObject().put("id", id).put("name", name).put("context", context));
        return id;
    }

    /**
     * @param applicationId an application's id
     * @return the ids of the APIs it is subscribed to
     */
    public Set<String> subscribedApis(String applicationId) {
        Set<String> apiIds = ConcurrentHashMap.newKeySet();
        synchronized (subscriptions) {
            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject subscription = subscriptions.getJSONObject(i);
                if (applicationId.equals(subscription.getString("applicationId"))) {
                    apiIds.add(subscription.getString("apiIdentifier"));
                }
            }
        }
        return apiIds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if ("POST".equals(method) && path.equals("/client-registration/v0.14/register")) {
            if (!adminAuthorization.equals(authorization)) {
                reply(exchange, 401, new JSONObject().put("error", "invalid admin credentials"));
                return;
            }
            registerClient(exchange, new JSONObject(body));
        } else if ("POST".equals(method) && path.equals("/token")) {
            issueToken(exchange, authorization, body);
        } else if (!path.startsWith(STORE) || !("GET".equals(method) && path.equals(STORE + "/apis"))
                && (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", "")))) {
            // The store's API listing is public; the rest needs a token of the token endpoint.
            reply(exchange, 401, new JSONObject().put("error", "invalid access token"));
        } else {
            handleStore(exchange, method, path.substring(STORE.length()), body);
        }
    }

    /**
     * Client registration: an OAuth client and its service provider, named owner_clientName.
     */
    private void registerClient(HttpExchange exchange, JSONObject request) throws IOException {
        String clientId = UUID.randomUUID().toString();
        String clientSecret = UUID.randomUUID().toString();
        clientSecrets.put(clientId, clientSecret);
        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setApplicationName(request.getString("owner").replace("@", "-AT-") + "_"
                + request.getString("clientName"));
        IdentityApplicationManagementServiceStub.APPLICATIONS.put(serviceProvider.getApplicationName(),
                serviceProvider);
        reply(exchange, 200, new JSONObject().put("clientId", clientId).put("clientSecret", clientSecret)
                .put("clientName", request.getString("clientName")).put("callBackURL", request.opt("callbackUrl")));
    }

    /**
     * The gateway's token endpoint, client credentials grant with Basic client authentication.
     */
    private void issueToken(HttpExchange exchange, String authorization, String body) throws IOException {
        String[] client = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                .split(":", 2);
        String grantType = null;
        String scope = "";
        for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
            if ("grant_type".equals(pair.getName())) {
                grantType = pair.getValue();
            } else if ("scope".equals(pair.getName())) {
                scope = pair.getValue();
            }
        }
        // Any grant type other than client_credentials is refused here, while the API manager's
        // token endpoint also accepts grants such as password and refresh_token.
        if (client.length != 2 || !client[1].equals(clientSecrets.get(client[0]))) {
            reply(exchange, 401, new JSONObject().put("error", "invalid_client"));
        } else if (!"client_credentials".equals(grantType)) {
            reply(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
        } else {
            String token = UUID.randomUUID().toString();
            // The token is kept for the whole life of the JVM and never expires here, even though
            // expires_in says 3600. The requested scope is echoed back unchecked, whereas the API
            // manager returns only the scopes it actually granted.
            tokens.add(token);
            reply(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                    .put("scope", scope).put("expires_in", 3600));
        }
    }

    private void handleStore(HttpExchange exchange, String method, String path, String body) throws IOException {
        if ("GET".equals(method) && path.equals("/applications")) {
            JSONArray list = new JSONArray();
            // All applications are listed whatever token called, unlike the API manager's store,
            // which lists only the applications of the calling user.
            applications.values().forEach(application -> list.put(new JSONObject()
                    .put("applicationId", application.getString("applicationId"))
                    .put("name", application.getString("name"))));
            reply(exchange, 200, new JSONObject().put("count", list.length()).put("list", list));
        } else if ("GET".equals(method) && path.startsWith("/applications/")) {
            JSONObject application = applications.get(path.substring("/applications/".length()));
            reply(exchange, application == null ? 404 : 200, application == null ? new JSONObject() : application);
        } else if ("POST".equals(method) && path.equals("/applications")) {
            JSONObject request = new JSONObject(body);
            String id = UUID.randomUUID().toString();
            JSONObject application = new JSONObject().put("applicationId", id).put("name", request.getString("name"))
                    .put("throttlingTier", request.optString("throttlingTier"))
                    .put("description", request.optString("description"))
                    .put("callbackUrl", request.optString("callbackUrl")).put("groupId", request.optString("groupId"))
                    .put("attributes", request.optJSONObject("attributes")).put("keys", new JSONArray());
            applications.put(id, application);
            reply(exchange, 201, application);
        } else if ("POST".equals(method) && path.equals("/applications/generate-keys")) {
            generateKeys(exchange, new JSONObject(body));
        } else if ("GET".equals(method) && path.equals("/apis")) {
            // Every published API is returned in one list. The limit, offset and query parameters
            // that the API manager's store uses for paging and search are ignored here.
            JSONArray list = new JSONArray(apis.values());
            reply(exchange, 200, new JSONObject().put("count", list.length()).put("list", list));
        } else if ("POST".equals(method) && path.equals("/subscriptions/multiple")) {
            JSONArray requested = new JSONArray(body);
            for (int i = 0; i < requested.length(); i++) {
                JSONObject subscription = requested.getJSONObject(i);
                if (!apis.containsKey(subscription.getString("apiIdentifier"))
                        || !applications.containsKey(subscription.getString("applicationId"))) {
                    reply(exchange, 404, new JSONObject().put("error", "unknown API or application"));
                    return;
                }
            }
            synchronized (subscriptions) {
                // The subscriptions are stored and returned exactly as sent, with no subscription
                // id or status added, unlike the API manager, which returns the subscriptions it
                // created.
                requested.forEach(subscriptions::put);
            }
            reply(exchange, 200, requested);
        } else {
            reply(exchange, 404, new JSONObject().put("error", "no such resource"));
        }
    }

    /**
     * Key generation for an application (query parameter applicationId) and a key type.
     */
    private void generateKeys(HttpExchange exchange, JSONObject request) throws IOException {
        String applicationId = null;
        for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
            if ("applicationId".equals(pair.getName())) {
                applicationId = pair.getValue();
            }
        }
        JSONObject application = applicationId == null ? null : applications.get(applicationId);
        if (application == null) {
            reply(exchange, 404, new JSONObject().put("error", "unknown application"));
            return;
        }
        String consumerKey = UUID.randomUUID().toString();
        String consumerSecret = UUID.randomUUID().toString();
        clientSecrets.put(consumerKey, consumerSecret);
        JSONObject key = new JSONObject().put("consumerKey", consumerKey).put("consumerSecret", consumerSecret)
                .put("keyState", "APPROVED").put("keyType", request.getString("keyType"))
                .put("supportedGrantTypes", request.optJSONArray("grantTypesToBeSupported"))
                .put("callbackUrl", request.optString("callbackUrl"))
                .put("groupId", application.optString("groupId"))
                .put("token", new JSONObject().put("accessToken", UUID.randomUUID().toString()));
        application.getJSONArray("keys").put(key);
        reply(exchange, 200, key);
    }

    private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
