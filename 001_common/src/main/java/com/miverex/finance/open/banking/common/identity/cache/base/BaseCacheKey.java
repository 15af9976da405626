package com.miverex.finance.open.banking.common.identity.cache.base;

/**
 * Base class for all Cache Keys.
 */
public abstract class BaseCacheKey {
}
