package com.miverex.finance.open.banking.uk.consent.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;

import java.util.List;

/**
 * Account consents are kept as two records: the setup request, returned as AccountSetupResponse,
 * and the user binding to accounts, returned as AdvancedAccountConsent. revokeAccountById
 * withdraws one account from a consent, while revokeConsentById revokes the whole consent. The
 * boolean results report whether the change succeeded. isExcludeExpiredConsents is a boxed
 * Boolean, so callers pass a definite value.
 */
public interface AccountsConsentDAO extends ConsentDAO {
    /**
     * Get AccountConsentSetupResponse by consentId.
     *
     * @param consentId Consent ID
     * @return AccountConsentSetupResponse Bean
     * @throws ConsentMgtException
     */
    AccountSetupResponse getConsentRequestById(String consentId) throws ConsentMgtException;

    /**
     * Revoke Consent by consentId, userId and status.
     *
     * @param consentId Consent ID
     * @param userId User ID
     * @param status Status of the consent
     * @return Revoke success status
     * @throws ConsentMgtException
     */
    boolean revokeConsentById(String consentId, String userId, String status) throws ConsentMgtException;

    /**
     * Get user consent by consentId.
     *
     * @param consentId Consent ID
     * @return AdvancedAccountConsent Bean
     * @throws ConsentMgtException
     */
    AdvancedAccountConsent getUserConsentById(String consentId) throws ConsentMgtException;

    /**
     * Store a consent request.
     *
     * @param request Request to be stored
     * @param clientId Client ID
     * @param specVersion  Spec version
     * @return AccountConsentSetupResponse
     * @throws ConsentMgtException
     */
    AccountSetupResponse storeConsentRequest(AccountConsentRequest request, String clientId, String specVersion)
            throws ConsentMgtException;

    /**
     * Store user consent.
     *
     * @param consent Consent to be stored
     * @return AdvancedAccountConsent
     * @throws ConsentMgtException
     */
    AdvancedAccountConsent storeUserConsent(AdvancedAccountConsent consent) throws ConsentMgtException;

    /**
     * Store user consent by ID and account IDs.
     *
     * @param consentId Consent ID
     * @param userId User ID
     * @param accountIDs Account IDs
     * @param collectionMethod Collection Method
     * @param status Status of the consent
     * @throws ConsentMgtException
     */
    boolean storeUserConsentByAccountIDs(String consentId, String userId, List<String> accountIDs,
                                         String collectionMethod, String status) throws ConsentMgtException;

    /**
     * Update user consent.
     *
     * @param consent Consent to be updated
     * @return AdvancedAccountConsent
     * @throws ConsentMgtException
     */
    AdvancedAccountConsent updateUserConsent(AdvancedAccountConsent consent) throws ConsentMgtException;

    /**
     * Search latest consent by user ID, client ID and status.
     *
     * @param userId User ID
     * @param clientId Client ID
     * @param status Status of the consent
     * @return ComprehensiveConsentDetails
     * @throws ConsentMgtException
     */
    List<ComprehensiveConsentDetails> searchLatestConsentByUserIdAndClientIdAndStatus(String userId, String clientId,
                                                                                      String status,
                                                                                      Boolean isExcludeExpiredConsents)
            throws ConsentMgtException;

    /**
     * Search all consents by user ID, client ID, status and consent ID.
     *
     * @param userId User ID
     * @param clientId Client ID
     * @param status Status of the consent
     * @param consentId Consent ID
     * @return ComprehensiveConsentDetails
     * @throws ConsentMgtException
     */
    List<ComprehensiveConsentDetails> searchAllConsentsByUserIdClientIdStatusConsentID (String userId, String clientId,
                                                                                                        String status,
                                                                                                        String consentId)
            throws ConsentMgtException;

    /**
     * Check if the Consent exists.
     *
     * @param consentId Consent ID
     * @throws ConsentMgtException
     */
    boolean isConsentExist(String consentId) throws ConsentMgtException;

    /**
     * Get consent status by consentId.
     *
     * @param consentId Consent ID
     * @return Consent Status
     * @throws ConsentMgtException
     */
    String getConsentStatus(String consentId) throws ConsentMgtException;

    /**
     * Revoke account by consent ID, account ID, user ID and status.
     *
     * @param consentId Consent ID
     * @param accountId Account ID
     * @param userId User ID
     * @param status Status of the consent
     * @throws ConsentMgtException
     */
    boolean revokeAccountById(String consentId, String accountId, String userId, String status)
            throws ConsentMgtException;

    /**
     * Get consent revocation status by consentId.
     *
     * @param consentId Consent ID
     * @return Boolean
     * @throws ConsentMgtException
     */
    boolean isConsentRevocable(String consentId) throws ConsentMgtException;
}
