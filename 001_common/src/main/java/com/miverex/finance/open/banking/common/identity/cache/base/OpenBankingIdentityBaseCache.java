package com.miverex.finance.open.banking.common.identity.cache.base;

import com.miverex.finance.open.banking.common.caching.OpenBankingBaseCacheKey;
import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the identity caches. Caches of one name share their entries. An entry expires the
 * configured minutes after it was stored or after it was last read
 * (OBIdentityRetriever.Cache.ModifiedExpiryMinutes and AccessedExpiryMinutes).
 *
 * @param <K> cache key type
 * @param <V> cached value type
 */
public abstract class OpenBankingIdentityBaseCache<K extends OpenBankingBaseCacheKey, V> {

    private static final Log log = LogFactory.getLog(OpenBankingIdentityBaseCache.class);
    private static final Map<String, Map<Object, Entry>> CACHES = new ConcurrentHashMap<>();
    private final Map<Object, Entry> entries;
    private final long modifiedExpiryMillis;
    private final long accessedExpiryMillis;

    /**
     * Retrieves a value that is not in the cache.
     *
     * @param <V> value type
     */
    @FunctionalInterface
    public interface OnDemandRetriever<V> {

        /**
         * @return the value to cache
         * @throws OpenBankingIdentityException when it can't be retrieved
         */
        V get() throws OpenBankingIdentityException;
    }

    public OpenBankingIdentityBaseCache(String cacheName) {
        this.entries = CACHES.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<>());
        CommonConfigParser parser = CommonConfigParser.getInstance();
        this.modifiedExpiryMillis = parser.getOBIdnRetrieverCacheModifiedExpiryDuration() * 60000L;
        this.accessedExpiryMillis = parser.getOBIdnRetrieverCacheAccessedExpiryDuration() * 60000L;
    }

    /**
     * Returns the cached value of the key, or retrieves, caches and returns it.
     *
     * @param key cache key
     * @param retriever retrieves the value when it is not cached or has expired
     * @return the value
     * @throws OpenBankingIdentityException when the retriever fails
     */
    public V getFromCacheOrRetrieve(K key, OnDemandRetriever<V> retriever) throws OpenBankingIdentityException {
        long now = System.currentTimeMillis();
        Entry entry = entries.get(key);
        if (entry != null && now - entry.modified < modifiedExpiryMillis
                && now - entry.accessed < accessedExpiryMillis) {
            entry.accessed = now;
            if (log.isDebugEnabled()) {
                log.debug("Cache hit for " + key);
            }
            return (V) entry.value;
        }
        V value = retriever.get();
        if (value != null) {
            entries.put(key, new Entry(value, now));
        }
        return value;
    }

    private static class Entry {

        private final Object value;
        private final long modified;
        private volatile long accessed;

        Entry(Object value, long now) {
            this.value = value;
            this.modified = now;
            this.accessed = now;
        }
    }
}
