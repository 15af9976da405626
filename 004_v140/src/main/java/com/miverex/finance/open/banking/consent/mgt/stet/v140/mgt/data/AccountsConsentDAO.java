package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentRequest;

/**
 * Interface for accounts consent data handling.
 */
public interface AccountsConsentDAO {
    /**
     * Store the account consent.
     *
     * @param accountConsentRequest Account consent request.
     * @throws ConsentMgtException Error occurred while inserting to the database.
     */
    void storeAccountConsent(AccountConsentRequest accountConsentRequest) throws ConsentMgtException;

    /**
     * Update the account consent.
     *
     * @param accountConsentRequest Account consent request.
     * @throws ConsentMgtException Error occurred while updating the database.
     */
    void updateAccuntConsent(AccountConsentRequest accountConsentRequest) throws ConsentMgtException;

    /**
     * Get the account consent.
     *
     * @param consentIdentifiers Account consent identifiers.
     * @return Account consent.
     * @throws ConsentMgtException Error occurred while retrieving from the database.
     */
    AccountConsent getAccountConsent(AccountConsentIdentifier consentIdentifiers)
            throws ConsentMgtException;
}
