/*
 * Declares the payment consent operations: creating a consent from a validated payload, reading
 * and updating consents and their status, searching by user, client or filters, storing payment
 * metadata and handling payment files. Each method reports failures by throwing
 * ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentPayloadValidator;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Service layer for uk payment consent
 */
public interface PaymentsConsentMgtService extends ConsentMgtService {

    /**
     * Takes the payment type, resource path, request headers and a payload validator along with
     * the request, client and spec version, so payload checks can vary per call.
     */
    PaymentSetUpResponse initiateConsentRequest(PaymentConsentRequest consentRequest, String clientId,
                                                String requestedSpecVersion, String paymentType, String resourcePath,
                                                Map headerMap, PaymentPayloadValidator payloadValidator)
            throws ConsentMgtException;

    /**
     * Reads a consent's setup response, given the calling client's ID together with the consent
     * ID.
     */
    PaymentSetUpResponse getPaymentConsentRequest(String consentId, String clientId) throws ConsentMgtException;

    /**
     * Takes a consent carrying user authorisation details and returns a consent object.
     */
    AdvancedPaymentConsent addUserConsent(AdvancedPaymentConsent consentToUpdate) throws ConsentMgtException;

    /**
     * Pages results with limit and offset, filtered by one user ID; the next method does the same
     * by client ID.
     */
    List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset, String userId)
            throws ConsentMgtException;

    List<ComprehensiveConsentDetails> searchConsentByClientId(Integer limit, Integer offset, String clientId)
            throws ConsentMgtException;

    /**
     * Lists the distinct user IDs; the next method lists the distinct client IDs.
     */
    List<String> getUniqueUserIds() throws ConsentMgtException;

    List<String> getUniqueClientIds() throws ConsentMgtException;

    /**
     * Searches with optional paging, user, client, status, time range and an option to leave out
     * expired consents.
     */
    List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId, String clientId,
                                                     String status, Timestamp fromTimestamp, Timestamp toTimestamp,
                                                     Boolean isExcludeExpiredConsents) throws ConsentMgtException;

    boolean isConsentExists(String consentId) throws ConsentMgtException;

    AdvancedPaymentConsent getUserPaymentConsentByConsentId(String consentId) throws ConsentMgtException;

    /**
     * Sets a consent's status from a plain string and returns a success flag.
     */
    boolean updateConsentStatus(String consentId, String status) throws ConsentMgtException;

    /**
     * Links a payment ID, its metadata and a details URL to a consent, and returns a success flag.
     */
    boolean storePaymentConsentMetadata(String consentId, String paymentId, String metadata,
                                        String paymentDetailsURL) throws ConsentMgtException;

    String getInitiationPaymentType(String consentId, String paymentId) throws ConsentMgtException;

    /**
     * Records an uploaded payment file's type, number and hash against a consent, user and
     * account.
     */
    PaymentFileUploadResponse uploadPaymentsFile(String fileType, String fileNumber, String fileHash, String consentId,
                               String userId, String accountId) throws ConsentMgtException;

    PaymentFileResponse retrievePaymentsFile(String filePaymentId, String consentId) throws ConsentMgtException;

    /**
     * Looks up a consent ID from a payment details URL.
     */
    String getConsentIdFromPaymentSubmissionUrl(String paymentDetailsURL) throws ConsentMgtException;

}
