package com.miverex.finance.open.banking.common.identity;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.miverex.finance.open.banking.common.identity.cache.JWKSetCache;
import com.miverex.finance.open.banking.common.identity.cache.JWKSetCacheKey;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.identity.models.ApplicationCertificates;
import com.miverex.finance.open.banking.common.identity.models.ServiceProviderDetails;
import com.miverex.finance.open.banking.common.identity.retirevers.JWKRetriever;
import com.miverex.finance.open.banking.common.identity.retirevers.sp.ServiceProviderRetrieverFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Identity service capable of handling application identity artifacts.
 */
public class ApplicationIdentityService {

    private static ApplicationIdentityService instance = null;
    private static final Log log = LogFactory.getLog(ApplicationIdentityService.class);

    /**
     * Returns singleton instance of the Application Identity Service.
     *
     * @return Application Identity Service instance.
     */
    public static synchronized ApplicationIdentityService getInstance() {
        if (instance == null) {
            instance = new ApplicationIdentityService();
        }
        return instance;
    }

    /**
     * Retrieves application public certificates.
     *
     * @param applicationName Application name for look up.
     * @return Application public certificates.
     */
    public ApplicationCertificates getPublicCertificatesFromJWKS(String applicationName,
                                                                 String jwksURL,
                                                                 IdentityConstants.CertificateType certificateType,
                                                                 String keyId, boolean useJwksCache)
            throws OpenBankingIdentityException {
        // Returns null when no JWK set is obtained, and an empty list when no key has the given
        // key id. It throws when the key's use is not allowed for the certificate type.
        List<X509Certificate> certificateList = new ArrayList<>();
        if (StringUtils.isEmpty(applicationName)) {
            throw new OpenBankingIdentityException("Application Name is required");
        }
        if (StringUtils.isEmpty(keyId)) {
            throw new OpenBankingIdentityException("Key ID is required");
        }
        JWKSet publicKeys = getPublicJWKSet(applicationName, jwksURL, useJwksCache);
        if (publicKeys == null) {
            return null;
        }
        // Every certificate type must have an entry in USE_TYPE_VALUE_MAP. A missing entry is
        // reported as a configuration error, not treated as no match.
        if (!IdentityConstants.USE_TYPE_VALUE_MAP.containsKey(certificateType)) {
            String errorMsg = String.format("%s registered as certificate type but doesn't have a value " +
                    "mapping", certificateType.name());
            throw new OpenBankingIdentityException(errorMsg);
        }
        String[] allowedUseTypes = IdentityConstants.USE_TYPE_VALUE_MAP.get(certificateType);
        JWK key = publicKeys.getKeyByKeyId(keyId);
        if (key != null) {
            // The key's use value must equal one of the allowed values exactly, including case.
            if (key.getKeyUse() == null
                    || !Arrays.stream(allowedUseTypes).anyMatch(key.getKeyUse().getValue()::equals)) {
                String errorMsg = String.format("%s registered as certificate type but the provided key has a " +
                                "different key usage", certificateType.name());
                throw new OpenBankingIdentityException(errorMsg);
            }
            if (key.getParsedX509CertChain() != null) {
                certificateList.addAll(key.getParsedX509CertChain());
            }
        }

        return new ApplicationCertificates(certificateList);
    }

    /**
     * Retrieves every public certificate of the application whose key use fits the certificate
     * type, from the JWKS of the application's service provider.
     *
     * @param applicationName Application name for look up.
     * @param certificateType Certificate type.
     * @param useJwksCache    Whether the JWK set may come from the cache.
     * @return Application public certificates.
     */
    public ApplicationCertificates getPublicCertificates(String applicationName,
                                                        IdentityConstants.CertificateType certificateType,
                                                        boolean useJwksCache)
            throws OpenBankingIdentityException {

        List<String> allowedUseTypes = Arrays.asList(IdentityConstants.USE_TYPE_VALUE_MAP.get(certificateType));
        List<X509Certificate> certificateList = new ArrayList<>();
        for (JWK key : getPublicJWKSet(applicationName, useJwksCache).getKeys()) {
            if (key.getKeyUse() != null && allowedUseTypes.contains(key.getKeyUse().getValue())
                    && key.getParsedX509CertChain() != null) {
                certificateList.addAll(key.getParsedX509CertChain());
            }
        }
        return new ApplicationCertificates(certificateList);
    }

    /**
     * Retrieves the public JWK set of the application from the JWKS URL of its service provider.
     *
     * @param applicationName Application name for look up.
     * @param useCache        Whether the JWK set may come from the cache.
     * @return JWK set of the application.
     */
    public JWKSet getPublicJWKSet(String applicationName, boolean useCache) throws OpenBankingIdentityException {

        if (StringUtils.isEmpty(applicationName)) {
            throw new OpenBankingIdentityException("Application Name is required");
        }
        if (useCache) {
            // The service provider is looked up only when the cache has no set for the application.
            return new JWKSetCache().getFromCacheOrRetrieve(JWKSetCacheKey.of(applicationName),
                    () -> getPublicJWKSet(applicationName, false));
        }
        return getCertificateFromJwksUrl(getApplicationServiceProvider(applicationName).getJwksUrl());
    }

    public JWKSet getPublicJWKSet(String applicationName, String jwksUrl, boolean useCache)
            throws OpenBankingIdentityException {

        if (StringUtils.isEmpty(applicationName)) {
            throw new OpenBankingIdentityException("Application Name is required");
        }

        // Cache entries are keyed only by application name. A later call for the same application
        // with a different jwksUrl can get the cached set.
        if (useCache) {
            JWKSetCache jwkSetCache = new JWKSetCache();

            try {
                return jwkSetCache.getFromCacheOrRetrieve(JWKSetCacheKey.of(applicationName),
                    () -> getCertificateFromJwksUrl(jwksUrl));
            } catch (OpenBankingIdentityException e) {
                // Rewraps the error so the message names the application whose set failed to load.
                throw new OpenBankingIdentityException(String.format("Unable to retrieve JWKSet for %s",
                        applicationName), e);
            }
        }

        // Without the cache, every call fetches the JWKS endpoint again.
        return getCertificateFromJwksUrl(jwksUrl);
    }

    private JWKSet getCertificateFromJwksUrl(String jwksUri) throws OpenBankingIdentityException {

        URL jwksURL;
        try {
            // A malformed URL is turned into an OpenBankingIdentityException before any network
            // call.
            jwksURL = new URL(jwksUri);
        } catch (MalformedURLException e) {
            throw new OpenBankingIdentityException("Malformed JWKS URL", e);
        }

        try {
            JWKSet publicKeys = new JWKRetriever().getJWKSetFromEndpoint(jwksURL);
            return publicKeys;
        } catch (OpenBankingIdentityException e) {
            throw new OpenBankingIdentityException("Unable to retrieve JWK set from url", e);
        }
    }

    /**
     * Retrieves an application's service provider artifacts.
     *
     * @param applicationName Application name for look up.
     * @return Application service provider artifacts.
     */
    public ServiceProviderDetails getApplicationServiceProvider(String applicationName)
            throws OpenBankingIdentityException {

        // Builds a new factory on each call; the retriever it returns decides where the details
        // come from.
        return new ServiceProviderRetrieverFactory().getServiceProviderRetriever().getServiceProviderDetails(
                applicationName);
    }
}
