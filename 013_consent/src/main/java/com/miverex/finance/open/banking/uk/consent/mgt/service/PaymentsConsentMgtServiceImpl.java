/*
 * Runs payments consent management as a single shared service instance. It checks inputs, applies
 * idempotency and client ownership checks, and hands persistence to the payments consent DAO,
 * which it fetches from OpenBankingUtil on each call. Consent initiation and file upload follow
 * the same pattern: classify the request by its idempotency key, replay the stored response on
 * RETRY, return null on FRAUDULENT, and otherwise validate and store. File uploads also run the
 * registered file validators in order against one shared upload response, stopping at the first
 * one that flags an error. Many failures come back as error flags on response objects, while
 * missing idempotency results, invalid user-consent input and metadata failures raise
 * ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.data.PaymentsConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.data.util.PaymentFileParser;
import com.miverex.finance.open.banking.uk.consent.mgt.internal.ConsentDataHolder;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.model.ConsentMetadataMap;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.service.ConsentMetadataService;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FIleUploadIdempotencyCheckResult;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentInitiationIdempotencyCheckResult;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentRejectResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.util.ConsentMetadataEndpointUtil;
import com.miverex.finance.open.banking.uk.consent.mgt.util.OpenBankingConstants;
import com.miverex.finance.open.banking.uk.consent.mgt.util.OpenBankingUtil;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PaymentStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentFileValidator;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentPayloadValidator;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.util.PaymentFileException;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Service Layer fulfillment for payments consent handling.
 * Controls idempotent check and payload validation steps
 */


public class PaymentsConsentMgtServiceImpl extends ConsentMgtServiceImpl implements PaymentsConsentMgtService {

    /**
     * Shared logger; most messages are wrapped in isDebugEnabled checks so their strings are only
     * built when debug logging is on.
     */
    private static Log log = LogFactory.getLog(PaymentsConsentMgtServiceImpl.class);
    /**
     * Created eagerly when the class loads; because the constructor is private, getInstance is the
     * only way callers reach this service.
     */
    private static final PaymentsConsentMgtServiceImpl paymentConsentMgt = new PaymentsConsentMgtServiceImpl();

    public static PaymentsConsentMgtServiceImpl getInstance() {
        return paymentConsentMgt;
    }

    /**
     * Private so no second instance can be created from outside the class.
     */
    private PaymentsConsentMgtServiceImpl() {
    }

    /***
     * Returns the status of the consent initiation request
     * @param paymentConsentRequest
     * @param clientId
     * @param idempotentKey
     * @param status
     * @param paymentMetaData
     * @return Payment Set Up Response
     */

    @Override
    public PaymentSetUpResponse initiateConsentRequest(PaymentConsentRequest paymentConsentRequest,
                                                       String clientId, String idempotentKey,
                                                       String requestedSpecVersion, String status,
                                                       Map paymentMetaData, PaymentPayloadValidator paymentPayloadValidator)
            throws ConsentMgtException {
        // The DAO is looked up on every call rather than held in a field, so each method uses
        // whatever implementation OpenBankingUtil currently returns.
        PaymentsConsentDAO paymentsConsentDAO = OpenBankingUtil.getPaymentsConsentDAOimpl();

        // The DAO classifies the request together with its idempotency key; this method treats a
        // null result as a hard failure rather than as a new resource.
        PaymentInitiationIdempotencyCheckResult idempotentCheck =
                paymentsConsentDAO.checkRetryResource(paymentConsentRequest, idempotentKey);

        if (idempotentCheck == null) {
            throw new ConsentMgtException("Couldn't properly perform idempotency check.");
        }

        OpenBankingConstants.CheckIdempotency checkResult = idempotentCheck.getIsNewResource();

        // The default branch covers every classification other than RETRY and FRAUDULENT, and it
        // is the only path that validates and stores anything.
        switch (checkResult) {
            case RETRY:
                // A retry gets back the response stored for the earlier request, with no new
                // validation and nothing written.
                return idempotentCheck.getPaymentSetUpResponse();
            case FRAUDULENT:
                // Callers must handle null separately from a rejected response, since no response
                // object is built in this case.
                return null;
            default:
                // The payload is validated only for requests that reach this branch; each
                // JSONObject in the returned list is one validation finding, and any finding at
                // all causes a rejection.
                List<JSONObject> validationResult = paymentPayloadValidator.validatePaymentPayload(paymentConsentRequest);
                if (validationResult.size() != 0) {
                    // A rejected payload returns the setup response held by a new
                    // PaymentRejectResponse, and nothing reaches the DAO.
                    return new PaymentRejectResponse().getPaymentSetUpResponse();
                }

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Payment consent request with status : '%s' is to be persisted " +
                            "which mapping to clientId '%s'.", status, clientId));
                }

                // Stores the consent with the status supplied by the caller; this method does not
                // choose or check the status.
                return paymentsConsentDAO.storeConsentRequest(paymentConsentRequest, clientId,
                        idempotentKey, requestedSpecVersion, status, paymentMetaData);
        }
    }

    /***
     * Returns the status of the consent retrieval
     * @param consentId
     * @param clientId
     * @return Payment Set up Response
     */

    @Override
    public PaymentSetUpResponse getPaymentConsentRequest(String consentId, String clientId)
            throws ConsentMgtException {

        PaymentSetUpResponse paymentSetUpResponse =
                OpenBankingUtil.getPaymentsConsentDAOimpl().getConsentRequestById(consentId);

        // An unknown consent ID produces a fresh response flagged with error status BAD_REQUEST
        // instead of a null return.
        if (paymentSetUpResponse == null) {
            paymentSetUpResponse = new PaymentSetUpResponse();
            if (log.isDebugEnabled()) {
                log.debug("Sending 400, since no payment consent data returned " +
                        "for the consentId : " + consentId);
            }
            paymentSetUpResponse.setError(true);
            paymentSetUpResponse.setErrorStatus("BAD_REQUEST");
            return paymentSetUpResponse;

        } else if (clientId != null && paymentSetUpResponse.getClientId() != null
                && !paymentSetUpResponse.getClientId().equals(clientId)) {
            if (log.isDebugEnabled()) {
                log.debug("Sending 403, Trying to access payment data which does not have " +
                        "access for the TPP which sent the request");
            }
            // Ownership fails only when both the caller's client ID and the stored one are present
            // and differ; the stored consent object is then returned marked FORBIDDEN.
            paymentSetUpResponse.setError(true);
            paymentSetUpResponse.setErrorStatus("FORBIDDEN");
            return paymentSetUpResponse;

        } else {
            // This branch is also reached when either client ID is null, so the ownership check is
            // skipped in that case.
            return paymentSetUpResponse;
        }
    }

    /***
     * Returns the status of add user consents
     * @param advancedPaymentConsent
     * @return Advanced Payment Consent
     */
    @Override
    public AdvancedPaymentConsent addUserConsent(AdvancedPaymentConsent advancedPaymentConsent)
            throws ConsentMgtException {
        // The checks run in a fixed order (approval text, user ID, debtor account, consent
        // existence, then consent status), and the first failure raises the exception.
        if (advancedPaymentConsent != null && advancedPaymentConsent.getPaymentId() != null) {
            if (StringUtils.isBlank(advancedPaymentConsent.getApproval())) {
                throw new ConsentMgtException("BAD_REQUEST", "User approval status details should be submitted " +
                        "in order to proceed.");
            }
            if (StringUtils.isBlank(advancedPaymentConsent.getUserId())) {
                throw new ConsentMgtException("BAD_REQUEST", "User ID should be submitted in order to " +
                        "proceed.");
            }
            if (advancedPaymentConsent.getDebtorAccount() == null) {
                throw new ConsentMgtException("BAD_REQUEST", "Debtor account details should be submitted " +
                        "in order to proceed.");
            } else {
                PaymentsConsentDAO dao = OpenBankingUtil.getPaymentsConsentDAOimpl();
                // Existence is checked before the status is read, so an unknown ID gets the "not
                // exist" error rather than a status error.
                if (dao.isConsentExists(advancedPaymentConsent.getPaymentId())) {
                    String resultStatus = dao.getConsentStatus(advancedPaymentConsent.getPaymentId());
                    // Only consents whose stored status matches ACCEPTED_TECHNICAL_VALIDATION or
                    // AWAITING_AUTHORIZATION, compared without regard to case, can take a user
                    // consent.
                    if (PaymentStatusEnum.ACCEPTED_TECHNICAL_VALIDATION.toString()
                            .equalsIgnoreCase(resultStatus) || PaymentStatusEnum.AWAITING_AUTHORIZATION.toString()
                            .equalsIgnoreCase(resultStatus)) {
                        AdvancedPaymentConsent response = dao.storeUserConsent(advancedPaymentConsent);
                        return response;
                    }
                    // Any other status raises an exception built without the BAD_REQUEST code that
                    // the input checks use, and the message embeds the status that was read.
                    throw new ConsentMgtException(advancedPaymentConsent.getPaymentId() + "consent is not available in " +
                            "the " +
                            resultStatus + " state.");
                } else {
                    // Reached when the payment ID is present but the DAO reports no such consent.
                    throw new ConsentMgtException("BAD_REQUEST",
                            "Consent is not exist : " + advancedPaymentConsent.getPaymentId());
                }
            }
        } else {
            // Covers both a null consent object and a consent without a payment ID.
            throw new ConsentMgtException("BAD_REQUEST", "User consent details should be submitted in " +
                    "order to proceed.");
        }
    }

    /***
     * Returns the search consent details By Client ID
     * @param limit
     * @param offset
     * @param clientId
     * @return List of Comprehensive Consent Details
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByClientId(Integer limit, Integer offset, String clientId) throws ConsentMgtException {
        // Missing paging values default to 25 rows from offset 0; for example, (null, null,
        // client) asks the DAO for the first 25 consents of that client.
        limit = (limit != null) ? limit : 25;
        offset = (offset != null) ? offset : 0;
        return OpenBankingUtil.getPaymentsConsentDAOimpl().searchConsentByClientId(limit, offset, clientId);
    }

    /***
     * Returns the search consent details By User ID
     * @param limit
     * @param offset
     * @param userId
     * @return List of Comprehensive Consent Details
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset, String userId) throws ConsentMgtException {
        // Same defaults as the client search: a null limit becomes 25 and a null offset becomes 0.
        limit = (limit != null) ? limit : 25;
        offset = (offset != null) ? offset : 0;
        return OpenBankingUtil.getPaymentsConsentDAOimpl().searchConsentByUserId(limit, offset, userId);
    }

    /***
     * Get Unique User IDs
     * @return List
     */
    @Override
    public List<String> getUniqueUserIds() throws ConsentMgtException {
        return OpenBankingUtil.getPaymentsConsentDAOimpl().getUniqueUserIds();
    }

    /***
     * Get Unique Client IDs
     * @return List
     */
    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {
        return OpenBankingUtil.getPaymentsConsentDAOimpl().getUniqueClientIds();
    }

    /***
     * Search Consents
     * @return List
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                            String clientId, String status,
                                                            Timestamp fromTimestamp, Timestamp toTimestamp,
                                                            Boolean isExcludeExpiredConsents)
            throws ConsentMgtException {
        // Unlike the two searches above, limit and offset go to the DAO unchanged, so null paging
        // values are not replaced with defaults here.
        return OpenBankingUtil.getPaymentsConsentDAOimpl().searchConsents(limit, offset,
                userId, clientId, status, fromTimestamp, toTimestamp, isExcludeExpiredConsents);
    }

    /***
     * isConsentExists
     * @param consentId
     * @return status
     */
    @Override
    public boolean isConsentExists(String consentId) throws ConsentMgtException {
        return OpenBankingUtil.getPaymentsConsentDAOimpl().isConsentExists(consentId);
    }

    /***
     * Returns the payment consent details By Consent ID
     * @param consentId
     * @return Advanced Payment Consent
     */
    @Override
    public AdvancedPaymentConsent getUserPaymentConsentByConsentId(String consentId) throws ConsentMgtException {
        // A null consent ID skips both lookups and the method returns null.
        AdvancedPaymentConsent advancedPaymentConsent = null;
        if (consentId != null) {
            // The user-consent binding is tried first; the initiation table is consulted only when
            // no binding exists.
            advancedPaymentConsent = OpenBankingUtil.getPaymentsConsentDAOimpl().getUserConsentById(consentId);
            if (advancedPaymentConsent == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No consent found in payment consent binding table for consent id : " + consentId);
                }
                // Fallback lookup: the consent may exist as an initiation request that has no user
                // binding yet.
                PaymentSetUpResponse paymentSetupResponse =
                        OpenBankingUtil.getPaymentsConsentDAOimpl().getConsentRequestById(consentId);
                if (paymentSetupResponse != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Consent found in payment initiation table for consent id : " + consentId);
                    }
                    // The returned object carries only the payment ID; its other fields keep the
                    // defaults of a new AdvancedPaymentConsent.
                    advancedPaymentConsent = new AdvancedPaymentConsent();
                    advancedPaymentConsent.setPaymentId(consentId);
                    return advancedPaymentConsent;
                }
            }
        }
        // Null here means either a null ID or a consent found in neither table.
        return advancedPaymentConsent;
    }

    /***
     * updateConsentStatus
     * @param consentId
     * @param status
     * @return status
     */
    @Override
    public boolean updateConsentStatus(String consentId, String status) throws ConsentMgtException {
        PaymentsConsentDAO paymentsConsentDAO = OpenBankingUtil.getPaymentsConsentDAOimpl();
        // The current status read here is used only in the debug message below; whether the update
        // happens depends solely on the requested status.
        String currentStatus = paymentsConsentDAO.getConsentStatus(consentId);
        // fromValue maps the caller's string to a known payment status; the null check treats a
        // null result as an unrecognised value.
        PaymentStatusEnum paymentStatus = PaymentStatusEnum.fromValue(status);
        if (paymentStatus != null) {
            // The enum's toString form is what gets stored, so the persisted text can differ from
            // the string the caller passed.
            return paymentsConsentDAO.updateConsentStatus(consentId, paymentStatus.toString());
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cannot update payments status for consent ID '%s' in state '%s' with " +
                    "status '%s'", consentId, currentStatus, status));
        }
        // An unrecognised status returns false and writes nothing.
        return false;
    }

    /***
     * storePaymentConsentMetadata
     * @param consentId
     * @param consentType
     * @param metadataKey
     * @param metadaValue
     * @return status
     */
    @Override
    public boolean storePaymentConsentMetadata(String consentId, String consentType, String metadataKey,
                                               String metadaValue) throws ConsentMgtException {
        ConsentMetadataService consentMetadataService = ConsentMetadataEndpointUtil.getConsentMetadataService();
        // A false result from the metadata service becomes an exception, so this method only
        // returns true or throws.
        if (consentMetadataService.storeConsentMetadata(consentId, consentType, metadataKey,
                metadaValue)) {
            return true;
        } else {
            throw new ConsentMgtException("Cannot Store Payment Consent Metadata into consent " +
                    "metadata table for consentId " + consentId);
        }
    }

    /***
     * Upload Payments file
     * @param fileParam
     * @param clientId
     * @param consentId
     * @param idempotentKey
     * @param status
     * @return Payment File Upload Response
     */
    @Override
    public PaymentFileUploadResponse uploadPaymentsFile(String fileParam, String clientId, String consentId,
                                                        String idempotentKey, String requestedSpecVersion, String status)
            throws ConsentMgtException {

        // The response starts as a success and is passed into the validators, which report
        // problems by setting its error fields.
        PaymentFileUploadResponse fileUploadResponse = new PaymentFileUploadResponse();
        fileUploadResponse.setError(false);

        // The consent must already exist as an initiation request before a file can be attached to
        // it.
        PaymentSetUpResponse paymentSetUpResponse =
                OpenBankingUtil.getPaymentsConsentDAOimpl().getConsentRequestById(consentId);

        if (paymentSetUpResponse == null) {
            if (log.isDebugEnabled()) {
                log.debug("No consent found for the consentId : " + consentId);
            }
            fileUploadResponse.setError(true);
            fileUploadResponse.setErrorString("Consent Not Found");
            return fileUploadResponse;
        } else {
            // Here the client ID must match exactly, whereas getPaymentConsentRequest skips its
            // check when either ID is null.
            if (!paymentSetUpResponse.getClientId().equals(clientId)) {
                if (log.isDebugEnabled()) {
                    log.debug("Invalid client accessing the resource");
                }
                fileUploadResponse.setError(true);
                fileUploadResponse.setErrorString("Invalid client accessing the resource");
                return fileUploadResponse;
            }
        }

        // Uploads are accepted only while the consent is AWAITING_UPLOAD or
        // AWAITING_AUTHORIZATION; enum constants are compared by identity.
        if (!(paymentSetUpResponse.getData().getStatus() == PaymentStatusEnum.AWAITING_UPLOAD ||
                paymentSetUpResponse.getData().getStatus() == PaymentStatusEnum.AWAITING_AUTHORIZATION)) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid consent status: " + paymentSetUpResponse.getData().getStatus());
            }
            fileUploadResponse.setError(true);
            fileUploadResponse.setErrorString("Invalid consent status");
            return fileUploadResponse;
        }

        try {
            // Validation runs before the idempotency check, so a retried upload with a known key
            // is still parsed and validated before the stored response is replayed.
            executePaymentFileValidators(fileParam, paymentSetUpResponse.getData().getInitiation(), fileUploadResponse);
            if (fileUploadResponse.isError()) {
                return fileUploadResponse;
            }
        } catch (PaymentFileException e) {
            log.error("Invalid file content", e);
            fileUploadResponse.setError(true);
            fileUploadResponse.setErrorString("Invalid file content");
            return fileUploadResponse;
        }

        PaymentsConsentDAO paymentsConsentDAO = OpenBankingUtil.getPaymentsConsentDAOimpl();

        // The file content together with the idempotency key decides whether this is a new upload,
        // a retry or a fraudulent reuse.
        FIleUploadIdempotencyCheckResult idempotentCheck = paymentsConsentDAO.checkRetryFileUpload(fileParam,
                idempotentKey);

        if (idempotentCheck == null) {
            throw new ConsentMgtException("Couldn't properly perform idempotency check.");
        }

        OpenBankingConstants.CheckIdempotency checkResult = idempotentCheck.getIsNewResource();

        switch (checkResult) {
            case RETRY:
                // A retry returns the response stored for the earlier upload, and the file is not
                // written again.
                return idempotentCheck.getFileUploadResponse();
            case FRAUDULENT:
                // As with consent initiation, fraudulent reuse yields null rather than an error
                // response.
                return null;
            default:
                // Only a new upload reaches the DAO write, which records the file against the
                // consent and client with the caller's status and key.
                boolean uploaded = paymentsConsentDAO.uploadPaymentFile(consentId, clientId,
                        fileParam, idempotentKey, status);
                if (!uploaded) {
                    if (log.isDebugEnabled()) {
                        log.debug("File upload failed");
                    }
                    fileUploadResponse.setError(true);
                    fileUploadResponse.setErrorString("File Upload Failed");
                    return fileUploadResponse;
                }
        }
        // On success the response still holds the state set at the start, with the error flag
        // false.
        return fileUploadResponse;
    }

    /***
     * Retrieve Payment File
     * @param consentId
     * @param clientId
     * @return Payment File Response
     */
    @Override
    public PaymentFileResponse retrievePaymentsFile(String consentId, String clientId) throws ConsentMgtException {
        // A null result is returned unchanged, so callers must handle a consent with no stored
        // file.
        PaymentFileResponse fileResponse = OpenBankingUtil.getPaymentsConsentDAOimpl().getPaymentFile(consentId);

        // A client mismatch is reported through error flags on the same object the DAO returned.
        if (fileResponse != null && !clientId.equals(fileResponse.getClientId())) {
            fileResponse.setError(true);
            fileResponse.setErrorString("Invalid client accessing the resource");
        }
        return fileResponse;
    }

    /***
     * get Consent Id from Payment Submission Url
     * @param paymentSubmissionUrl
     * @return String
     */
    @Override
    public String getConsentIdFromPaymentSubmissionUrl(String paymentSubmissionUrl) throws ConsentMgtException {
        // Lookup is entirely up to the DAO; this service adds no checks.
        return OpenBankingUtil.getPaymentsConsentDAOimpl().getConsentIdFromPaymentSubmissionUrl(paymentSubmissionUrl);
    }

    /***
     * getInitiationPaymentType
     * @param consentId
     * @param consentType
     * @return paymentType
     */
    @Override
    public String getInitiationPaymentType(String consentId, String consentType) throws ConsentMgtException {
        // Reads the metadata stored for this consent ID and consent type through the metadata
        // service, not the payments DAO.
        ConsentMetadataService consentMetadataService = ConsentMetadataEndpointUtil.getConsentMetadataService();
        ConsentMetadataMap consentMetadataMap = consentMetadataService.getConsentMetadata(consentId, consentType);
        if (consentMetadataMap != null) {
            // The payment type is the value under the "paymentType" key; the method returns it as
            // is, so it is null when the map lacks that key.
            String paymentType = consentMetadataMap.get("paymentType");
            log.info("paymentType" + paymentType);
            return paymentType;
        } else {
            // A null metadata map is treated as a retrieval failure and reported with the consent
            // ID.
            throw new ConsentMgtException("Error while retrieving data from consent metadata table " +
                    "for consentId " + consentId);
        }
    }

    /**
     * Get registered payment file validators in the system.
     *
     * @return List of Payment File Validators supported in the system.
     */
    public List<PaymentFileValidator> getPaymentFileValidators() {
        if (log.isDebugEnabled()) {
            log.debug("Retrieving registered OAuth client authenticator list.");
        }
        // The list's order is the order in which uploadPaymentsFile runs the validators.
        return ConsentDataHolder.getPaymentFileValidators();
    }

    private void executePaymentFileValidators(String file, Initiation initiation,
                                              PaymentFileUploadResponse fileUploadResponse)
            throws PaymentFileException {
        log.debug("Executing payment file validators");
        // The file is parsed once, and every validator gets the same parser along with the raw
        // file text.
        PaymentFileParser paymentFileParser = new PaymentFileParser(file);

        List<PaymentFileValidator> validatorList = getPaymentFileValidators();

        // The loop stops at the first validator that flags an error, so later validators never see
        // a file that has already failed; a PaymentFileException from any validator ends the loop
        // and reaches uploadPaymentsFile.
        for (PaymentFileValidator paymentFileValidator : validatorList) {
            paymentFileValidator.validate(paymentFileParser, file, initiation, fileUploadResponse);
            if (fileUploadResponse.isError()) {
                break;
            }
        }
    }
}
