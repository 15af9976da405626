/*
 * Cache key that identifies a consent by its id alone. Two keys built separately from the same id
 * are equal and hash the same, so they find the same cache entry.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.cache;

import com.miverex.finance.open.banking.common.caching.OpenBankingBaseCacheKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * Cache key for {@link ConsentCache}: the consent id.
 */
public class ConsentCacheKey extends OpenBankingBaseCacheKey implements Serializable {

    /**
     * Fixes the serialized form's version, so serialized keys stay readable as long as the fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    private String consentId;

    public ConsentCacheKey(String consentId) {
        this.consentId = consentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a ConsentCacheKey, even
        // with the same id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Objects.equals also copes with null ids: two keys built from null are equal.
        return Objects.equals(consentId, ((ConsentCacheKey) o).consentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(consentId);
    }
}
