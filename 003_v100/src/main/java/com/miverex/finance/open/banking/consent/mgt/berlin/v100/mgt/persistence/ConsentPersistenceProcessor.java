package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.persistence;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;

/**
 * Interface that consent-mgt should adhere for each supported persistence processor types.
 */
public interface ConsentPersistenceProcessor {

    /**
     * Method to retrieve processed consent.
     *
     * @param consent Original(unprocessed) consent string.
     * @return Processed consent.
     * @throws ConsentMgtException
     */
    String getProcessedConsent(String consent) throws ConsentMgtException;

    /**
     * Method to retrieve original(unprocessed) consent.
     *
     * @param consent Processed consent string.
     * @return Original consent.
     * @throws ConsentMgtException
     */
    String getOriginalConsent(String consent) throws ConsentMgtException;
}
