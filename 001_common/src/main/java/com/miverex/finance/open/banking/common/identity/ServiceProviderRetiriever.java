package com.miverex.finance.open.banking.common.identity;

import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.identity.models.ServiceProviderDetails;

/**
 * Service provider retrieval abstraction.
 */
public interface ServiceProviderRetiriever {

    /**
     * Returns details of a service provider.
     *
     * @param applicationName Application name to get the details
     * @return Service provider details.
     * @throws OpenBankingIdentityException Identity exception.
     */
    ServiceProviderDetails getServiceProviderDetails(String applicationName) throws OpenBankingIdentityException;
}
