/*
 * Reacts to removals from the consent cache by clearing the entry for the same consent id through
 * the ConsentCache singleton.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.listener;

import com.miverex.finance.open.banking.uk.consent.mgt.cache.ConsentCache;
import com.miverex.finance.open.banking.uk.consent.mgt.cache.ConsentCacheEntry;
import com.miverex.finance.open.banking.uk.consent.mgt.cache.ConsentCacheKey;

import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryListenerException;
import javax.cache.event.CacheEntryRemovedListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.identity.application.common.listener.AbstractCacheListener;

/**
 * Listens for consent cache remove events and clears the matching entry from the consent cache.
 */
public class ConsentCacheRemoveListener extends AbstractCacheListener<ConsentCacheKey, ConsentCacheEntry>
        implements CacheEntryRemovedListener<ConsentCacheKey, ConsentCacheEntry> {

    private static Log log = LogFactory.getLog(ConsentCacheRemoveListener.class);

    @Override
    public void entryRemoved(CacheEntryEvent<? extends ConsentCacheKey, ? extends ConsentCacheEntry> cacheEntryEvent)
            throws CacheEntryListenerException {

        // The removed entry carries the consent id; the event's own key is not used.
        ConsentCacheEntry consentCacheEntry = cacheEntryEvent.getValue();
        // Nothing to clear when the event carries no entry.
        if (consentCacheEntry == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Consent cache removed for consent id : " + consentCacheEntry.getConsentId());
        }
        // The key is rebuilt from the entry's consent id, so the clear targets the key that
        // ConsentCacheKey builds for that id.
        ConsentCacheKey consentCacheKey = new ConsentCacheKey(consentCacheEntry.getConsentId());

        ConsentCache consentCache = ConsentCache.getInstance();
        // Goes through the singleton, so the clear acts on the shared consent cache.
        consentCache.clearCacheEntry(consentCacheKey);
    }
}
