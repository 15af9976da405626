package standin.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.identity.IdentityConstants;
import com.miverex.finance.open.banking.common.identity.retirevers.ServerIdentityRetriever;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlPutRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequestData;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponseData;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.service.EventNotifierService;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.service.TppNotificationService;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.servers.CallbackServer;

import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.ws.rs.core.Response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 005_common and 006_mgt, run from the start: TPP callback URLs and UK event notifications.
 */
class EventNotificationTest {

    private static TppNotificationService service;

    @BeforeAll
    static void start() throws Exception {
        service = Host.start().service(TppNotificationService.class);
    }

    @Test
    void callbackUrlsAreRegisteredReadUpdatedAndDeleted() throws Exception {
        String client = UUID.randomUUID().toString();
        NotificationCallbackUrlResponse created = register(client, "https://tpp.example/Events/CallBack");
        assertEquals(NotificationStatusEnum.CREATED, created.getStatus());
        String id = created.getData().getCallbackUrlId();
        assertNotNull(id);
        assertEquals(NotificationStatusEnum.REJECTED, register(client, "https://tpp.example/other").getStatus());

        NotificationCallbackUrlsResponse read = service.retrieveNotificationCallbackUrls(client);
        assertEquals(NotificationStatusEnum.OK, read.getStatus());
        assertEquals("UK300", read.getSpecVersion());
        assertEquals(1, read.getData().getCallbackUrl().size());
        NotificationCallbackUrlResponseData data = read.getData().getCallbackUrl().get(0);
        assertEquals(id, data.getCallbackUrlId());
        // The URL comes back as registered, case included.
        assertEquals("https://tpp.example/Events/CallBack", data.getUrl());
        assertEquals("3.1", data.getVersion());

        assertEquals(NotificationStatusEnum.OK, update(client, id, "https://tpp.example/New").getStatus());
        assertEquals("https://tpp.example/New",
                service.retrieveNotificationCallbackUrls(client).getData().getCallbackUrl().get(0).getUrl());

        // Another client's callback URL can be neither updated nor deleted.
        String other = UUID.randomUUID().toString();
        String otherId = register(other, "https://other.example/cb").getData().getCallbackUrlId();
        assertEquals(NotificationStatusEnum.REJECTED, update(client, otherId, "https://tpp.example/x").getStatus());
        assertEquals(NotificationStatusEnum.NOT_FOUND, service.deleteNotificationCallbackUrl(client, otherId));
        assertEquals("https://other.example/cb",
                service.retrieveNotificationCallbackUrls(other).getData().getCallbackUrl().get(0).getUrl());

        assertEquals(NotificationStatusEnum.NO_CONTENT, service.deleteNotificationCallbackUrl(client, id));
        assertEquals(NotificationStatusEnum.NOT_FOUND, service.deleteNotificationCallbackUrl(client, id));
        assertEquals(NotificationStatusEnum.NOT_FOUND, service.retrieveNotificationCallbackUrls(client).getStatus());
    }

    @Test
    void notificationIsSignedAndPostedToTheCallbackUrl() throws Exception {
        String client = UUID.randomUUID().toString();
        String resource = UUID.randomUUID().toString();
        CallbackServer tpp = CallbackServer.start(0);
        try {
            register(client, tpp.url("/Events/Notify"));
            assertEquals(201, send(resource, client).getStatus());

            CallbackServer.Received received = tpp.next(5);
            assertNotNull(received);
            assertEquals("POST", received.method);
            assertEquals("/Events/Notify", received.path);
            assertEquals(UKSpecConfigParser.getInstance().getXFapiFinancialId(),
                    received.headers.get("x-fapi-financial-id"));
            assertFalse(received.headers.get("x-fapi-interaction-id").isEmpty());
            SignedJWT jwt = SignedJWT.parse(received.body);
            assertTrue(jwt.verify(new RSASSAVerifier(serverPublicKey())));
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            assertEquals(client, claims.getAudience().get(0));
            assertEquals("https://bank.example/payments/" + resource, claims.getSubject());
            Map<String, Object> subject = (Map<String, Object>) ((Map<String, Object>) claims
                    .getJSONObjectClaim("events").get("urn:uk:org:openbanking:events:resource-update")).get("subject");
            assertEquals(resource, subject.get("http://openbanking.org.uk/rid"));
            assertEquals("domestic-payments", subject.get("http://openbanking.org.uk/rty"));

            assertEquals("SENT", row(resource).status);
        } finally {
            tpp.stop();
        }
    }

    @Test
    void undeliveredNotificationIsRetriedUntilDelivered() throws Exception {
        failStalePendingRows();
        int port = freePort();
        String client = UUID.randomUUID().toString();
        String resource = UUID.randomUUID().toString();
        register(client, "http://localhost:" + port + "/cb");
        assertEquals(201, send(resource, client).getStatus());

        Row row = row(resource);
        assertEquals("PENDING", row.status);
        assertEquals(1, row.tryCount);
        assertTrue(row.nextRetryTime.after(row.timestamp));
        // Retried later, with the count growing while the callback is down.
        awaitRow(resource, r -> r.tryCount >= 2);

        CallbackServer tpp = CallbackServer.start(port);
        try {
            awaitRow(resource, r -> "SENT".equals(r.status));
            assertEquals("/cb", tpp.next(1).path);
        } finally {
            tpp.stop();
        }
    }

    @Test
    void undeliveredNotificationFailsOncePastTheExpiryTime() throws Exception {
        failStalePendingRows();
        String client = UUID.randomUUID().toString();
        register(client, "http://localhost:" + freePort() + "/cb");
        String expiring = UUID.randomUUID().toString();
        send(expiring, client);
        // Created two days ago and due since then: the first notification due, not yet expired.
        Timestamp longAgo = new Timestamp(System.currentTimeMillis() - 2 * 86_400_000L);
        setTimes(expiring, longAgo, longAgo);

        String other = UUID.randomUUID().toString();
        send(other, client);
        // The failed send is counted on its own row, not on the one due first.
        assertEquals(1, row(other).tryCount);

        // The next retry moves the due time past the expiry time, and the one after marks it FAILED.
        Row failed = awaitRow(expiring, r -> "FAILED".equals(r.status));
        assertTrue(failed.tryCount >= 2);
        assertEquals("PENDING", row(other).status);
        setTimes(other, longAgo, null);
        awaitRow(other, r -> "FAILED".equals(r.status));
    }

    @Test
    void disabledNotificationsAreForbidden() throws Exception {
        Map<String, Object> configuration = UKSpecConfigParser.getInstance().getConfiguration();
        Object enabled = configuration.put("EventNotifications.IsEnabled", "false");
        try {
            String resource = UUID.randomUUID().toString();
            Response response = send(resource, UUID.randomUUID().toString());
            assertEquals(403, response.getStatus());
            JsonObject body = JsonParser.parseString((String) response.getEntity()).getAsJsonObject();
            assertEquals("403 Forbidden", body.get("Code").getAsString());
            assertNotNull(body.get("Id"));
            JsonObject error = body.getAsJsonArray("Errors").get(0).getAsJsonObject();
            assertEquals("Requested feature is not enabled in this solution", error.get("Message").getAsString());
            assertFalse(error.has("Path"));
            assertNull(row(resource));
        } finally {
            configuration.put("EventNotifications.IsEnabled", enabled);
        }
    }

    @Test
    void unknownNotificationCannotBeUpdated() {
        assertThrows(EventNotificationException.class,
                () -> service.updateNotificationStatus("0", NotificationStatusEnum.SENT));
        assertThrows(EventNotificationException.class, () -> service.incrementNotificationRetryCount("0"));
    }

    private static NotificationCallbackUrlResponse register(String client, String url) throws Exception {
        NotificationCallbackUrlRequestData data = new NotificationCallbackUrlRequestData();
        data.setUrl(url);
        data.setVersion("3.1");
        NotificationCallbackUrlRequest request = new NotificationCallbackUrlRequest();
        request.setData(data);
        return service.storeNotificationCallbackUrl(client, request);
    }

    private static NotificationCallbackUrlResponse update(String client, String id, String url) throws Exception {
        NotificationCallbackUrlResponseData data = new NotificationCallbackUrlResponseData();
        data.setCallbackUrlId(id);
        data.setUrl(url);
        data.setVersion("3.1");
        NotificationCallbackUrlPutRequest request = new NotificationCallbackUrlPutRequest();
        request.setData(data);
        return service.updateNotificationCallbackUrl(client, request);
    }

    private static Response send(String resource, String client) {
        return EventNotifierService.sendEventNotification(resource, "domestic-payments",
                "https://bank.example/payments/" + resource, "3.1", client);
    }

    private static RSAPublicKey serverPublicKey() throws Exception {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) ServerIdentityRetriever
                .getPrimaryCertificate(IdentityConstants.CertificateType.SIGNING).get();
        return (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A UK_NOTIFICATION row.
     */
    private static final class Row {
        String status;
        int tryCount;
        Timestamp timestamp;
        Timestamp nextRetryTime;
    }

    private static Row row(String resource) throws Exception {
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM UK_NOTIFICATION WHERE RESOURCE_ID = ?")) {
            statement.setString(1, resource);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Row row = new Row();
                row.status = rs.getString("STATUS");
                row.tryCount = rs.getInt("TRY_COUNT");
                row.timestamp = rs.getTimestamp("TIMESTAMP");
                row.nextRetryTime = rs.getTimestamp("NEXT_RETRY_TIME");
                return row;
            }
        }
    }

    private static Row awaitRow(String resource, Predicate<Row> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            Row row = row(resource);
            if (condition.test(row)) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Notification row of " + resource + " did not reach the state in time");
    }

    private static void setTimes(String resource, Timestamp created, Timestamp nextRetry) throws Exception {
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE UK_NOTIFICATION SET TIMESTAMP = ?, "
                     + "NEXT_RETRY_TIME = COALESCE(?, NEXT_RETRY_TIME) WHERE RESOURCE_ID = ?")) {
            statement.setTimestamp(1, created);
            statement.setTimestamp(2, nextRetry);
            statement.setString(3, resource);
            connection.setAutoCommit(true);
            statement.executeUpdate();
        }
    }

    /**
     * Rows left PENDING by earlier runs would be retried first; they are set aside.
     */
    private static void failStalePendingRows() throws Exception {
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE UK_NOTIFICATION SET STATUS = ? WHERE STATUS = ?")) {
            statement.setString(1, "FAILED");
            statement.setString(2, "PENDING");
            connection.setAutoCommit(true);
            statement.executeUpdate();
        }
    }
}
