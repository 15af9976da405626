package com.miverex.finance.open.banking.common.identity.cache;

import com.nimbusds.jose.jwk.JWKSet;
import com.miverex.finance.open.banking.common.identity.cache.base.OpenBankingIdentityBaseCache;

/**
 * Stores the set of JWKs for every SP application in the cache.
 */
public class JWKSetCache extends OpenBankingIdentityBaseCache<JWKSetCacheKey, JWKSet>  {

    /**
     * Name used by the no-argument constructor; each entry maps an application's key to its JWK
     * set.
     */
    private static final String DEFAULT_CACHE_NAME = "OB_IDN_JWKS_CACHE";

    public JWKSetCache() {

        super(DEFAULT_CACHE_NAME);
    }

    public JWKSetCache(String cacheName) {

        super(cacheName);
    }

}
