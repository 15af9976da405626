package com.miverex.finance.open.banking.common.caching;

/**
 * Open Banking Base Cache Key class.
 */
public abstract class OpenBankingBaseCacheKey {
}
