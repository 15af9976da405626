package com.miverex.finance.open.banking.mtls.authenticator;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.exception.CertificateValidationException;
import com.miverex.finance.open.banking.common.identity.IdentityConstants;
import com.miverex.finance.open.banking.common.identity.cache.JWKSetCache;
import com.miverex.finance.open.banking.common.identity.cache.JWKSetCacheKey;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.identity.retirevers.JWKRetriever;
import com.miverex.finance.open.banking.common.identity.utils.OBIdentityUtil;
import com.miverex.finance.open.banking.eidas.certificate.extractor.CertificateContentExtractor;
import com.miverex.finance.open.banking.eidas.certificate.extractor.common.model.CertificateContent;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.ServiceProviderProperty;
import org.wso2.carbon.identity.oauth.common.exception.InvalidOAuthClientException;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.bean.OAuthClientAuthnContext;
import org.wso2.carbon.identity.oauth2.client.authentication.AbstractOAuthClientAuthenticator;
import org.wso2.carbon.identity.oauth2.client.authentication.OAuthClientAuthnException;
import org.wso2.carbon.identity.oauth2.util.OAuth2Util;

/**
 * Open Banking client Authenticator.
 */
public class OBMutualTLSClientAuthenticator extends AbstractOAuthClientAuthenticator {

    private static Log log = LogFactory.getLog(OBMutualTLSClientAuthenticator.class);
    private static final String AUTHORIZATION_HEADER = "authorization";

    /**
     * @param httpServletRequest     HTTP request
     * @param contentParam           body parameters
     * @param oAuthClientAuthnContext client authentication context
     * @return boolean true if authenticated else false
     * @throws OAuthClientAuthnException when failed to extract client certificate
     */
    @Override
    public boolean authenticateClient(HttpServletRequest httpServletRequest, Map<String, List> contentParam,
                                      OAuthClientAuthnContext oAuthClientAuthnContext) throws OAuthClientAuthnException {
        String clientId = this.getClientId(httpServletRequest, contentParam, oAuthClientAuthnContext);

        if (StringUtils.isNotEmpty(clientId)) {
            oAuthClientAuthnContext.setClientId(clientId);

            // Checking if the certificate exists in the request header
            Optional<X509Certificate> requestCert = this.getCertificateFromHeader(httpServletRequest);

            if (!requestCert.isPresent()) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not find client certificate in required format for client: " +
                            oAuthClientAuthnContext.getClientId());
                }
                return false;
            }

            Base64URL certThumbprint = X509CertUtils.computeSHA256Thumbprint(requestCert.get());

            ServiceProvider serviceProvider;

            try {
                // Retrieve service provider using the tenant domain of the OAuth app
                String tenantDomain = OAuth2Util.getTenantDomainOfOauthApp(oAuthClientAuthnContext.getClientId());
                serviceProvider = OAuth2Util.getServiceProvider(clientId, tenantDomain);
            } catch (IdentityOAuth2Exception e) {
                throw new OAuthClientAuthnException(
                        "server_error",
                        "Unable to get Service Provider",
                        e
                );
            } catch (InvalidOAuthClientException e) {
                throw new OAuthClientAuthnException(
                        "server_error",
                        "Unable to get Tenant Domain",
                        e
                );
            }

            String orgID = getOrgIDFromSPApp(serviceProvider);

            if (StringUtils.isNotEmpty(orgID)) {
                // If organization ID is available, we will first try to perform the validation of certificate with
                // the organization ID in the certificate and organization ID associated with the application.

                CertificateContent content = null;
                try {
                    content = CertificateContentExtractor.extract(requestCert.get());
                } catch (CertificateValidationException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to extract PSD2 eIDAS information from the certificate. " +
                                "Hence,  cannot continue with the organizational ID validation.", ex);
                    }
                }

                if (content != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Validating the organizational ID of the certificate with the " +
                                "organizational ID associated with the application");
                    }

                    return orgID.equals(content.getPspAuthorisationNumber());
                }
            }

            // Check in JWKS first.
            Optional<String> jwksUri =
                    Arrays.stream(serviceProvider.getSpProperties())
                            .filter(property -> property.getName().equals("jwksURI"))
                            .findFirst()
                            .map(ServiceProviderProperty::getValue);


            List<Base64URL> certificateHashes;

            if (jwksUri.isPresent()) {
                JWKSet jwkSet = null;
                try {
                    jwkSet = getJWKSet(jwksUri.get());
                } catch (MalformedURLException e) {
                    throw new OAuthClientAuthnException(
                            "server_error",
                            "Invalid Service Provider JWKS URL",
                            e
                    );
                } catch (OpenBankingIdentityException e) {
                    throw new OAuthClientAuthnException(
                            "server_error",
                            "Unable to retrieve JWKS",
                            e
                    );
                }

                Set<KeyUse> useTypes =
                        Arrays.asList(IdentityConstants.USE_TYPE_VALUE_MAP.get(IdentityConstants.CertificateType.TRANSPORT))
                                .stream()
                                .map(useName -> new KeyUse(useName))
                                .collect(Collectors.toSet());

                // Retrieve keys with the transport certificate usage types
                List<JWK> matches = new JWKSelector(
                        new JWKMatcher.Builder()
                                .keyUses(useTypes)
                                .build()
                ).select(jwkSet);

                certificateHashes = matches.stream().map(JWK::getX509CertSHA256Thumbprint).collect(Collectors.toList());
            } else {
                try {
                    X509Certificate certificate = OBIdentityUtil.parseCertificate(serviceProvider.getCertificateContent());
                    certificateHashes = Arrays.asList(X509CertUtils.computeSHA256Thumbprint(certificate));
                } catch (CertificateException e) {
                    throw new OAuthClientAuthnException(
                            "server_error",
                            "Unable to parse Certificate",
                            e
                    );
                }
            }

            return authenticateByCertThumbprint(certificateHashes, certThumbprint);
        }
        if (log.isDebugEnabled()) {
            log.debug("MTLS Client Authenticator is unable to handle this request as there is no client id present");
        }
        return false;
    }

    /**
     * @param httpServletRequest     HTTP request
     * @param contentParam           body parameters
     * @param oAuthClientAuthnContext client authentication context
     * @return boolean true if can handle
     */
    @Override
    public boolean canAuthenticate(HttpServletRequest httpServletRequest, Map<String, List> contentParam,
                                   OAuthClientAuthnContext oAuthClientAuthnContext) {

        // The client ID should be in the entity body and the client secret should not be
        // Client secret should not be in the Authorization header and an X509 certificate should be present
        // in the request header
        if (clientIdExistsAsParam(contentParam) && !clientSecretExistsAsParam(contentParam) &&
                !basicAuthorizationExistsAsHeader(httpServletRequest) &&
                this.getCertificateFromHeader(httpServletRequest).isPresent()) {
            if (log.isDebugEnabled()) {
                log.debug("Client ID and Valid Certificate found in request, " +
                        "applicable for MTLS client authentication");
            }
            return true;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Not applicable for MTLS Client Authentication as client ID and Valid" +
                        " certificate not found in request");
            }
            return false;
        }
    }

    /**
     * @param httpServletRequest HTTP request
     * @param contentParam body parameters
     * @param oAuthClientAuthnContext client authentication context
     * @return client ID
     * @throws OAuthClientAuthnException when failed to create client authorisation context
     */
    @Override
    public String getClientId(HttpServletRequest httpServletRequest, Map<String, List> contentParam,
                              OAuthClientAuthnContext oAuthClientAuthnContext) throws OAuthClientAuthnException {

        Map<String, String> stringContent = getBodyParameters(contentParam);

        oAuthClientAuthnContext.setClientId(stringContent.get("client_id"));

        return oAuthClientAuthnContext.getClientId();
    }

    /**
     * Checks if the client id exists as a body parameter
     *
     * @param contentParam body parameters
     * @return true if Client ID exists in request params else false
     */
    private boolean clientIdExistsAsParam(Map<String, List> contentParam) {

        Map<String, String> stringContent = getBodyParameters(contentParam);

        return StringUtils.isNotEmpty(stringContent.get("client_id"));
    }

    /**
     * Checks if the client secret exists in the body
     *
     * @param contentParam body parameters
     * @return true if client secret is present in body else false
     */
    private boolean clientSecretExistsAsParam(Map<String, List> contentParam) {

        Map<String, String> stringContent = getBodyParameters(contentParam);

        return StringUtils.isNotEmpty(stringContent.get("client_secret"));
    }

    /**
     * Get client certificate from http request header
     *
     * @param request received HTTP request
     * @return certificate exists in the required format
     */
    private Optional<X509Certificate> getCertificateFromHeader(HttpServletRequest request) {

        String headerName = CommonConfigParser.getInstance().getMTLSAuthenitcatorCertificateHeader();
        String headerString = request.getHeader(headerName);

        if (StringUtils.isNotEmpty(headerString)) {

            if (log.isDebugEnabled()) {
                log.debug(String.format("%s header available in request", headerName));
            }

            try {
                return Optional.of(OBIdentityUtil.parseCertificateFromHeader(headerString));
            } catch (CertificateException e) {
                log.error("Unable to parse certificate sent in header");
            }
        }

        return Optional.empty();
    }

    /**
     * Checks if basic authentication header has been sent in the request
     *
     * @param request HTTP request
     * @return true if Authorization Header exists else false
     */
    private boolean basicAuthorizationExistsAsHeader(HttpServletRequest request) {
        return Collections.list(request.getHeaderNames()).stream()
                .anyMatch(name -> name.equalsIgnoreCase(AUTHORIZATION_HEADER));
    }

    /**
     * Matches the connector certificate thumbprint to the SP certificate thumbprint
     *
     * @param certificates thumbprints of the certificates registered for the SP
     * @param requestHash certificate sent from request
     * @return whether the request certificate thumbprint is available in the SP
     */
    private boolean authenticateByCertThumbprint(List<Base64URL> certificates, Base64URL requestHash) {
        return certificates.stream()
                .anyMatch(base64URL -> base64URL != null &&
                        base64URL.decodeToString().equals(requestHash.decodeToString()));
    }

    private JWKSet getJWKSet(String jwksUriString) throws MalformedURLException, OpenBankingIdentityException {

        URL jwksUri = new URL(jwksUriString);
        JWKSetCache jwkSetCache = new JWKSetCache();
        JWKRetriever jwkRetriever = new JWKRetriever();

        // Cache JWKS using the JWKS URL as the key
        return jwkSetCache.getFromCacheOrRetrieve(
                JWKSetCacheKey.of(jwksUri.toString()), () -> jwkRetriever.getJWKSetFromEndpoint(jwksUri)
        );
    }

    /**
     * Get organization ID from the application meta data.
     *
     * @param serviceProvider service provider of the application
     * @return organization ID
     */
    private String getOrgIDFromSPApp(ServiceProvider serviceProvider) {
        String orgID = "";
        ServiceProviderProperty[] spProperties = serviceProvider.getSpProperties();
        // Search for organization ID from SP meta data properties.
        for (ServiceProviderProperty property:spProperties) {
            if ("organization_id".equals(property.getName())) {
                orgID = property.getValue();
                break;
            }
        }
        return orgID;
    }
}
