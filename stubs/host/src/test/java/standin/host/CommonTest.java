package standin.host;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.berlin.BerlinSpecConfigParser;
import com.miverex.finance.open.banking.common.config.stet.STETSpecConfigParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.function.GetStatusFunction;
import com.miverex.finance.open.banking.common.identity.ApplicationIdentityService;
import com.miverex.finance.open.banking.common.identity.IdentityConstants;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.identity.models.ApplicationCertificates;
import com.miverex.finance.open.banking.common.identity.validation.SignatureAlgorithmValidatorHandler;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProviderProperty;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceStub;
import standin.host.servers.JwksServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.util.Collections;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 001_common, run from the start.
 */
class CommonTest {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    @Test
    void startActivatesTheCommonComponentAndCreatesTheTables() throws Exception {
        assertTrue(host.activatedComponents().contains(
                "com.miverex.finance.open.banking.common.internal.OpenbankingCommonServiceComponent"));
        assertNotNull(host.service(ApplicationIdentityService.class));
        for (String name : new String[]{"isTRAEnabled", "isMIEnabled", "isACREnabled"}) {
            assertNotNull(host.jsFunction(name), name);
        }
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            connection.createStatement().executeQuery("SELECT * FROM UK_ACCOUNT_INITIATION").close();
        }
    }

    @Test
    void parsersReadTheSettings() {
        // A ${sysprop} placeholder, set by the start.
        assertEquals("UK", CommonConfigParser.getInstance().getDeployedSpecification());
        // A repeated element becomes a list.
        assertEquals(java.util.Arrays.asList("PS256", "ES256"),
                UKSpecConfigParser.getInstance().getAllowedInboundSignatureAlgorithms());
        assertEquals("0015800001HQQrZAAX", UKSpecConfigParser.getInstance().getXFapiFinancialId());
        assertEquals("REDIRECT", BerlinSpecConfigParser.getInstance().getSelectedSCAApproach());
        assertEquals("iban", STETSpecConfigParser.getInstance().getAccountReferenceType());
    }

    @Test
    void statusFunctionsReturnTheConfiguredValues() {
        assertFalse(((GetStatusFunction) host.jsFunction("isTRAEnabled")).getStatus());
        assertTrue(((GetStatusFunction) host.jsFunction("isMIEnabled")).getStatus());
        assertTrue(((GetStatusFunction) host.jsFunction("isACREnabled")).getStatus());
    }

    @Test
    void identityServiceReadsApplicationKeysFromJwksAndCachesThem() throws Exception {
        String app = "app-" + UUID.randomUUID();
        RSAKey signing = rsaKey("sig-" + app, KeyUse.SIGNATURE);
        RSAKey transport = rsaKey("tls-" + app, KeyUse.parse("tls"));
        JwksServer server = JwksServer.start();
        String path = "/" + app + "/jwks";
        String url = server.publish(path, new JWKSet(java.util.Arrays.asList(signing, transport)));
        ApplicationIdentityService service = host.service(ApplicationIdentityService.class);

        ApplicationCertificates certificates = service.getPublicCertificatesFromJWKS(app, url,
                IdentityConstants.CertificateType.SIGNING, signing.getKeyID(), true);
        assertEquals(1, certificates.getCertificateList().size());
        // A key whose use doesn't fit the certificate type is refused.
        assertThrows(OpenBankingIdentityException.class, () -> service.getPublicCertificatesFromJWKS(app, url,
                IdentityConstants.CertificateType.SIGNING, transport.getKeyID(), true));
        assertEquals(1, server.requests(path));
        // Served from the cache while the endpoint is gone.
        server.remove(path);
        assertEquals(2, service.getPublicJWKSet(app, url, true).getKeys().size());
        assertEquals(1, server.requests(path));
        assertThrows(OpenBankingIdentityException.class, () -> service.getPublicJWKSet(app, url, false));

        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setApplicationName(app);
        serviceProvider.setCertificateContent("certificate");
        ServiceProviderProperty jwksUri = new ServiceProviderProperty();
        jwksUri.setName("jwksURI");
        jwksUri.setValue(url);
        serviceProvider.setSpProperties(new ServiceProviderProperty[]{jwksUri});
        // In WSO2 Identity Server, IdentityApplicationManagementServiceStub is an Axis2 client for
        // the remote application management service and has no public static map of applications.
        // Here the test registers the service provider directly in a static map of this stub,
        // keyed by application name, instead.
        IdentityApplicationManagementServiceStub.APPLICATIONS.put(app, serviceProvider);
        assertEquals(url, service.getApplicationServiceProvider(app).getJwksUrl());
        assertEquals("certificate", service.getApplicationServiceProvider(app).getCertificateContent());
        assertThrows(OpenBankingIdentityException.class, () -> service.getApplicationServiceProvider("unknown"));
    }

    @Test
    void signatureAlgorithmValidatorChecksTheSignedObjectOfEachPath() throws Exception {
        SignatureAlgorithmValidatorHandler handler = new SignatureAlgorithmValidatorHandler();
        String allowed = jwt(JWSAlgorithm.PS256);
        String refused = jwt(JWSAlgorithm.RS256);

        assertTrue(host.gateway().run(handler, new Gateway.Request("GET", "/authorize?request=" + allowed
                + "&state=1")).proceeded);
        assertRefused(host.gateway().run(handler, new Gateway.Request("GET", "/authorize?request=" + refused)));
        // A repeated parameter is refused.
        assertRefused(host.gateway().run(handler, new Gateway.Request("GET", "/authorize?request=" + allowed
                + "&state=1&state=2")));

        assertTrue(host.gateway().run(handler, new Gateway.Request("POST", "/token")
                .body("application/x-www-form-urlencoded", "grant_type=client_credentials&client_assertion="
                        + allowed)).proceeded);
        assertRefused(host.gateway().run(handler, new Gateway.Request("POST", "/token")
                .body("application/x-www-form-urlencoded", "client_assertion=" + refused)));

        assertTrue(host.gateway().run(handler, new Gateway.Request("POST", "/register")
                .body("application/jwt", allowed)).proceeded);
        assertRefused(host.gateway().run(handler, new Gateway.Request("POST", "/register")
                .body("application/jwt", refused)));

        assertTrue(host.gateway().run(handler, new Gateway.Request("POST", "/payments")
                .header("x-jws-signature", allowed)).proceeded);
        assertRefused(host.gateway().run(handler, new Gateway.Request("POST", "/payments")
                .header("x-jws-signature", refused)));
        // A signed object that can't be parsed is refused too.
        assertRefused(host.gateway().run(handler, new Gateway.Request("POST", "/payments")
                .header("x-jws-signature", "not-a-jwt")));
    }

    private static void assertRefused(Gateway.Response response) {
        assertFalse(response.proceeded);
        assertEquals(401, response.status);
        assertEquals("{\"error\":\"invalid_client\"}", response.body);
    }

    private static String jwt(JWSAlgorithm algorithm) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader(algorithm), new JWTClaimsSet.Builder().issuer("tpp").build());
        jwt.sign(new RSASSASigner(rsaKey("k", KeyUse.SIGNATURE)));
        return jwt.serialize();
    }

    private static RSAKey rsaKey(String kid, KeyUse use) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        java.security.cert.X509Certificate certificate = Certificates.selfSigned(keyPair, "CN=" + kid);
        return new RSAKey.Builder((RSAPublicKey) keyPair.getPublic()).privateKey(keyPair.getPrivate())
                .keyID(kid).keyUse(use)
                .x509CertChain(Collections.singletonList(Base64.encode(certificate.getEncoded()))).build();
    }
}
