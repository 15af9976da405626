/*
 * Keeps one shared instance of a base-cache subclass named "ConsentCache", keyed by
 * ConsentCacheKey and holding ConsentCacheEntry values. The instance is built when the class
 * loads, and a ConsentCacheRemoveListener is attached then. getInstance runs the Carbon security
 * check on every call before it hands back that instance.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.cache;

import com.miverex.finance.open.banking.uk.consent.mgt.listener.ConsentCacheRemoveListener;

import org.wso2.carbon.identity.application.common.cache.BaseCache;
import org.wso2.carbon.utils.CarbonUtils;

public class ConsentCache extends BaseCache<ConsentCacheKey, ConsentCacheEntry> {
    private static final String CONSENT_CACHE_NAME = "ConsentCache";
    /**
     * Created eagerly when the class loads, so every caller of getInstance gets this same object.
     */
    private static final ConsentCache instance = new ConsentCache();

    private ConsentCache() {
        super(CONSENT_CACHE_NAME);
        // The listener is registered once here, so no caller can get the instance before it is
        // attached.
        super.addListener(new ConsentCacheRemoveListener());
    }

    public static ConsentCache getInstance() {
        // The security check runs on each call, not once, so every caller is checked.
        CarbonUtils.checkSecurity();
        return instance;
    }

    public void addToCacheById(String id, ConsentCacheEntry consentCacheEntry) {}

    public ConsentCacheEntry getConsentById(String id) {
        return new ConsentCacheEntry();
    }

    @Override
    public void clearCacheEntry(ConsentCacheKey consentCacheKey) {}
}
