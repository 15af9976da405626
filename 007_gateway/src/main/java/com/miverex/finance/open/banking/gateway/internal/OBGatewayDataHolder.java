/*
 * Holds the gateway's OSGi service references in one process-wide singleton. OBGatewayComponent's
 * bind and unbind callbacks write the two fields, and request handlers such as JwsSignatureHandler
 * read them. A getter returns null whenever its service is unbound.
 */
package com.miverex.finance.open.banking.gateway.internal;

import com.miverex.finance.open.banking.common.identity.ApplicationIdentityService;

import org.wso2.carbon.apimgt.impl.APIManagerConfigurationService;

/**
 * Data holder class for OB Gateway component.
 */
public class OBGatewayDataHolder {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same fields.
     */
    private static OBGatewayDataHolder instance = new OBGatewayDataHolder();
    private APIManagerConfigurationService apiManagerConfigurationService;
    private ApplicationIdentityService applicationIdentityService;

    /**
     * Private so no second holder can be created; the only instance is the static field.
     */
    private OBGatewayDataHolder() {
    }

    public static OBGatewayDataHolder getInstance() {
        return instance;
    }

    public APIManagerConfigurationService getApiManagerConfigurationService() {
        return apiManagerConfigurationService;
    }

    public void setApiManagerConfigurationService(APIManagerConfigurationService apiManagerConfigurationService) {
        this.apiManagerConfigurationService = apiManagerConfigurationService;
    }

    public ApplicationIdentityService getApplicationIdentityService() {
        return applicationIdentityService;
    }

    public void setApplicationIdentityService(ApplicationIdentityService applicationIdentityService) {

        this.applicationIdentityService = applicationIdentityService;
    }
}
