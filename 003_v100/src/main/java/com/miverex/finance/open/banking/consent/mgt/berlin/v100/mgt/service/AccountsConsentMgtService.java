package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

import java.sql.Timestamp;
import java.util.List;

/**
 * Service layer to access Berlin Accounts API consent-mgt operations.
 */
public interface AccountsConsentMgtService extends ConsentMgtService {

    /**
     * Store a validated Accounts consent in persistence store.
     *
     * @param accountConsentRequest Accounts Consent request model.
     * @return Generated consent as response.
     * @throws ConsentMgtException on failure to read from DB
     */
    AccountConsentResponse storeAccountConsent(AccountConsentRequest accountConsentRequest) throws ConsentMgtException;

    /**
     * This Retrieve the Accounts consent using consent Id.
     *
     * @param accountConsentIdentifier Model with the consent Id and the TPPUniqueId.
     * @return AccountResource object
     * @throws ConsentMgtException on failure to read from DB
     */
    AccountResource getAccountConsent(AccountConsentIdentifier accountConsentIdentifier) throws ConsentMgtException;

    /**
     * This Retrieve the Account consent status using consent Id.
     *
     * @param accountConsentIdentifier Model with the the consent Id.
     * @return the transaction status.
     * @throws ConsentMgtException on failure to read from DB
     */
    String getAccountTransactionStatus(AccountConsentIdentifier accountConsentIdentifier) throws ConsentMgtException;

    /**
     * This method Delete the account consent using consent Id and client Id.
     *
     * @param accountConsentIdentifier
     * @throws ConsentMgtException
     */
    void deleteAccountConsent(AccountConsentIdentifier accountConsentIdentifier) throws ConsentMgtException;

    /**
     * updates the account consent status by consent Id.
     *
     * @param accountConsentIdentifier
     * @param newStatus
     * @param reason
     * @throws ConsentMgtException
     */
    void updateConsentStatusById(AccountConsentIdentifier accountConsentIdentifier, ConsentStatusEnum newStatus,
            String reason) throws ConsentMgtException;

    /**
     * This method add the user account consent.
     *
     * @param userAccountConsent
     * @throws ConsentMgtException
     */
    void addAccountConsent(UserAccountConsent userAccountConsent) throws ConsentMgtException;

    /**
     * This method get the access account lists.
     *
     * @param consentId the consent Id.
     * @param tppUniqueId
     * @return the object of user account consent.
     */
    UserAccountConsent getAccessAccountLists(String consentId, String tppUniqueId) throws ConsentMgtException;

    /**
     * searchConsents method to get search account consent according to the given parameters.
     *
     * @param limit         the limit.
     * @param offset        the Offset.
     * @param psuId         the user Id.
     * @param tppUniqueId   TPP unique Id.
     * @param consentStatus account consent status.
     * @param fromTimestamp from Time Stamp.
     * @param toTimestamp   to Time Stamp.
     * @return a list of Account Resources.
     * @throws ConsentMgtException on failure.
     */
    List<AccountResource> searchConsents(Integer limit, Integer offset, String psuId, String tppUniqueId,
            String consentStatus, Timestamp fromTimestamp, Timestamp toTimestamp) throws ConsentMgtException;

    /**
     * deleteAccountConsentByUser method to revoke an account consent by user.
     *
     * @param consentId account consent Id.
     * @param userId    user Id.
     * @param reason    account consent revocation reason.
     * @return boolean value.
     */
    boolean deleteAccountConsentByUser(String consentId, String userId, String reason) throws ConsentMgtException;

    /**
     * expireOldRecurringConsents method to expire recurring Consents.
     *
     * @param psuId       user/customer ID.
     * @param tppUniqueId TPP ID.
     * @throws ConsentMgtException on failure.
     */
    void expireOldRecurringConsents(String psuId, String tppUniqueId) throws ConsentMgtException;

    /**
     * getUniqueClientIds method to get unique ClientIds.
     *
     * @return List of ClientIds as String.
     */
    List<String> getUniqueClientIds() throws ConsentMgtException;
}
