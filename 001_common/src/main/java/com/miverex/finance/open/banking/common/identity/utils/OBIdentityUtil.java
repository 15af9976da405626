package com.miverex.finance.open.banking.common.identity.utils;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.wso2.carbon.apimgt.gateway.handlers.security.AuthenticationContext;

/**
 * Identity utilities: application names and certificates.
 */
public class OBIdentityUtil {

    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";

    private OBIdentityUtil() {
    }

    /**
     * Builds the key manager's service provider name of the application that called the API:
     * subscriber (with '@' as "-AT-"), application name and key type, joined by '_'.
     *
     * @param authContext authentication context of the API call
     * @return the service provider name, empty when the context lacks a part
     */
    public static Optional<String> buildApplicationNameFromAuthContext(AuthenticationContext authContext) {

        if (authContext == null || StringUtils.isEmpty(authContext.getSubscriber())
                || StringUtils.isEmpty(authContext.getApplicationName())
                || StringUtils.isEmpty(authContext.getKeyType())) {
            return Optional.empty();
        }
        return Optional.of(authContext.getSubscriber().replace("@", "-AT-") + "_"
                + authContext.getApplicationName() + "_" + authContext.getKeyType());
    }

    /**
     * Parses a certificate stored as base64 DER, with or without PEM armour.
     *
     * @param content certificate content
     * @return the certificate
     * @throws CertificateException when the content holds no certificate
     */
    public static X509Certificate parseCertificate(String content) throws CertificateException {

        if (StringUtils.isBlank(content)) {
            throw new CertificateException("No certificate content");
        }
        String base64 = content.replace(BEGIN_CERT, "").replace(END_CERT, "").replaceAll("\\s", "");
        byte[] der;
        try {
            der = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new CertificateException("Certificate content is not base64", e);
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Parses a certificate sent in a request header, as PEM or base64 DER, URL-encoded or not.
     *
     * @param headerValue header value
     * @return the certificate
     * @throws CertificateException when the header holds no certificate
     */
    public static X509Certificate parseCertificateFromHeader(String headerValue) throws CertificateException {

        String value = headerValue != null && headerValue.contains("%")
                ? URLDecoder.decode(headerValue, StandardCharsets.UTF_8) : headerValue;
        return parseCertificate(value);
    }

    /**
     * Strips the user store domain ("DOMAIN/") and the tenant domain ("@tenant") from a user name.
     *
     * @param userName user name
     * @return the bare user name
     */
    public static String removeUserStoreDomainAndTenantDomain(String userName) {

        String name = userName.substring(userName.indexOf('/') + 1);
        return name.contains("@") ? name.substring(0, name.lastIndexOf('@')) : name;
    }
}
