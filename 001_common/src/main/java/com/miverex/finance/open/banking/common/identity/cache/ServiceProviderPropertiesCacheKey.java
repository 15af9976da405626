/*
 * Keys the service provider properties cache by application name only, comparing and hashing that
 * single field so that keys rebuilt from the same name find the same entry.
 */
package com.miverex.finance.open.banking.common.identity.cache;

import com.miverex.finance.open.banking.common.caching.OpenBankingBaseCacheKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * Cache key for {@link ServiceProviderPropertiesCache}.
 */
public class ServiceProviderPropertiesCacheKey extends OpenBankingBaseCacheKey implements Serializable {

    static final long serialVersionUID = 444343L;

    /**
     * Public and mutable; changing it after the key is stored would change its hash and leave the
     * entry unreachable.
     */
    public String applicationName;

    public ServiceProviderPropertiesCacheKey(String applicationName) {

        this.applicationName = applicationName;
    }

    public static ServiceProviderPropertiesCacheKey of(String applicationName) {

        return new ServiceProviderPropertiesCacheKey(applicationName);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServiceProviderPropertiesCacheKey that = (ServiceProviderPropertiesCacheKey) o;
        // Two null names compare equal here.
        return Objects.equals(applicationName, that.applicationName);
    }

    @Override
    public int hashCode() {

        return Objects.hash(applicationName);
    }
}
