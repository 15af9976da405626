/*
 * Keys the JWK set cache by application name alone, so each application has at most one cached
 * set. Equality and hashing both use only that name. A null name is a valid key and equals any
 * other null-name key.
 */
package com.miverex.finance.open.banking.common.identity.cache;

import com.miverex.finance.open.banking.common.caching.OpenBankingBaseCacheKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * Cache key for {@link JWKSetCache}.
 */
public class JWKSetCacheKey extends OpenBankingBaseCacheKey implements Serializable {

    static final long serialVersionUID = 42L;

    private String applicationName;

    public JWKSetCacheKey(String applicationName) {

        this.applicationName = applicationName;
    }

    public static JWKSetCacheKey of(String applicationName){

        return new JWKSetCacheKey(applicationName);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JWKSetCacheKey that = (JWKSetCacheKey) o;
        // Objects.equals makes two null names equal and avoids a null dereference.
        return Objects.equals(applicationName, that.applicationName);
    }

    @Override
    public int hashCode() {

        return Objects.hash(applicationName);
    }
}
