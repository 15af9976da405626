package org.wso2.carbon.identity.oauth2.util;

import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.oauth.common.exception.InvalidOAuthClientException;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the identity server's OAuth2 utility over the host's in-memory store of OAuth
 * applications, {@link #OAUTH_APPLICATIONS}: client id to service provider, all in the super
 * tenant.
 */
public class OAuth2Util {

    /**
     * The identity server's OAuth applications, by client id.
     */
    public static final Map<String, ServiceProvider> OAUTH_APPLICATIONS = new ConcurrentHashMap<>();

    private static final String SUPER_TENANT_DOMAIN = "carbon.super";

    /**
     * @param clientId client id of the application
     * @return its tenant domain
     * @throws InvalidOAuthClientException when the client is unknown
     */
    public static String getTenantDomainOfOauthApp(String clientId) throws InvalidOAuthClientException {
        if (clientId == null || !OAUTH_APPLICATIONS.containsKey(clientId)) {
            throw new InvalidOAuthClientException("Unknown OAuth client: " + clientId);
        }
        return SUPER_TENANT_DOMAIN;
    }

    /**
     * @param clientId client id of the application
     * @param tenantDomain its tenant domain
     * @return the application's service provider
     * @throws IdentityOAuth2Exception when there is none in the tenant
     */
    public static ServiceProvider getServiceProvider(String clientId, String tenantDomain)
            throws IdentityOAuth2Exception {
        ServiceProvider serviceProvider = OAUTH_APPLICATIONS.get(clientId);
        if (serviceProvider == null || !SUPER_TENANT_DOMAIN.equals(tenantDomain)) {
            throw new IdentityOAuth2Exception("No service provider for client " + clientId);
        }
        return serviceProvider;
    }
}
