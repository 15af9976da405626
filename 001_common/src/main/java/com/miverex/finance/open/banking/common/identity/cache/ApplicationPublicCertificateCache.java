/*
 * Names a base-class cache whose values are an application's certificate list and whose keys
 * combine certificate type, application name and key id; the no-argument constructor uses the
 * fixed default name, and the other takes any name.
 */
package com.miverex.finance.open.banking.common.identity.cache;

import com.miverex.finance.open.banking.common.identity.cache.base.OpenBankingIdentityBaseCache;
import com.miverex.finance.open.banking.common.identity.models.ApplicationCertificates;

/**
 * Stores the public certificates of applications in the cache.
 */
public class ApplicationPublicCertificateCache
        extends OpenBankingIdentityBaseCache<ApplicationPublicCertificateCacheKey, ApplicationCertificates> {


    private static final String DEFAULT_CACHE_NAME = "OB_IDN_CERTS_CACHE";

    public ApplicationPublicCertificateCache() {

        super(DEFAULT_CACHE_NAME);
    }

    public ApplicationPublicCertificateCache(String cacheName) {

        super(cacheName);
    }

}
