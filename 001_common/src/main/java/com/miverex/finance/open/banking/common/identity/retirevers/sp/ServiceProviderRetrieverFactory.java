/*
 * Chooses the ServiceProviderRetiriever implementation from the services held in
 * OpenBankingCommonDataHolder. Only one choice exists: when the API Manager configuration service
 * is available, a GatewayServiceProviderRetriever is built from its configuration; otherwise the
 * call fails.
 */
package com.miverex.finance.open.banking.common.identity.retirevers.sp;

import com.miverex.finance.open.banking.common.identity.ServiceProviderRetiriever;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.internal.OpenBankingCommonDataHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.apimgt.impl.APIManagerConfigurationService;

/**
 * Service provider retriever factory
 */
public class ServiceProviderRetrieverFactory {

    private static final Log log = LogFactory.getLog(GatewayServiceProviderRetriever.class);

    /**
     * Each call builds a new retriever, so connection settings are read again from the current
     * configuration every time.
     */
    public ServiceProviderRetiriever getServiceProviderRetriever() throws OpenBankingIdentityException {

        APIManagerConfigurationService apiManagerConfiguration =
                OpenBankingCommonDataHolder.getInstance().getApiManagerConfigurationService();

        if (apiManagerConfiguration != null) {

            if (log.isDebugEnabled()) {

                log.debug("API Manager Configuration Service found, using Gateway retriever");
            }

            return new GatewayServiceProviderRetriever(apiManagerConfiguration.getAPIManagerConfiguration());
        }

        // Reached only when the data holder has no API Manager configuration service.
        throw new OpenBankingIdentityException("Unable to get Service Provider Retriever");
    }
}
