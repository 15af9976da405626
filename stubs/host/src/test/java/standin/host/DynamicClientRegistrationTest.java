package standin.host;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.gateway.uk.ApiSubscriptionMediator;
import com.miverex.finance.open.banking.gateway.uk.DynamicClientRegistrationHandler;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceStub;
import standin.host.servers.ApiStoreServer;
import standin.host.servers.JwksServer;

import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * UK dynamic client registration through the gateway part and the API store's endpoints, and the
 * subscription of the registered application to the APIs of its software roles.
 */
class DynamicClientRegistrationTest {

    private static final String REDIRECT_URI = "https://tpp.example.com/callback";
    /**
     * The registration API's handler: one instance serves the API's requests and responses.
     */
    private static final DynamicClientRegistrationHandler HANDLER = new DynamicClientRegistrationHandler();

    private static Host host;
    private static ApiStoreServer store;
    private static KeyPair directoryKeys;
    private static KeyPair tppKeys;
    private static X509Certificate transportCertificate;
    /**
     * The TPP's signing key id; the request's JOSE header then encodes with a base64url-only
     * character ('-').
     */
    private static final String TPP_KID = "tpp~sig";
    private static String softwareJwks;
    private static String revokedJwks;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        store = ApiStoreServer.start(host.settings().getProperty("apim.APIStore.URL"),
                host.settings().getProperty("apim.APIKeyValidator.Username"),
                host.settings().getProperty("apim.APIKeyValidator.Password"));
        directoryKeys = JwsSignatureHandlerTest.rsaKeys();
        String directoryUrl = UKSpecConfigParser.getInstance().getSandboxDirectoryJWKSURL();
        JwksServer.startAt(directoryUrl).publish(URI.create(directoryUrl).getPath(), new JWKSet(
                new RSAKey.Builder((RSAPublicKey) directoryKeys.getPublic()).keyID("directory")
                        .keyUse(KeyUse.SIGNATURE).build()));

        tppKeys = JwsSignatureHandlerTest.rsaKeys();
        KeyPair transportKeys = JwsSignatureHandlerTest.rsaKeys();
        transportCertificate = Certificates.selfSigned(transportKeys, "CN=tpp transport");
        String tpp = "/tpp" + UUID.randomUUID();
        softwareJwks = JwksServer.start().publish(tpp + "/jwks", new JWKSet(List.of(
                new RSAKey.Builder((RSAPublicKey) tppKeys.getPublic()).keyID(TPP_KID).keyUse(KeyUse.SIGNATURE)
                        .x509CertChain(List.of(Base64.encode(
                                Certificates.selfSigned(tppKeys, "CN=tpp signing").getEncoded()))).build(),
                new RSAKey.Builder((RSAPublicKey) transportKeys.getPublic()).keyID("tpp-tls").keyUse(new KeyUse("tls"))
                        .x509CertChain(List.of(Base64.encode(transportCertificate.getEncoded()))).build())));
        revokedJwks = JwksServer.start().publish(tpp + "/revoked", new JWKSet());
    }

    private static String jwt(KeyPair keys, String kid, Map<String, Object> claims) throws Exception {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
        claims.forEach(builder::claim);
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.PS256).keyID(kid).type(JOSEObjectType.JWT)
                .build(), builder.build());
        jwt.sign(new RSASSASigner(keys.getPrivate()));
        return jwt.serialize();
    }

    /**
     * A registration request of a new sandbox software with the PISP role; the SSA is signed by
     * the given directory keys, and the edits change the SSA's and the request's claims.
     */
    private static String registrationRequest(KeyPair ssaSigner,
                                              BiConsumer<Map<String, Object>, Map<String, Object>> edits)
            throws Exception {
        String softwareId = "sw" + UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> ssa = new TreeMap<>();
        ssa.put("software_environment", "sandbox");
        ssa.put("software_id", softwareId);
        ssa.put("software_client_id", softwareId);
        ssa.put("software_client_name", "Payments App " + softwareId);
        ssa.put("software_client_description", "A payments application");
        ssa.put("software_jwks_endpoint", softwareJwks);
        ssa.put("software_jwks_revoked_endpoint", revokedJwks);
        ssa.put("software_redirect_uris", List.of(REDIRECT_URI));
        ssa.put("software_roles", List.of("PISP"));
        ssa.put("software_logo_uri", "https://tpp.example.com/logo.png");
        ssa.put("software_client_uri", "https://tpp.example.com");
        ssa.put("software_policy_uri", "https://tpp.example.com/policy");
        ssa.put("software_tos_uri", "https://tpp.example.com/tos");
        ssa.put("org_id", "tppOrg1");
        Map<String, Object> request = new TreeMap<>();
        request.put("iss", softwareId);
        request.put("iat", new Date());
        request.put("exp", new Date(System.currentTimeMillis() + 300000));
        request.put("aud", "0015800001HQQrZAAX");
        request.put("jti", UUID.randomUUID().toString());
        request.put("redirect_uris", List.of(REDIRECT_URI));
        request.put("token_endpoint_auth_method", "private_key_jwt");
        request.put("grant_types", List.of("authorization_code", "client_credentials", "refresh_token"));
        request.put("response_types", List.of("code id_token"));
        request.put("application_type", "web");
        request.put("id_token_signed_response_alg", "PS256");
        request.put("request_object_signing_alg", "PS256");
        request.put("software_id", softwareId);
        request.put("scope", List.of("payments", "openid"));
        edits.accept(ssa, request);
        request.put("software_statement", jwt(ssaSigner, "directory", ssa));
        return jwt(tppKeys, TPP_KID, request);
    }

    private static Gateway.Response register(String jwt) throws Exception {
        return host.gateway().run(HANDLER, host.gateway().messageContext(
                new Gateway.Request("POST", "/register").body("application/jwt", jwt)
                        .clientCertificate(transportCertificate)), true);
    }

    /**
     * The registration API's sequence: the application is created in the store, then its keys
     * for the key type the handler chose.
     */
    private static String createApplicationAndKeys(MessageContext messageContext) throws Exception {
        host.gateway().send(messageContext, (String) messageContext.getProperty("appGenerateURL"));
        String applicationId = new JSONObject(JsonUtil.jsonPayloadToString(
                ((Axis2MessageContext) messageContext).getAxis2MessageContext())).getString("applicationId");
        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Authorization", "Bearer " + messageContext.getProperty("accessToken"));
        headers.put("Content-Type", "application/json");
        axis2MC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, headers);
        JsonUtil.getNewJsonPayload(axis2MC, new JSONObject().put("keyType", messageContext.getProperty("keyType"))
                .put("grantTypesToBeSupported", List.of("client_credentials", "authorization_code"))
                .put("callbackUrl", messageContext.getProperty("redirect")).toString(), true, true);
        host.gateway().send(messageContext, messageContext.getProperty("keyGenerateURL")
                + "?applicationId=" + applicationId);
        return applicationId;
    }

    @Test
    void validRegistrationCreatesTheApplicationAndAnswersInRegistrationForm() throws Exception {
        Gateway.Response request = register(registrationRequest(directoryKeys, (ssa, claims) -> { }));
        assertTrue(request.proceeded, request.body);
        assertEquals("SANDBOX", request.messageContext.getProperty("keyType"));
        JSONObject application = new JSONObject(request.body);
        String softwareId = application.getJSONObject("attributes").getString("software_id_sandbox");
        assertEquals("Payments App " + softwareId, application.getString("name"));
        assertEquals("tppOrg1", application.getString("groupId"));
        assertEquals("[\"PISP\"]", application.getJSONObject("attributes").getString("software_roles_sandbox"));

        createApplicationAndKeys(request.messageContext);
        Gateway.Response response = host.gateway().run(HANDLER, request.messageContext, false);
        assertTrue(response.proceeded);
        JSONObject registration = new JSONObject(response.body);
        assertNotNull(registration.getString("client_id"));
        assertNotNull(registration.getString("client_secret"));
        assertFalse(registration.has("consumerKey"));
        assertEquals(softwareId, registration.getString("software_id"));
        assertEquals(REDIRECT_URI, registration.getJSONArray("redirect_uris").getString(0));
        // The temporary service provider the handler registered through the store is gone.
        assertFalse(IdentityApplicationManagementServiceStub.APPLICATIONS.containsKey("admin_" + softwareId));
    }

    @Test
    void registeredApplicationIsSubscribedToTheApisOfItsRoles() throws Exception {
        String payments = store.publishApi("Payments", "/open-banking/v3.1/pisp");
        String accounts = store.publishApi("Accounts", "/open-banking/v3.1/aisp");
        Gateway.Response request = register(registrationRequest(directoryKeys, (ssa, claims) -> { }));
        String applicationId = createApplicationAndKeys(request.messageContext);

        Object mediator = host.gateway().configure(ApiSubscriptionMediator.class.getName(),
                Map.of("appId", applicationId));
        assertTrue(host.gateway().run(mediator, request.messageContext, false).proceeded);
        Set<String> subscribed = store.subscribedApis(applicationId);
        assertTrue(subscribed.contains(payments));
        assertFalse(subscribed.contains(accounts));
    }

    @Test
    void invalidRegistrationsGet400WithTheReason() throws Exception {
        assertRefused("The redirect uris are not valid", registrationRequest(directoryKeys, (ssa, request) -> {
            ssa.put("software_redirect_uris", List.of("http://tpp.example.com/callback"));
            request.put("redirect_uris", List.of("http://tpp.example.com/callback"));
        }));
        assertRefused("Invalid grant type", registrationRequest(directoryKeys,
                (ssa, request) -> request.put("grant_types", List.of("password"))));
        assertRefused("Signature validation failed for SSA", registrationRequest(JwsSignatureHandlerTest.rsaKeys(),
                (ssa, request) -> { }));
        assertRefused("Invalid request object signing algorithm", registrationRequest(directoryKeys,
                (ssa, request) -> request.put("request_object_signing_alg", "RS256")));
        assertRefused("Revoked SSA", registrationRequest(directoryKeys,
                (ssa, request) -> ssa.put("software_jwks_revoked_endpoint", revokedJwks + "-unpublished")));
    }

    private static void assertRefused(String reason, String jwt) throws Exception {
        Gateway.Response response = register(jwt);
        assertFalse(response.proceeded);
        assertEquals(400, response.status);
        JSONObject body = new JSONObject(response.body);
        assertEquals("validation failed", body.getString("error"));
        assertEquals(reason, body.getString("error_description"));
    }
}
