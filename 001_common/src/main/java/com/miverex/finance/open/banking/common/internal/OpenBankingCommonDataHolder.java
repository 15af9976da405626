/*
 * Keeps one eagerly created, process-wide holder for the API manager configuration service, so the
 * OSGi component that binds the service and other code can share it; the stored value is null
 * until the service is bound and again after it is unbound.
 */
package com.miverex.finance.open.banking.common.internal;

import org.wso2.carbon.apimgt.impl.APIManagerConfigurationService;

/**
 * Data Holder class for OpenBankingCommon.
 *
 */
public class OpenBankingCommonDataHolder {

    private static OpenBankingCommonDataHolder instance = new OpenBankingCommonDataHolder();
    private APIManagerConfigurationService apiManagerConfigurationService;

    private OpenBankingCommonDataHolder() {
    }

    public static OpenBankingCommonDataHolder getInstance() {
        return instance;
    }

    public APIManagerConfigurationService getApiManagerConfigurationService() {
        return apiManagerConfigurationService;
    }

    public void setApiManagerConfigurationService(APIManagerConfigurationService
                                                          apiManagerConfigurationService) {
        this.apiManagerConfigurationService = apiManagerConfigurationService;
    }
}
