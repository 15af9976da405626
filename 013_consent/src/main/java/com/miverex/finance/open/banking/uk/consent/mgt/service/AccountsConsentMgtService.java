/*
 * Declares the account-consent operations of a service that also carries everything from
 * ConsentMgtService. The operations cover building setup responses, adding, updating, checking and
 * deleting AdvancedAccountConsent records, searching ComprehensiveConsentDetails with paging
 * limits and filters, and revoking or storing consent per account. Every method declares
 * ConsentMgtException, so callers handle one checked exception type across the whole interface.
 * Only signatures are fixed here, and how limits, status strings and times are read is left to
 * implementations.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;

import java.sql.Timestamp;
import java.util.List;

/**
 * Service interface to handle account consent mgt service.
 */
public interface AccountsConsentMgtService extends ConsentMgtService {

    /**
     * The consent id and status arrive as separate arguments rather than inside the request
     * object.
     */
    AccountSetupResponse initiateConsentRequest(AccountConsentRequest accountConsentRequest, String consentId,
                                                String consentStatus) throws ConsentMgtException;

    AccountSetupResponse getAccountConsents(String userId, String consentStatus)
            throws ConsentMgtException;

    AdvancedAccountConsent getUserAccountConsentByConsentId(String consentId)
            throws ConsentMgtException;

    AdvancedAccountConsent addAccountConsent(AdvancedAccountConsent advancedAccountConsent)
            throws ConsentMgtException;

    AdvancedAccountConsent updateAccountConsent(AdvancedAccountConsent advancedAccountConsent)
            throws ConsentMgtException;

    /**
     * This returns a boxed Boolean, unlike the primitive boolean of deleteAccountConsentByUser, so
     * an implementation is able to return null.
     */
    Boolean isConsentExists(AdvancedAccountConsent advancedAccountConsent)
            throws ConsentMgtException;

    AccountSetupResponse deleteAccountConsent(String userId, String consentId)
            throws ConsentMgtException;

    boolean deleteAccountConsentByUser(String userID, String clientId, String consentId)
            throws ConsentMgtException;

    /**
     * Both limits are boxed Integer values, so callers may pass null, and what that means for
     * paging is set by the implementation.
     */
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer inclusiveLimit, Integer exclusiveLimit,
                                                                   String userID)
            throws ConsentMgtException;

    public List<ComprehensiveConsentDetails> searchConsentByClientId(Integer inclusiveLimit, Integer exclusiveLimit,
                                                                     String clientId)
            throws ConsentMgtException;

    List<String> getUniqueUserIds() throws ConsentMgtException;

    List<String> getUniqueClientIds() throws ConsentMgtException;

    /**
     * Every filter here is a reference type, so any of them can be null. The type argument, as a
     * boxed Boolean, has three possible values: true, false or null.
     */
    List<ComprehensiveConsentDetails> searchConsents(Integer inclusiveLimit, Integer exclusiveLimit,
                                                     String clientId, String userID, String status,
                                                     Timestamp fromTime, Timestamp toTime,
                                                     Boolean type) throws ConsentMgtException;

    List<ComprehensiveConsentDetails> searchLatestConsentByUserIdAndClientIdAndStatus(String userId, String clientId,
                                                                                       String status, Boolean type)
            throws ConsentMgtException;

    List<ComprehensiveConsentDetails> searchAllConsentsByUserIdClientIdStatusConsentID(String clientId, String userID,
                                                                                       String status, String consentId)
            throws ConsentMgtException;

    /**
     * updateTime is a String rather than a Timestamp as in searchConsents, so its expected format
     * rests with the implementation.
     */
    boolean revokeAccountByUser(String clientId, String updateTime, String accountId, String consentId)
            throws ConsentMgtException;

    /**
     * Takes a list of account IDs for one user, client and consent, and reports the outcome as a
     * primitive boolean.
     */
    boolean storeUserConsentByAccountIDs(String userID, String clientId, List<String> accountIDs, String consentStatus,
                                         String consentId) throws ConsentMgtException;
}
