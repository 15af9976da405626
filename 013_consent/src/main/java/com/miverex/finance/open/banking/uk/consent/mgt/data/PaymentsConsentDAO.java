package com.miverex.finance.open.banking.uk.consent.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FIleUploadIdempotencyCheckResult;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentInitiationIdempotencyCheckResult;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;

import java.util.Map;

/**
 * Payment consents carry idempotency checks. storeConsentRequest takes the request hash, a type
 * and a raw Map of queries. checkRetryResource compares a resent request for the same client and
 * returns the result. checkRetryFileUpload compares a file hash against the upload already stored
 * for a consent. uploadPaymentFile stores the file content together with its SHA-512 hash, and
 * getPaymentFile reads it back.
 */
public interface PaymentsConsentDAO extends ConsentDAO {
    /**
     * Store consent request.
     *
     * @param paymentConsentRequest Consent request
     * @param clientId Client ID
     * @param specVersion Particular version
     * @return Payment SetUp Response
     * @throws ConsentMgtException
     */
    PaymentSetUpResponse storeConsentRequest(PaymentConsentRequest paymentConsentRequest, String clientId,
                                             String specVersion, String paymentRequestHash, String type, Map queries)
            throws ConsentMgtException;

    /**
     * Payment consent request by ID.
     *
     * @param consentId Consent ID
     * @return Payment SetUp Response
     * @throws ConsentMgtException
     */
    PaymentSetUpResponse getConsentRequestById(String consentId)
            throws ConsentMgtException;

    /**
     * Store user consent.
     *
     * @param advancedPaymentConsent Payment consent
     * @return Advanced Payment Consent
     * @throws ConsentMgtException
     */
    AdvancedPaymentConsent storeUserConsent(AdvancedPaymentConsent advancedPaymentConsent)
            throws ConsentMgtException;

    /**
     * Get user consent by ID.
     *
     * @param consentId Consent ID
     * @return Advanced Payment Consent
     * @throws ConsentMgtException
     */
    AdvancedPaymentConsent getUserConsentById(String consentId)
            throws ConsentMgtException;

    /**
     * Check resource consent and return payment initiation idempotency check result.
     *
     * @param consentRequest Payment Consent
     * @param clientId Client ID
     * @return PaymentInitiationIdempotencyCheckResult
     * @throws ConsentMgtException
     */
    PaymentInitiationIdempotencyCheckResult checkRetryResource(PaymentConsentRequest consentRequest, String clientId)
            throws ConsentMgtException;

    /**
     * Check if the Consent exists.
     *
     * @param consentId Consent ID
     * @throws ConsentMgtException
     */
    boolean isConsentExists(String consentId) throws ConsentMgtException;

    /**
     * Get consent status by consent ID.
     *
     * @param consentId Consent ID
     * @return Consent Status
     * @throws ConsentMgtException
     */
    String getConsentStatus(String consentId) throws ConsentMgtException;

    /**
     * Update consent status.
     *
     * @param consentId Consent ID
     * @throws ConsentMgtException
     */
    boolean updateConsentStatus(String consentId, String newStatus)
            throws ConsentMgtException;

    /**
     * Upload payment file.
     *
     * @param consentId Consent ID
     * @param userId User ID
     * @param clientId Client ID
     * @param fileContent File Content
     * @param sha512FileHash File Hash
     * @throws ConsentMgtException
     */
    boolean uploadPaymentFile(String consentId, String userId, String clientId, String fileContent,
                              String sha512FileHash) throws ConsentMgtException;

    /**
     * Payment file by ID.
     *
     * @param consentId Consent ID
     * @return Payment File Response
     * @throws ConsentMgtException
     */
    PaymentFileResponse getPaymentFile(String consentId)
            throws ConsentMgtException;

    /**
     * Check retry file upload.
     *
     * @param consentId Consent ID
     * @param fileHash File Hash
     * @return FIleUploadIdempotencyCheckResult
     * @throws ConsentMgtException
     */
    FIleUploadIdempotencyCheckResult checkRetryFileUpload(String consentId, String fileHash)
            throws ConsentMgtException;

    /**
     * Get Consent ID from Payment ID.
     *
     * @param paymentSubmissionId Payment Submission ID
     * @return Consent ID
     * @throws ConsentMgtException
     */
    String getConsentIdFromPaymentSubmissionUrl(String paymentSubmissionId)
            throws ConsentMgtException;
}
