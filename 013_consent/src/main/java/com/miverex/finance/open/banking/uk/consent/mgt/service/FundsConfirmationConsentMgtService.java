/*
 * Declares the operations for funds-confirmation consents: starting a consent request, reading it
 * by ID for a client, checking existence, updating the consent and its status separately, paged
 * searching, and revoking it either as a client or as a user.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationSetupResponse;

import java.sql.Timestamp;
import java.util.List;

/**
 * funds confirmation consent management service interface.
 */
public interface FundsConfirmationConsentMgtService extends ConsentMgtService {

    /**
     * Returns a setup response instead of a boolean, so the outcome of a client-side revoke
     * travels in the response object.
     */
    FundsConfirmationSetupResponse deleteConsent(String consentId, String clientId)
            throws ConsentMgtException;

    FundsConfirmationSetupResponse initiateConsentRequest(FundsConfirmationConsentRequest consentRequest,
                                                          String clientId, String specVersion)
            throws ConsentMgtException;

    FundsConfirmationSetupResponse getConsentByConsentId(String consentId, String clientId)
            throws ConsentMgtException;

    Boolean isExistingConsent(AdvancedFundsConfirmationConsent advancedFundsConfirmationConsent)
            throws ConsentMgtException;

    AdvancedFundsConfirmationConsent updateFundsConfirmationConsent(
            AdvancedFundsConfirmationConsent advancedFundsConfirmationConsent) throws ConsentMgtException;

    AdvancedFundsConfirmationConsent updateFundsConfirmationConsentStatus(
            AdvancedFundsConfirmationConsent advancedFundsConfirmationConsent) throws ConsentMgtException;

    /**
     * Paging and the expiry flag are boxed types, so callers may pass null; how null is handled is
     * left to the implementation.
     */
    List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                     String clientId, String status, Timestamp fromTimestamp,
                                                     Timestamp toTimestamp, Boolean isExcludeExpiredConsents)
            throws ConsentMgtException;

    /**
     * The user-side revoke takes a reason and returns only whether it succeeded.
     */
    boolean deleteFundsConfirmationConsentByUser(String consentID, String userID, String reason)
            throws ConsentMgtException;

}
