/*
 * Declares two conversions of a consent string, processed and original, each returning a String or
 * throwing ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.persistence;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;

public interface ConsentPersistenceProcessor {
    String getProcessedConsent(String consent) throws ConsentMgtException;
    String getOriginalConsent(String consent) throws ConsentMgtException;

}
