package org.wso2.carbon.identity.application.common.listener;

import java.io.Serializable;

/**
 * Stand-in for the host's base of cache entry listeners; subclasses name the events they take.
 *
 * @param <K> key type
 * @param <V> value type
 */
public abstract class AbstractCacheListener<K extends Serializable, V extends Serializable> {
}
