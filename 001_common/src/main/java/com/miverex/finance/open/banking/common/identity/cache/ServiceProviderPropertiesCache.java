package com.miverex.finance.open.banking.common.identity.cache;

import com.miverex.finance.open.banking.common.identity.cache.base.OpenBankingIdentityBaseCache;
import com.miverex.finance.open.banking.common.identity.models.ServiceProviderDetails;

/**
 * Stores the service provider related properties (certificate contents and JWKS Urls) for applications in the cache.
 */
public class ServiceProviderPropertiesCache
        extends OpenBankingIdentityBaseCache<ServiceProviderPropertiesCacheKey, ServiceProviderDetails> {

    /**
     * Default name; pass another to the second constructor to keep a separate store of service
     * provider details.
     */
    private static final String DEFAULT_CACHE_NAME = "OB_IDN_SP_PROPERTIES_CACHE";

    public ServiceProviderPropertiesCache() {

        super(DEFAULT_CACHE_NAME);
    }

    public ServiceProviderPropertiesCache(String cacheName) {

        super(cacheName);
    }

}
