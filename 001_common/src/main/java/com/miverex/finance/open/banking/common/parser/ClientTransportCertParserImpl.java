/*
 * Turns a client transport certificate header value into a certificate. The value is
 * percent-decoded if it contains '%', the PEM armour lines and all whitespace are removed, and
 * what remains is decoded as base64 DER.
 */
package com.miverex.finance.open.banking.common.parser;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Default client transport certificate parser: the header holds the certificate as PEM (URL-encoded
 * or not) or as bare base64 DER.
 */
public class ClientTransportCertParserImpl implements ClientTransportCertParser {

    @Override
    public X509Certificate parse(String clientTransportCert) throws OpenBankingException {
        // A value is URL-decoded only when it contains '%', so a plain PEM keeps any '+'
        // characters that URLDecoder would turn into spaces.
        String pem = clientTransportCert.contains("%") ?
                URLDecoder.decode(clientTransportCert, StandardCharsets.UTF_8) : clientTransportCert;
        String base64 = pem.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
        try {
            return X509Certificate.getInstance(Base64.getDecoder().decode(base64));
        } catch (CertificateException | IllegalArgumentException e) {
            throw new OpenBankingException("Invalid client transport certificate", e);
        }
    }
}
