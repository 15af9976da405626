package com.miverex.finance.open.banking.uk.consent.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationSetupResponse;

/**
 * Funds confirmation consents keep the setup request as FundsConfirmationSetupResponse and the
 * authorised consent as AdvancedFundsConfirmationConsent. updateConsentRequest and
 * updateConsentStatus both take and return the advanced consent. isExistingConsent and
 * getConsentStatus look up a consent by its ID alone.
 */
public interface FundsConfirmationConsentDAO extends ConsentDAO {
    /**
     * Store consent request.
     *
     * @param fundsConfirmationConsentRequest Consent request
     * @param clientId Client ID
     * @param specVersion Particular version
     * @return Funds confirmation
     * @throws ConsentMgtException
     */
    FundsConfirmationSetupResponse storeConsentRequest(FundsConfirmationConsentRequest
                                                               fundsConfirmationConsentRequest, String clientId,
                                                       String specVersion) throws ConsentMgtException;

    /**
     * Funds confirmation consent request by ID.
     *
     * @param consentId Consent ID
     * @return Funds confirmation
     * @throws ConsentMgtException
     */
    FundsConfirmationSetupResponse getConsentRequestByConsentId(String consentId) throws ConsentMgtException;

    /**
     * Revoke consent by ID, User ID and status.
     *
     * @param consentId Consent ID
     * @param userId User ID
     * @param status Status of the consent
     * @throws ConsentMgtException
     */
    boolean revokeConsentByConsentId(String consentId, String userId, String status) throws ConsentMgtException;

    /**
     * Check if the Consent Request is existing.
     *
     * @param consentId Consent ID
     * @return True if the Consent Request is existing or false
     * @throws ConsentMgtException
     */
    boolean isExistingConsent(String consentId) throws ConsentMgtException;

    /**
     * Get consent status by consent ID.
     *
     * @param consentId Consent ID
     * @return Consent Status
     * @throws ConsentMgtException
     */
    String getConsentStatus(String consentId) throws ConsentMgtException;

    /**
     * Update Consent details.
     *
     * @param consent Consent
     * @return Advanced Funds Confirmation Consent
     * @throws ConsentMgtException
     */
    AdvancedFundsConfirmationConsent updateConsentRequest(AdvancedFundsConfirmationConsent consent)
            throws ConsentMgtException;

    /**
     * Update Consent Status.
     *
     * @param consent Consent
     * @return Advanced Funds Confirmation Consent
     * @throws ConsentMgtException
     */
    AdvancedFundsConfirmationConsent updateConsentStatus(AdvancedFundsConfirmationConsent consent)
            throws ConsentMgtException;

    /**
     * Get User Consent by consent ID.
     *
     * @param consentId Consent ID
     * @return Advanced Funds Confirmation Consent
     * @throws ConsentMgtException
     */
    AdvancedFundsConfirmationConsent getUserConsentByConsentId(String consentId) throws ConsentMgtException;
}
