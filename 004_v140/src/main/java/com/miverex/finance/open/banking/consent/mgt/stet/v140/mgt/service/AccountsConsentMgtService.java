package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentIdentifier;

/**
 * Account consent operations, keyed by PSU and TPP.
 */
public interface AccountsConsentMgtService extends ConsentMgtService {

    /**
     * Get the account consent a PSU gave a TPP.
     *
     * @param consentIdentifier PSU and TPP of the consent
     * @return the account consent, or null when none is stored
     * @throws ConsentMgtException is thrown when the consent cannot be read
     */
    AccountConsent getAccountConsent(AccountConsentIdentifier consentIdentifier) throws ConsentMgtException;
}
