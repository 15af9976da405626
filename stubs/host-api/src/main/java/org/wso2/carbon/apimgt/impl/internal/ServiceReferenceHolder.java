package org.wso2.carbon.apimgt.impl.internal;

import org.wso2.carbon.apimgt.impl.APIManagerConfigurationService;

/**
 * Stand-in for the API manager's holder of its services, filled by the host at start.
 */
public class ServiceReferenceHolder {

    private static final ServiceReferenceHolder INSTANCE = new ServiceReferenceHolder();
    private APIManagerConfigurationService apiManagerConfigurationService;

    public static ServiceReferenceHolder getInstance() {
        return INSTANCE;
    }

    public APIManagerConfigurationService getAPIManagerConfigurationService() {
        return apiManagerConfigurationService;
    }

    public void setAPIManagerConfigurationService(APIManagerConfigurationService service) {
        this.apiManagerConfigurationService = service;
    }
}
