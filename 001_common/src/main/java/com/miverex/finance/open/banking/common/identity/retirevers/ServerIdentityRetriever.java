package com.miverex.finance.open.banking.common.identity.retirevers;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.identity.IdentityConstants;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the identity artifacts of this server: its signing keys from the server keystore named
 * in open-banking.xml (OBIdentityRetriever.Server.KeyStore).
 */
public class ServerIdentityRetriever {

    private static final Log log = LogFactory.getLog(ServerIdentityRetriever.class);
    private static final String KEYSTORE_LOCATION = "OBIdentityRetriever.Server.KeyStore.Location";
    private static final String KEYSTORE_PASSWORD = "OBIdentityRetriever.Server.KeyStore.Password";

    private ServerIdentityRetriever() {
    }

    /**
     * Returns the primary (production) key of the given certificate type.
     *
     * @param certificateType type of the certificate
     * @return the private key, empty when the keystore holds no matching key
     * @throws OpenBankingIdentityException when the keystore cannot be read
     */
    public static Optional<Key> getPrimaryCertificate(IdentityConstants.CertificateType certificateType)
            throws OpenBankingIdentityException {

        return getPrimaryCertificate(certificateType, IdentityConstants.EnviromentType.PRODUCTION);
    }

    /**
     * Returns the primary key of the given certificate type for the environment. The alias is the
     * first keystore alias that contains the configured alias search keyword.
     *
     * @param certificateType type of the certificate
     * @param environmentType production or sandbox
     * @return the private key, empty when the keystore holds no matching key
     * @throws OpenBankingIdentityException when the keystore cannot be read
     */
    public static Optional<Key> getPrimaryCertificate(IdentityConstants.CertificateType certificateType,
                                                      IdentityConstants.EnviromentType environmentType)
            throws OpenBankingIdentityException {

        if (certificateType != IdentityConstants.CertificateType.SIGNING) {
            // Only signing keys are configured for the server.
            return Optional.empty();
        }
        CommonConfigParser parser = CommonConfigParser.getInstance();
        String aliasKeyword = environmentType == IdentityConstants.EnviromentType.SANDBOX
                ? parser.getOBIdnRetrieverSandboxSigningCertificateAlias()
                : parser.getOBIdnRetrieverSigningCertificateAlias();
        String location = (String) parser.getConfiguration().get(KEYSTORE_LOCATION);
        String password = (String) parser.getConfiguration().get(KEYSTORE_PASSWORD);
        if (StringUtils.isEmpty(aliasKeyword) || StringUtils.isEmpty(location) || password == null) {
            throw new OpenBankingIdentityException("Server keystore or signing certificate alias is not configured");
        }

        try (InputStream inputStream = new FileInputStream(location.trim())) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(inputStream, password.toCharArray());
            for (String alias : Collections.list(keyStore.aliases())) {
                if (alias.contains(aliasKeyword.trim()) && keyStore.isKeyEntry(alias)) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Using key %s of the server keystore", alias));
                    }
                    return Optional.ofNullable(keyStore.getKey(alias, password.toCharArray()));
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new OpenBankingIdentityException("Unable to read the server keystore", e);
        }
        return Optional.empty();
    }
}
