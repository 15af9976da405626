package standin.host;

import com.miverex.finance.open.banking.gateway.jws.UKJwsSignatureHandler;
import com.miverex.finance.open.banking.gateway.jws.UKMultikeyJwsSignatureHandler;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;

import org.apache.synapse.MessageContext;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wso2.carbon.apimgt.gateway.handlers.security.APISecurityUtils;
import org.wso2.carbon.apimgt.gateway.handlers.security.AuthenticationContext;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProviderProperty;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceStub;
import standin.host.servers.JwksServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * UK message signing (x-jws-signature) through the gateway part: request signatures of a TPP's
 * application are validated, responses are signed with the server's keys.
 */
class JwsSignatureHandlerTest {

    private static final String IAT = "http://openbanking.org.uk/iat";
    private static final String ISS = "http://openbanking.org.uk/iss";
    private static final String TAN = "http://openbanking.org.uk/tan";
    private static final String PAYMENTS = "/open-banking/v3.1/pisp/domestic-payments";
    private static final String PAYLOAD = "{\"Data\":{\"ConsentId\":\"c-1\"}}";

    private static Host host;
    private static KeyPair tppKeys;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        tppKeys = rsaKeys();
    }

    static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Registers a TPP application whose key manager service provider names a JWKS with its signing
     * key, and returns the authentication context the gateway gives its calls.
     */
    private static AuthenticationContext application(String keyType, String kid) throws Exception {
        String appName = "App" + UUID.randomUUID();
        RSAKey key = new RSAKey.Builder((RSAPublicKey) tppKeys.getPublic()).keyID(kid).keyUse(KeyUse.SIGNATURE)
                .x509CertChain(List.of(Base64.encode(Certificates.selfSigned(tppKeys, "CN=" + appName).getEncoded())))
                .build();
        ServiceProviderProperty jwksUri = new ServiceProviderProperty();
        jwksUri.setName("jwksURI");
        jwksUri.setValue(JwksServer.start().publish("/" + appName + "/jwks", new JWKSet(key)));
        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setApplicationName("tpp-AT-bank.com_" + appName + "_" + keyType);
        serviceProvider.setSpProperties(new ServiceProviderProperty[]{jwksUri});
        IdentityApplicationManagementServiceStub.APPLICATIONS.put(serviceProvider.getApplicationName(), serviceProvider);
        AuthenticationContext authContext = new AuthenticationContext();
        authContext.setSubscriber("tpp@bank.com");
        authContext.setApplicationName(appName);
        authContext.setKeyType(keyType);
        return authContext;
    }

    /**
     * A detached signature over the unencoded payload (b64 false), with the UK critical claims.
     */
    private static String sign(KeyPair keys, String kid, long iat) throws Exception {
        JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.PS256).keyID(kid)
                .criticalParams(Set.of(IAT, ISS, TAN)).customParam("b64", false).customParam(IAT, iat)
                .customParam(ISS, "org1/ss2").customParam(TAN, "openbanking.org.uk").build();
        Base64URL signature = new RSASSASigner(keys.getPrivate())
                .sign(header, (header.toBase64URL() + "." + PAYLOAD).getBytes(StandardCharsets.UTF_8));
        return header.toBase64URL() + ".." + signature;
    }

    private static Gateway.Response call(Object handler, AuthenticationContext authContext, String path,
                                         String jws) throws Exception {
        Gateway.Request request = new Gateway.Request("POST", path).body("application/json", PAYLOAD);
        if (jws != null) {
            request.header("x-jws-signature", jws);
        }
        MessageContext messageContext = host.gateway().messageContext(request);
        APISecurityUtils.setAuthenticationContext(messageContext, authContext);
        return host.gateway().run(handler, messageContext, true);
    }

    /**
     * The endpoint answers the request, then the handler's response flow runs on the answer.
     */
    private static Gateway.Response respond(Object handler, Gateway.Response request, String body) throws Exception {
        host.gateway().respond(request.messageContext, 201, Map.of("Content-Type", "application/json"), body);
        return host.gateway().run(handler, request.messageContext, false);
    }

    private static JWSObject verifiedResponseSignature(String detached, String body, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("repository/conf/finance/server-keystore.p12")) {
            keyStore.load(in, "observer".toCharArray());
        }
        String[] parts = detached.split("\\.");
        JWSObject jws = JWSObject.parse(parts[0] + "." + Base64URL.encode(body) + "." + parts[2]);
        assertTrue(jws.verify(new RSASSAVerifier((RSAPublicKey) keyStore.getCertificate(alias).getPublicKey(),
                jws.getHeader().getCriticalParams())));
        return jws;
    }

    @Test
    void signedRequestPassesAndResponseIsSignedWithServerKey() throws Exception {
        UKJwsSignatureHandler handler = new UKJwsSignatureHandler();
        Gateway.Response passed = call(handler, application("PRODUCTION", "kid-1"), PAYMENTS,
                sign(tppKeys, "kid-1", Instant.now().getEpochSecond()));
        assertTrue(passed.proceeded);
        assertEquals(0, passed.status);

        String body = "{\"Data\":{\"DomesticPaymentId\":\"p-1\"}}";
        Gateway.Response response = respond(handler, passed, body);
        assertTrue(response.proceeded);
        JWSObject jws = verifiedResponseSignature(response.headers.get("x-jws-signature"), body, "primary-signing");
        assertEquals("0015800001HQQrZAAX", jws.getHeader().getCustomParam(ISS));
        assertEquals("openbanking.org.uk", jws.getHeader().getCustomParam(TAN));
    }

    @Test
    void multikeyHandlerSignsWithTheKeyOfTheRequestsEnvironment() throws Exception {
        UKMultikeyJwsSignatureHandler handler = new UKMultikeyJwsSignatureHandler();
        Gateway.Response passed = call(handler, application("SANDBOX", "kid-2"), PAYMENTS,
                sign(tppKeys, "kid-2", Instant.now().getEpochSecond()));
        assertTrue(passed.proceeded);

        String body = "{\"Data\":{}}";
        JWSObject jws = verifiedResponseSignature(respond(handler, passed, body).headers.get("x-jws-signature"),
                body, "sandbox-signing");
        assertEquals("sandbox-signing-kid", jws.getHeader().getKeyID());
    }

    @Test
    void refusedRequestsGetTheUkErrorBody() throws Exception {
        UKJwsSignatureHandler handler = new UKJwsSignatureHandler();
        AuthenticationContext authContext = application("PRODUCTION", "kid-3");
        long now = Instant.now().getEpochSecond();

        Gateway.Response badSignature = call(handler, authContext, PAYMENTS, sign(rsaKeys(), "kid-3", now));
        assertFalse(badSignature.proceeded);
        assertEquals(403, badSignature.status);
        assertEquals("UK.OBIE.Signature.Invalid", firstError(badSignature).getString("ErrorCode"));

        Gateway.Response wrongKid = call(handler, authContext, PAYMENTS, sign(tppKeys, "kid-unknown", now));
        assertEquals(400, wrongKid.status);
        assertEquals("kid does not resolve to a valid certificate", firstError(wrongKid).getString("Message"));

        Gateway.Response futureIat = call(handler, authContext, PAYMENTS, sign(tppKeys, "kid-3", now + 3600));
        assertEquals(400, futureIat.status);
        assertEquals("iat claim validation failed", firstError(futureIat).getString("Message"));

        Gateway.Response missing = call(handler, authContext, PAYMENTS, null);
        assertEquals(400, missing.status);
        assertEquals("UK.OBIE.Signature.Missing", firstError(missing).getString("ErrorCode"));

        // An API whose signature is not mandated passes without one.
        assertTrue(call(handler, authContext, "/open-banking/v3.1/aisp/accounts", null).proceeded);
    }

    private static JSONObject firstError(Gateway.Response response) {
        return new JSONObject(response.body).getJSONArray("Errors").getJSONObject(0);
    }
}
