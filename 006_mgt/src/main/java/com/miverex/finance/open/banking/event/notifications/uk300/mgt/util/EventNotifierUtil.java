package com.miverex.finance.open.banking.event.notifications.uk300.mgt.util;

import com.miverex.finance.open.banking.common.identity.IdentityConstants;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.identity.retirevers.ServerIdentityRetriever;
import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.common.util.UUIDGenerator;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.constants.NotificationConfigConstants;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.service.TppNotificationServiceImpl;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.security.Key;
import java.security.PrivateKey;
import java.util.Optional;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds, signs and addresses the event notifications sent to TPPs.
 */
public class EventNotifierUtil {

    private static final String RESOURCE_UPDATE_EVENT = "urn:uk:org:openbanking:events:resource-update";
    private static final String RESOURCE_ID = "http://openbanking.org.uk/rid";
    private static final String RESOURCE_TYPE = "http://openbanking.org.uk/rty";
    private static final String RESOURCE_LINKS = "http://openbanking.org.uk/rlk";

    /**
     * Get a new HTTP client. The caller closes it after one request.
     *
     * @return HTTP client
     */
    public static CloseableHttpClient getHttpClient() {

        return HttpClientBuilder.create().build();
    }

    /**
     * Build the claims of a resource-update event notification.
     *
     * @param resourceId   resource identifier
     * @param resourceType resource type
     * @param resourceLink link to access the resource
     * @param version      version of the resource
     * @param clientId     destination client, the audience
     * @return claims of the notification
     */
    public static JSONObject getRequestJSON(String resourceId, String resourceType, String resourceLink,
                                            String version, String clientId) {

        long now = System.currentTimeMillis() / 1000;
        JSONObject link = new JSONObject();
        link.put("version", version);
        link.put("link", resourceLink);
        JSONArray links = new JSONArray();
        links.add(link);

        JSONObject subject = new JSONObject();
        subject.put("subject_type", RESOURCE_ID + "_" + RESOURCE_TYPE);
        subject.put(RESOURCE_ID, resourceId);
        subject.put(RESOURCE_TYPE, resourceType);
        subject.put(RESOURCE_LINKS, links);
        JSONObject resourceUpdate = new JSONObject();
        resourceUpdate.put("subject", subject);
        JSONObject events = new JSONObject();
        events.put(RESOURCE_UPDATE_EVENT, resourceUpdate);

        JSONObject requestJson = new JSONObject();
        requestJson.put("iss", NotifierConfigUtil.getInstance()
                .getConfigData(NotificationConfigConstants.NOTIFICATION_TOKEN_ISSUER));
        requestJson.put("iat", now);
        requestJson.put("jti", UUIDGenerator.generateUUID());
        requestJson.put("sub", resourceLink);
        requestJson.put("aud", clientId);
        requestJson.put("txn", UUIDGenerator.generateUUID());
        requestJson.put("toe", now);
        requestJson.put("events", events);
        return requestJson;
    }

    /**
     * Sign the notification claims as a JWT with RS256.
     *
     * @param requestJson claims of the notification
     * @param signingKey  key to sign with; the server's primary signing key when null
     * @return serialized signed JWT
     * @throws EventNotificationException when there is no signing key or signing fails
     */
    public static String getSignedJwt(JSONObject requestJson, Key signingKey) throws EventNotificationException {

        try {
            if (signingKey == null) {
                Optional<Key> primaryKey = ServerIdentityRetriever.getPrimaryCertificate(
                        IdentityConstants.CertificateType.SIGNING);
                signingKey = primaryKey.orElseThrow(() -> new EventNotificationException(
                        "Signing key is not present"));
            }
            JWSObject jwsObject = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(requestJson));
            jwsObject.sign(new RSASSASigner((PrivateKey) signingKey));
            return jwsObject.serialize();
        } catch (OpenBankingIdentityException | JOSEException e) {
            throw new EventNotificationException("Error while signing the event notification", e);
        }
    }

    /**
     * Get the callback URL registered by a client.
     *
     * @param clientId client identifier
     * @return callback URL
     * @throws EventNotificationException when the client has no callback URL
     */
    public static String getCallbackUrl(String clientId) throws EventNotificationException {

        NotificationCallbackUrlsResponse response = TppNotificationServiceImpl.getInstance()
                .retrieveNotificationCallbackUrls(clientId);
        if (response.getStatus() != NotificationStatusEnum.OK) {
            throw new EventNotificationException("No callback URL is registered for the client " + clientId);
        }
        return response.getData().getCallbackUrl().get(0).getUrl();
    }
}
