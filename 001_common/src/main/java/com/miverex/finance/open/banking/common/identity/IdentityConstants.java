package com.miverex.finance.open.banking.common.identity;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * Constants of the identity services: certificate types, environments, the JWK use values allowed
 * for each certificate type and the server's signing key ids.
 */
public class IdentityConstants {

    /**
     * Certificate types of an application or of the server.
     */
    public enum CertificateType {
        SIGNING, TRANSPORT
    }

    /**
     * Environments a certificate belongs to.
     */
    public enum EnviromentType {
        PRODUCTION, SANDBOX
    }

    /**
     * JWK "use" values allowed for each certificate type.
     */
    public static final Map<CertificateType, String[]> USE_TYPE_VALUE_MAP = new EnumMap<>(CertificateType.class);

    static {
        USE_TYPE_VALUE_MAP.put(CertificateType.SIGNING, new String[]{"sig"});
        USE_TYPE_VALUE_MAP.put(CertificateType.TRANSPORT, new String[]{"tls"});
    }

    /**
     * Key id of the server's production signing certificate, from OBIdentityRetriever settings.
     */
    public static final Optional<Object> PRIMARY_SIGNING_CERT_KID = Optional.ofNullable(
            CommonConfigParser.getInstance().getOBIdnRetrieverSigningCertificateKid());

    /**
     * Key id of the server's sandbox signing certificate, from OBIdentityRetriever settings.
     */
    public static final Optional<Object> SANDBOX_SIGNING_CERT_KID = Optional.ofNullable(
            CommonConfigParser.getInstance().getOBIdnRetrieverSandboxCertificateKid());
}
