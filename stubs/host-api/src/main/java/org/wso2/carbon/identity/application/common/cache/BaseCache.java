package org.wso2.carbon.identity.application.common.cache;

import org.wso2.carbon.identity.application.common.listener.AbstractCacheListener;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host's named cache base: keeps its name and the listeners added to it. No caller
 * puts entries in it, so clearing an entry has nothing to remove.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class BaseCache<K extends Serializable, V extends Serializable> {

    private final String cacheName;
    private final List<AbstractCacheListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param cacheName name of the cache
     */
    public BaseCache(String cacheName) {
        this.cacheName = cacheName;
    }

    /**
     * @param listener listener told of the cache's entry events
     */
    public void addListener(AbstractCacheListener<K, V> listener) {
        listeners.add(listener);
    }

    /**
     * Removes the entry under the key; the stand-in holds none.
     *
     * @param key key of the entry
     */
    public void clearCacheEntry(K key) {
    }
}
