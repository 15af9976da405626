package org.wso2.carbon.identity.application.mgt;

import org.wso2.carbon.identity.application.common.IdentityApplicationManagementException;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.oauth2.util.OAuth2Util;

/**
 * Stand-in for the identity server's application management service, over the host's OAuth
 * applications ({@link OAuth2Util#OAUTH_APPLICATIONS}, all in the super tenant).
 */
public class ApplicationManagementService {

    /**
     * @param clientId     the client id of the inbound authentication
     * @param clientType   the inbound authentication type; only "oauth2" is held
     * @param tenantDomain the tenant domain
     * @return the application, or null when the client is unknown in the tenant
     * @throws IdentityApplicationManagementException when the type is not held
     */
    public ServiceProvider getServiceProviderByClientId(String clientId, String clientType, String tenantDomain)
            throws IdentityApplicationManagementException {
        if (!"oauth2".equals(clientType)) {
            throw new IdentityApplicationManagementException("Unsupported inbound type " + clientType);
        }
        return "carbon.super".equals(tenantDomain) ? OAuth2Util.OAUTH_APPLICATIONS.get(clientId) : null;
    }
}
