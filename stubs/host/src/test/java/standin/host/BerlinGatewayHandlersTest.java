package standin.host;

import com.miverex.finance.open.banking.gateway.berlin.ClientCertValidationHandler;
import com.miverex.finance.open.banking.gateway.berlin.SignatureValidationHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Berlin TPP certificate role check and the HTTP signature (Digest and Signature headers) check.
 */
class BerlinGatewayHandlersTest {

    private static final String PAYMENT_INITIATION = "OID.0.4.0.19495.1.2";
    private static final String ACCOUNT_INFORMATION = "OID.0.4.0.19495.1.3";
    private static final String DATE = "Tue, 07 Jun 2022 20:51:35 GMT";
    private static final String BODY = "{\"instructedAmount\":{\"currency\":\"EUR\",\"amount\":\"123.50\"}}";

    private static Host host;
    private static KeyPair tppKeys;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        tppKeys = JwsSignatureHandlerTest.rsaKeys();
    }

    /**
     * The handler as the payments API's configuration sets it up: the API's role and the role OIDs.
     */
    private static Object roleCheck(String certificateAsHeader) throws Exception {
        return host.gateway().configure(ClientCertValidationHandler.class.getName(), Map.of(
                "psd2Role", "PaymentInitiation", "certificateAsHeader", certificateAsHeader,
                "accountServicing", "OID.0.4.0.19495.1.1", "paymentInitiation", PAYMENT_INITIATION,
                "accountInformation", ACCOUNT_INFORMATION, "cardBasedPaymentInstruments", "OID.0.4.0.19495.1.4"));
    }

    private static Gateway.Request payment(X509Certificate certificate) {
        return new Gateway.Request("POST", "/v1/payments/sepa-credit-transfers").body("application/json", BODY)
                .clientCertificate(certificate);
    }

    @Test
    void certificateWithTheApisRolePasses() throws Exception {
        X509Certificate certificate = Certificates.selfSigned(tppKeys, "CN=tpp, " + PAYMENT_INITIATION.substring(4)
                + "=yes");
        Object handler = roleCheck("true");
        Gateway.Response response = host.gateway().run(handler, payment(certificate));
        assertTrue(response.proceeded);
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()),
                response.headers.get("SSL_CLIENT_CERT"));
        assertTrue(host.gateway().run(handler, response.messageContext, false).proceeded);
        // Without certificateAsHeader the role still passes; the certificate is just not forwarded.
        Gateway.Response notForwarded = host.gateway().run(roleCheck("false"), payment(certificate));
        assertTrue(notForwarded.proceeded);
        assertNull(notForwarded.headers.get("SSL_CLIENT_CERT"));
    }

    @Test
    void certificateWithoutTheApisRoleOrNoCertificateIsRefused() throws Exception {
        for (String subject : new String[] {"CN=tpp, " + ACCOUNT_INFORMATION.substring(4) + "=yes", "CN=tpp", null}) {
            Gateway.Response refused = host.gateway().run(roleCheck("true"),
                    payment(subject == null ? null : Certificates.selfSigned(tppKeys, subject)));
            assertFalse(refused.proceeded);
            assertEquals(401, refused.status);
            assertNotNull(refused.headers.get("WWW-Authenticate"));
        }
    }

    private static Gateway.Request signed(KeyPair signer, String body) throws Exception {
        String digest = "SHA-256=" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(("digest: " + digest + "\ndate: " + DATE).getBytes(StandardCharsets.UTF_8));
        return new Gateway.Request("POST", "/v1/payments/sepa-credit-transfers").body("application/json", BODY)
                .header("Digest", digest).header("Date", DATE)
                .header("Signature", "keyId=\"SN=1234,CA=CN=Test CA\", algorithm=\"rsa-sha256\", "
                        + "headers=\"digest date\", signature=\""
                        + Base64.getEncoder().encodeToString(signature.sign()) + "\"")
                .clientCertificate(Certificates.selfSigned(tppKeys, "CN=tpp"));
    }

    @Test
    void signedRequestPassesAndResponseGoesOn() throws Exception {
        SignatureValidationHandler handler = new SignatureValidationHandler();
        Gateway.Response response = host.gateway().run(handler, signed(tppKeys, BODY));
        assertTrue(response.proceeded);
        assertTrue(host.gateway().run(handler, response.messageContext, false).proceeded);
    }

    @Test
    void wrongDigestOrSignatureIsRefused() throws Exception {
        SignatureValidationHandler handler = new SignatureValidationHandler();
        assertFalse(host.gateway().run(handler, signed(tppKeys, "{\"tampered\":true}")).proceeded);
        assertFalse(host.gateway().run(handler, signed(JwsSignatureHandlerTest.rsaKeys(), BODY)).proceeded);
        Gateway.Response noCertificate = host.gateway().run(handler, signed(tppKeys, BODY).clientCertificate(null));
        assertFalse(noCertificate.proceeded);
        assertEquals(401, noCertificate.status);
    }
}
