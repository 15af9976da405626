package standin.host;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Test certificates.
 */
public final class Certificates {

    private Certificates() {
    }

    /**
     * @param keyPair the subject's keys, which also sign
     * @param dn subject and issuer DN
     * @return a self-signed certificate valid for a day
     * @throws Exception when it can't be made
     */
    public static X509Certificate selfSigned(KeyPair keyPair, String dn) throws Exception {
        return selfSigned(keyPair, dn, null, null);
    }

    /**
     * @param keyPair the subject's keys, which also sign
     * @param dn subject and issuer DN
     * @param extension an extension to add, or null
     * @param value its DER-encodable value
     * @return a self-signed certificate valid for a day
     * @throws Exception when it can't be made
     */
    public static X509Certificate selfSigned(KeyPair keyPair, String dn,
                                             org.bouncycastle.asn1.ASN1ObjectIdentifier extension,
                                             org.bouncycastle.asn1.ASN1Encodable value) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(dn),
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000), new X500Name(dn),
                keyPair.getPublic());
        if (extension != null) {
            builder.addExtension(extension, false, value);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }
}
