package standin.host;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.X509CertUtils;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.ServiceProviderProperty;
import org.wso2.carbon.identity.oauth2.bean.OAuthClientAuthnContext;
import org.wso2.carbon.identity.oauth2.client.authentication.OAuthClientAuthenticator;
import org.wso2.carbon.identity.oauth2.util.OAuth2Util;
import standin.host.servers.JwksServer;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mutual-TLS client authentication of token requests by the authenticator the start registers.
 */
class MutualTlsClientAuthenticatorTest {

    private static final String CERT_HEADER = "x-wso2-mutual-auth-cert";

    private static OAuthClientAuthenticator authenticator;
    private static KeyPair keys;
    private static X509Certificate transportCertificate;

    @BeforeAll
    static void start() throws Exception {
        authenticator = Host.start().service(OAuthClientAuthenticator.class);
        keys = JwsSignatureHandlerTest.rsaKeys();
        transportCertificate = Certificates.selfSigned(keys, "CN=tpp transport");
    }

    private static HttpServletRequest request(X509Certificate certificate, String... otherHeaders) throws Exception {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put(CERT_HEADER, Base64.getEncoder().encodeToString(certificate.getEncoded()));
        for (int i = 0; i < otherHeaders.length; i += 2) {
            headers.put(otherHeaders[i], otherHeaders[i + 1]);
        }
        // Every method other than getHeader returns an enumeration of the header names, unlike a
        // servlet container's HttpServletRequest, where only getHeaderNames does that and
        // getHeaders returns the values of one named header. A call to a method with another
        // return type, such as getMethod or getParameter, fails with a ClassCastException.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> "getHeader".equals(method.getName())
                        ? headers.get(args[0]) : Collections.enumeration(headers.keySet()));
    }

    private static Map<String, List> body(String clientId) {
        return Map.<String, List>of("client_id", List.of(clientId), "grant_type", List.of("client_credentials"));
    }

    /**
     * Registers an OAuth application with the given service provider properties and certificate.
     */
    static String application(String certificateContent, ServiceProviderProperty... properties) {
        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setCertificateContent(certificateContent);
        serviceProvider.setSpProperties(properties);
        String clientId = UUID.randomUUID().toString();
        OAuth2Util.OAUTH_APPLICATIONS.put(clientId, serviceProvider);
        return clientId;
    }

    static boolean authenticate(String clientId, X509Certificate certificate) throws Exception {
        return authenticator.authenticateClient(request(certificate), body(clientId), new OAuthClientAuthnContext());
    }

    @Test
    void appliesToRequestsWithClientIdAndCertificateOnly() throws Exception {
        OAuthClientAuthnContext context = new OAuthClientAuthnContext();
        assertTrue(authenticator.canAuthenticate(request(transportCertificate), body("client-1"), context));
        assertEquals("client-1", authenticator.getClientId(request(transportCertificate), body("client-1"), context));
        assertEquals("client-1", context.getClientId());
        assertFalse(authenticator.canAuthenticate(request(transportCertificate, "Authorization", "Basic eDp5"),
                body("client-1"), context));
        assertFalse(authenticator.canAuthenticate(request(transportCertificate),
                Map.<String, List>of("client_id", List.of("client-1"), "client_secret", List.of("s")), context));
    }

    @Test
    void certificateMatchingTheApplicationsJwksOrStoredCertificateAuthenticates() throws Exception {
        String jwks = JwksServer.start().publish("/mtls" + UUID.randomUUID() + "/jwks", new JWKSet(
                new RSAKey.Builder((RSAPublicKey) keys.getPublic()).keyID("tls-1").keyUse(new KeyUse("tls"))
                        .x509CertSHA256Thumbprint(X509CertUtils.computeSHA256Thumbprint(transportCertificate))
                        .build()));
        String byJwks = application(null, new ServiceProviderProperty("jwksURI", jwks));
        assertTrue(authenticate(byJwks, transportCertificate));

        String byCertificate = application(Base64.getEncoder().encodeToString(transportCertificate.getEncoded()));
        assertTrue(authenticate(byCertificate, transportCertificate));

        X509Certificate other = Certificates.selfSigned(JwsSignatureHandlerTest.rsaKeys(), "CN=other");
        assertFalse(authenticate(byJwks, other));
        assertFalse(authenticate(byCertificate, other));
    }

    @Test
    void eidasCertificateIsMatchedByTheApplicationsOrganisation() throws Exception {
        X509Certificate qwac = Certificates.selfSigned(keys, "CN=tpp, 2.5.4.97=PSDGB-FCA-123456",
                Extension.qCStatements, new DERSequence(new QCStatement(new ASN1ObjectIdentifier("0.4.0.19495.2"))));
        assertTrue(authenticate(application(null, new ServiceProviderProperty("organization_id",
                "PSDGB-FCA-123456")), qwac));
        assertFalse(authenticate(application(null, new ServiceProviderProperty("organization_id",
                "PSDGB-FCA-654321")), qwac));
    }
}
