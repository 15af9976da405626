package standin.host;

import com.miverex.finance.open.banking.gateway.uk.AuthFailureResponseCreationMediator;
import com.miverex.finance.open.banking.gateway.uk.CertificateStorageMediator;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;

import org.apache.synapse.MessageContext;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wso2.carbon.apimgt.gateway.handlers.security.APISecurityException;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProvider;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceStub;
import standin.host.servers.JwksServer;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The auth-failure body mediator and the certificate storage mediator.
 */
class GatewayMediatorsTest {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    private static Gateway.Response authFailure(int errorCode) throws Exception {
        return host.gateway().run(new AuthFailureResponseCreationMediator(),
                new Gateway.Request("GET", "/open-banking/v3.1/aisp/accounts").property("ERROR_CODE", errorCode)
                        .property("ERROR_MESSAGE", "Invalid Credentials")
                        .property("ERROR_EXCEPTION", new APISecurityException("Access failure")));
    }

    @Test
    void authFailureBodyFollowsTheErrorCodeGroup() throws Exception {
        Gateway.Response general = authFailure(900900);
        assertEquals(500, general.status);
        JSONObject body = new JSONObject(general.body);
        assertEquals("500 Internal Server Error", body.getString("Code"));
        assertEquals("Invalid Credentials", body.getString("Message"));
        assertEquals("UK.OBIE.UnexpectedError", body.getJSONArray("Errors").getJSONObject(0).getString("ErrorCode"));
        assertEquals("Header.AccessToken", body.getJSONArray("Errors").getJSONObject(0).getString("Path"));

        Gateway.Response forbidden = authFailure(900906);
        assertEquals(403, forbidden.status);
        assertNull(forbidden.body);

        assertEquals("UK.OBIE.Header.Missing", new JSONObject(authFailure(900902).body).getJSONArray("Errors")
                .getJSONObject(0).getString("ErrorCode"));
        Gateway.Response invalid = authFailure(900901);
        assertEquals(401, invalid.status);
        assertEquals("UK.OBIE.Header.Invalid", new JSONObject(invalid.body).getJSONArray("Errors")
                .getJSONObject(0).getString("ErrorCode"));
    }

    @Test
    void transportCertificateFromTheJwksIsStoredAndAuthenticatesTheTpp() throws Exception {
        KeyPair keys = JwsSignatureHandlerTest.rsaKeys();
        X509Certificate signing = Certificates.selfSigned(keys, "CN=tpp signing");
        X509Certificate transport = Certificates.selfSigned(keys, "CN=tpp transport");
        String jwks = JwksServer.start().publish("/mediator" + UUID.randomUUID() + "/jwks", new JWKSet(List.of(
                new RSAKey.Builder((RSAPublicKey) keys.getPublic()).keyID("sig-1").keyUse(KeyUse.SIGNATURE)
                        .x509CertChain(List.of(Base64.encode(signing.getEncoded()))).build(),
                new RSAKey.Builder((RSAPublicKey) keys.getPublic()).keyID("tls-1").keyUse(new KeyUse("tls"))
                        .x509CertChain(List.of(Base64.encode(transport.getEncoded()))).build())));
        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setApplicationName("admin_App" + UUID.randomUUID() + "_PRODUCTION");
        IdentityApplicationManagementServiceStub.APPLICATIONS.put(serviceProvider.getApplicationName(), serviceProvider);

        MessageContext messageContext = host.gateway().messageContext(new Gateway.Request("POST", "/register")
                .property("applicationName", serviceProvider.getApplicationName()).property("jwksEndpoint", jwks));
        host.gateway().respond(messageContext, 200, Map.of("Content-Type", "application/json"), "{}");
        assertTrue(host.gateway().run(new CertificateStorageMediator(), messageContext, false).proceeded);
        String stored = IdentityApplicationManagementServiceStub.APPLICATIONS
                .get(serviceProvider.getApplicationName()).getCertificateContent();
        assertEquals(java.util.Base64.getEncoder().encodeToString(transport.getEncoded()), stored);

        // The application's token requests are then authenticated by the transport certificate alone.
        MutualTlsClientAuthenticatorTest.start();
        String clientId = MutualTlsClientAuthenticatorTest.application(stored);
        assertTrue(MutualTlsClientAuthenticatorTest.authenticate(clientId, transport));
        assertFalse(MutualTlsClientAuthenticatorTest.authenticate(clientId, signing));
    }
}
