/*
 * Checks whether account retrieval, funds confirmation, payment retrieval and payment submission
 * requests are covered by a stored consent, and answers each with a response object that carries a
 * validity flag, an error code string and, on most failure paths, an ErrorData with a UK.OBIE
 * code. Every method fetches consent records through the singleton consent management services,
 * then applies status, ownership, expiry or payload checks in a fixed order and returns at the
 * first failure. validatePaymentSubmission routes each request by its type, either to the funds
 * confirmation check or to the single payment check. The single payment check compares the
 * submitted initiation and risk payloads with those stored at setup and attaches any
 * multi-authorization data. The only shared state is the static singleton and the logger, and the
 * account and funds confirmation checks share the isConsentExpired helper.
 */
package com.miverex.finance.open.banking.uk.consent.validation.service.impl;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.FundsConfirmationStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PaymentStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.FilePaymentSubmissionPayloadValidator;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentSubmissionPayloadValidator;
import com.miverex.finance.open.banking.uk.consent.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.AccountConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.AccountValidationInfo;
import com.miverex.finance.open.banking.uk.consent.validation.model.ErrorData;
import com.miverex.finance.open.banking.uk.consent.validation.model.FundsConfirmationConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.FundsConfirmationConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.FundsConfirmationValidationInfo;
import com.miverex.finance.open.banking.uk.consent.validation.model.MultiAuthorizationInfo;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentRetrievalValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.service.ConsentValidationService;
import com.miverex.finance.open.banking.uk.consent.validation.util.ValidationUtil;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Holds no per-request state, so one instance can serve concurrent calls; each method builds and
 * returns its own response object.
 */
public class ConsentValidationServiceImpl implements ConsentValidationService {

    /**
     * Created eagerly when the class is initialised, so getInstance needs no locking and always
     * returns this same object.
     */
    private static final ConsentValidationServiceImpl consentValidationService = new ConsentValidationServiceImpl();
    private static Log log = LogFactory.getLog(ConsentValidationServiceImpl.class);

    /**
     * Request type value that sends validatePaymentSubmission to the funds confirmation path; the
     * match is exact and case-sensitive.
     */
    private static final String FUNDS_CONFIRMATION = "FundsConfirmation";
    /**
     * Payment type value that selects the file payload validator and skips the risk comparison in
     * validateSinglePaymentRequest.
     */
    private static final String FILE_PAYMENTS = "file-payment-consents";

    /**
     * Private so that the static instance is the only one; callers must go through getInstance.
     */
    private ConsentValidationServiceImpl() {
    }

    public static ConsentValidationServiceImpl getInstance() {

        return consentValidationService;
    }

    /**
     * Validate Account Info request.
     * {@inheritDoc}
     */
    @Override
    public AccountConsentValidationResponse validateAccountRetrieval(AccountConsentValidationRequest request,
                                                                     String requestedSpecVersion)
            throws ConsentMgtException {

        // The guard avoids building the concatenated request string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Received account retrieval request validation with : " + request);
        }

        // The response starts invalid with an empty account list, so every early return below
        // reports failure unless a branch sets it valid.
        AccountConsentValidationResponse response = new AccountConsentValidationResponse(false, new ArrayList<>());
        List<AccountValidationInfo> backendResponses = new ArrayList<>();
        AccountsConsentMgtService accountsConsentMgtService = AccountsConsentMgtServiceImpl.getInstance();
        String clientId = request.getClientId();

        String consentIDFromToken = request.getAccountRequestId();
        ErrorData errorData = new ErrorData();

        // A token that carries no consent id fails with 401 and ConsentMismatch before any consent
        // lookup is made.
        if (consentIDFromToken == null || consentIDFromToken.isEmpty()) {
            log.error("The token is not bound to a consent-ID.");
            errorData.setCode("UK.OBIE.Resource.ConsentMismatch");
            errorData.setMessage("The token is not bound to a consent-ID.");
            errorData.setPath(null);
            errorData.setUrl(null);
            response.setValidRequest(false);
            response.setErrorMessage("The token is not bound to a consent-ID.");
            // Error codes are carried as strings, so 401 becomes "401".
            response.setErrorCode(Integer.toString(401));
            response.setErrorData(errorData);
            return response;
        }

        String userId = request.getUserId();
        // The search is narrowed to AUTHORISED consents of this user, client and consent id, so an
        // empty result means at least one of these did not match.
        List<ComprehensiveConsentDetails> consentDetailsList =
                accountsConsentMgtService.searchAllConsentsByUserIdClientIdStatusConsentID(userId, clientId,
                        AccountStatusEnum.AUTHORISED.toString(), consentIDFromToken);

        // A second lookup by consent id and client alone tells the two failure causes apart: a
        // stored status other than AUTHORISED gives InvalidConsentStatus, while an authorised
        // consent that still did not match the user gives NotFound; both end with code 400.
        if (consentDetailsList == null || consentDetailsList.isEmpty()) {
            // The status is read straight from the account response data returned for this consent
            // and client, and is compared with the enum constant.
            if (!accountsConsentMgtService.getAccountConsents(consentIDFromToken, clientId).getAccountResponseData()
                    .getStatus().equals(AccountStatusEnum.AUTHORISED)) {
                log.error("Account validation failed due to consent state not valid");
                errorData.setCode("UK.OBIE.Resource.InvalidConsentStatus");
                errorData.setMessage("Account validation failed due to consent state not valid");
                errorData.setPath(null);
                errorData.setUrl(null);
                response.setValidRequest(false);
                response.setErrorMessage("Account validation failed due to consent state not valid");
            } else {
                log.error("Account validation failed due to consent not found for user and client.");
                errorData.setCode("UK.OBIE.Resource.NotFound");
                errorData.setMessage("Account validation failed due to consent not found for user and client.");
                errorData.setPath(null);
                errorData.setUrl(null);
                response.setValidRequest(false);
                response.setErrorMessage("Account validation failed due to consent not found for user and client.");
            }
            response.setErrorCode(Integer.toString(400));
            response.setErrorData(errorData);
            return response;
        }

        // Rows with null account data are skipped. Every other row either adds an entry or ends
        // the whole validation, so a single expired or under-permitted row fails the request, and
        // entries collected earlier are not returned.
        for (ComprehensiveConsentDetails consentDetails : consentDetailsList) {
            AccountResponseData accountResponseData = consentDetails.getAccountResponseData();
            if (accountResponseData != null) {
                // Permissions are turned into their string names so that ValidationUtil can match
                // them against the requested URI.
                List<String> permissions = accountResponseData.getPermissions().stream()
                        .map(PermissionsEnum::toString).collect(Collectors.toList());
                // A missing or empty expiry counts as not expired; an unparseable one throws
                // ConsentMgtException out of this method.
                boolean isConsentExpired = isConsentExpired(accountResponseData.getExpirationDateTime());

                if (!isConsentExpired &&
                        ValidationUtil.validateAccountPermissions(request.getRequestedURI(), permissions)) {
                    List<String> accounts = new ArrayList<>();
                    // Each row adds one entry that holds only that row's debtor account, together
                    // with its permissions and transaction date range.
                    accounts.add(consentDetails.getDebtorAccount());
                    backendResponses.add(new AccountValidationInfo(accounts, permissions,
                            accountResponseData.getTransactionFromDateTime(),
                            accountResponseData.getTransactionToDateTime()));
                } else {
                    // Expiry is tested first, so a consent that is both expired and lacking
                    // permissions reports the expiry with 400, not the permission failure with
                    // 403.
                    if (isConsentExpired) {
                        log.error("Account validation failed due to expired consent. The expiration occurred on : " +
                                accountResponseData.getExpirationDateTime());
                        errorData.setCode("UK.OBIE.Field.Invalid");
                        errorData.setMessage("Account validation failed due to expired consent. The expiration " +
                                "occurred on : " + accountResponseData.getExpirationDateTime());
                        errorData.setPath("Data.Initiation.Consent-id");
                        errorData.setUrl(null);
                        response.setErrorMessage("Account validation failed due to expired consent. The expiration"
                                + " occurred on : " + accountResponseData.getExpirationDateTime());
                        response.setErrorCode(Integer.toString(400));
                        response.setErrorData(errorData);
                        return response;
                    } else {
                        // A permission failure is logged at info level and returns 403, unlike the
                        // 400 used for the expiry and status failures.
                        log.info("Account validation failed due to invalid permissions.");
                        errorData.setCode("UK.OBIE.Field.Invalid");
                        errorData.setMessage("Account validation failed due to invalid permissions.");
                        errorData.setPath("Data.Permissions");
                        errorData.setUrl(null);
                        response.setErrorMessage("Account validation failed due to invalid permissions.");
                        response.setErrorCode(Integer.toString(403));
                        response.setErrorData(errorData);
                        return response;
                    }
                }
            }
        }

        // The list is not empty at this point, so an empty result here can only come from every
        // row having null account response data.
        if (backendResponses.isEmpty()){
            log.error("Account validation failed due to empty backend responses.");
            errorData.setCode("UK.OBIE.Field.Invalid");
            errorData.setMessage("Account validation failed due to empty backend responses.");
            errorData.setPath("Response.body");
            errorData.setUrl(null);
            response.setValidRequest(false);
            response.setErrorMessage("Account validation failed due to empty backend responses.");
            response.setErrorCode(Integer.toString(400));
            response.setErrorData(errorData);
        } else {
            // The request is valid only when at least one row passed both the expiry and the
            // permission checks.
            response.setValidRequest(true);
        }

        if (log.isDebugEnabled()) {
            log.debug("Sending Account retrieval response back with values : " + response);
        }
        // The collected list is attached on both outcomes; on the error path it is empty.
        response.setAccountsInfoList(backendResponses);
        return response;
    }

    /**
     * Validate Funds Confirmation {@inheritDoc}
     */
    @Override
    public FundsConfirmationConsentValidationResponse validateFundsConfirmationRetrieval(
            FundsConfirmationConsentValidationRequest request) throws ConsentMgtException {

        if (log.isDebugEnabled()) {
            log.debug("Received Funds Confirmation retrieval request validation with : " + request);
        }
        // The response starts invalid, with an account info whose id is null; the success branch
        // fills the id in later.
        FundsConfirmationConsentValidationResponse response = new FundsConfirmationConsentValidationResponse(false,
                new FundsConfirmationValidationInfo(null));
        ErrorData errorData = new ErrorData();
        FundsConfirmationConsentMgtService consentMgtService = FundsConfirmationConsentMgtServiceImpl.getInstance();
        String clientId = request.getClientId();
        // A null, empty or whitespace-only consent id returns the default invalid response with no
        // error code or error data.
        if (request.getConsentId() == null || "".equals(request.getConsentId().trim())) {
            if (log.isDebugEnabled()) {
                log.debug("Sending Funds Confirmation retrieval response back with values : " + response);
            }
            return response;
        }
        String consentId = request.getConsentId();
        // The lookup is scoped by client id as well as consent id.
        FundsConfirmationSetupResponse setupResponse = consentMgtService.getConsentByConsentId(consentId, clientId);
        // A failed lookup, of an unknown consent or of another client's, is decided by its error
        // status.
        FundsConfirmationResponseData setupResponseData = setupResponse.getData();
        // The status and expiry checks run only when the lookup returned data and did not flag an
        // error.
        if (setupResponseData != null && !setupResponse.isError()) {
            // Any status other than AUTHORISED fails with 400 and InvalidConsentStatus before
            // expiry is considered.
            if (!FundsConfirmationStatusEnum.AUTHORISED.equals(setupResponseData.getStatus())) {
                if (log.isDebugEnabled()) {
                    log.debug("Consent is not in authorised status for consent id " +
                            setupResponseData.getConsentId());
                }
                errorData.setCode("UK.OBIE.Resource.InvalidConsentStatus");
                errorData.setMessage("The consent is not in authorized state");
                errorData.setUrl(null);
                errorData.setPath(null);
                response.setErrorMessage("The consent is not in authorized state");
                response.setErrorCode(Integer.toString(400));
                response.setErrorData(errorData);
                response.setValidRequest(false);
                return response;
            }
            if (log.isDebugEnabled()) {
                log.debug("Consent is Authorized by User.");
            }
            boolean isConsentExpired = false;
            // isConsentExpired also returns false for null, so this guard only avoids the call.
            if (setupResponseData.getExpirationDateTime() != null) {
                isConsentExpired = isConsentExpired(setupResponseData.getExpirationDateTime());
            }
            // Success requires the stored consent id to equal the requested one and the consent to
            // be unexpired; the account id from the setup response is then copied into the
            // response. If the ids differ and the consent is unexpired, neither branch runs and
            // the default invalid response is returned without an error code.
            if (setupResponseData.getConsentId().equals(consentId) && !isConsentExpired) {
                if (log.isDebugEnabled()) {
                    log.debug("Requested consentID and consentID are matched and consent isn't expired");
                }
                response.setValidRequest(true);
                response.getAccountInfo().setAccountId(setupResponse.getAccountId());
            } else if (isConsentExpired) {
                if (log.isDebugEnabled()) {
                    log.debug("Funds Confirmation validation failed due to expired consent.");
                }
                errorData.setCode("UK.OBIE.Field.Invalid");
                errorData.setMessage("Funds Confirmation validation failed due to expired consent.");
                errorData.setPath("Data.Initiation.Consent-id");
                errorData.setUrl(null);
                response.setErrorMessage("Funds Confirmation validation failed due to expired consent.");
                response.setErrorCode(Integer.toString(400));
                response.setErrorData(errorData);
                response.setValidRequest(false);
                return response;
            }
        } else if (setupResponse.isError()) {
            // BAD_REQUEST maps to 400 with NotFound error data. FORBIDDEN maps to 403 with a
            // message but no ErrorData. Any other error status leaves the default invalid response
            // without a code.
            if ("BAD_REQUEST".equals(setupResponse.getErrorStatus())) {
                if (log.isDebugEnabled()) {
                    log.debug("Consent id sent is invalid");
                }
                errorData.setCode("UK.OBIE.Resource.NotFound");
                errorData.setMessage("The requested consent id is invalid or consent is not in Authorised state");
                errorData.setPath("Data.Initiation.Consent-id");
                errorData.setUrl(null);
                response.setErrorMessage("Invalid funds confirmation consent id.");
                response.setErrorCode(Integer.toString(400));
                response.setErrorData(errorData);
            } else if ("FORBIDDEN".equals(setupResponse.getErrorStatus())) {
                if (log.isDebugEnabled()) {
                    log.debug("Unauthorised user with client id " + setupResponse.getClientId() +
                            " trying to access consent " + request.getConsentId());
                }
                response.setErrorMessage("Invalid funds confirmation consent id.");
                response.setErrorCode(Integer.toString(403));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Sending Funds Confirmation retrieval response back with values : " + response);
        }
        return response;
    }

    /**
     * Validate payment submission retrieval request.
     * {@inheritDoc}
     */
    @Override
    public PaymentConsentValidationResponse validatePaymentSubmissionRetrieval(PaymentRetrievalValidationRequest
                                                                            request)
            throws ConsentMgtException {

        // The valid flag is set only by the branches below.
        PaymentConsentValidationResponse response = new PaymentConsentValidationResponse();

        // StringUtils.isBlank treats null, empty and whitespace-only ids alike; any of them fails
        // with 403 before logging or any lookup.
        if (StringUtils.isBlank(request.getClientId())) {
            // Invalid request
            response.setValid(false);
            response.setErrorCode(Integer.toString(403));
            return response;
        }

        if (log.isDebugEnabled()) {
            log.debug("Received payment submission request validation with : " + request);
        }

        PaymentsConsentMgtService paymentsService = PaymentsConsentMgtServiceImpl.getInstance();

        // Retrieve Consent id
        String consentId = paymentsService.getConsentIdFromPaymentSubmissionUrl(request.getRequestUri());

        // A null result means no consent id could be taken from the submission URI, which gives
        // 400 with NotFound.
        if (consentId == null) {
            ErrorData errorData = new ErrorData();
            log.error("Consent ID is not retrieved from Payment Submission URL: " +
                    request.getRequestUri());
            response.setValid(false);
            errorData.setCode("UK.OBIE.Resource.NotFound");
            errorData.setMessage("The requested payment id is not valid");
            errorData.setPath(null);
            errorData.setUrl(null);
            response.setErrorCode(Integer.toString(400));
            response.setErrorData(errorData);
            return response;
        }

        // Validity depends only on whether the client-scoped lookup reported an error; no status
        // check is made on this path.
        PaymentSetUpResponse setUpResponse =
                paymentsService.getPaymentConsentRequest(consentId, request.getClientId());
        response.setValid(!setUpResponse.isError());

        // Only BAD_REQUEST (400) and FORBIDDEN (403) set an error code; any other error status
        // leaves the response invalid with no code.
        if (setUpResponse.isError()) {
            if ("BAD_REQUEST".equals(setUpResponse.getErrorStatus())) {
                response.setErrorCode(Integer.toString(400));
            } else if ("FORBIDDEN".equals(setUpResponse.getErrorStatus())) {
                response.setErrorCode(Integer.toString(403));
            }
        }

        return response;
    }

    @Override
    public PaymentConsentValidationResponse validatePaymentSubmission(PaymentConsentValidationRequest request)
            throws ConsentMgtException {
        // A null type fails with 400. The exact value FundsConfirmation goes to the funds check,
        // and every other value, file payments included, goes to the single payment check.
        if (request.getRequestType() == null) {
            PaymentConsentValidationResponse validatorResponse = new PaymentConsentValidationResponse();
            validatorResponse.setValid(false);
            validatorResponse.setErrorCode(Integer.toString(400));
            log.error("Invalid request: PaymentType in PaymentConsentValidationRequest is not set");
            return validatorResponse;
        } else if (FUNDS_CONFIRMATION.equals(request.getRequestType())) {
            return validatePaymentFundsConfirmationRequest(request);
        } else {
            return validateSinglePaymentRequest(request);
        }
    }

    /**
     * Validate payment funds confirmation request.
     */
    private PaymentConsentValidationResponse validatePaymentFundsConfirmationRequest(PaymentConsentValidationRequest
                                                                                             request)
            throws ConsentMgtException {

        if (log.isDebugEnabled()) {
            log.debug("Received payment funds confirmation request validation with : " + request);
        }
        // The defaults are invalid and 403, so the early returns for a null payment id or a
        // missing debtor account report 403 unless they change the code.
        PaymentConsentValidationResponse validatorResponse = new PaymentConsentValidationResponse();
        validatorResponse.setValid(false);
        validatorResponse.setErrorCode(Integer.toString(403));
        try {
            PaymentsConsentMgtService consentMgtService = PaymentsConsentMgtServiceImpl.getInstance();
            String consentId = request.getPaymentId();

            // A null payment id returns the default invalid 403 response without any lookup.
            if (consentId == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Sending payment funds confirmation response back with values :  "
                            + validatorResponse.isValid() + " - " + validatorResponse.getErrorCode());
                }
                return validatorResponse;
            }
            PaymentSetUpResponse setupResponse = consentMgtService.getPaymentConsentRequest(consentId,
                    request.getClientId());
            // The error status string is copied as the error code as it stands, so a BAD_REQUEST
            // status yields the code "BAD_REQUEST" rather than "400"; when the status is null, 403
            // is kept.
            if (setupResponse.isError()) {
                log.error("Error retrieving payment initiation request for consent id: " + consentId);
                if (setupResponse.getErrorStatus() != null) {
                    validatorResponse.setErrorCode(setupResponse.getErrorStatus());
                    validatorResponse.setErrorMessage("Error retrieving payment initiation request for consent " +
                            "id: " + consentId);
                }
                return validatorResponse;
            }

            // The user-level consent must exist and carry a debtor account; otherwise the consent
            // is treated as not authorised and the default 403 is returned with a message.
            AdvancedPaymentConsent paymentConsent = consentMgtService.getUserPaymentConsentByConsentId(consentId);
            if (paymentConsent == null || paymentConsent.getDebtorAccount() == null) {
                log.error("Consent is not authorized (debtor account is null) for : " + consentId);
                validatorResponse.setErrorMessage("Consent is not authorized (debtor account is null) for : "
                        + consentId);
                return validatorResponse;
            }

            // Only AUTHORIZED is accepted here, whereas validateSinglePaymentRequest also accepts
            // ACCEPTED_CUSTOMER_PROFILE and CONSUMED.
            boolean isAuthorised = PaymentStatusEnum.AUTHORIZED.equals(setupResponse.getData().getStatus());

            if (!isAuthorised) {
                log.error("The consent is not in authorized state" + consentId);
                // A non-authorised status gives 400 with InvalidConsentStatus; the path and url of
                // the error data are left unset.
                validatorResponse.setErrorMessage("400 BadRequest");
                validatorResponse.setErrorCode(Integer.toString(400));
                ErrorData errorData = new ErrorData();
                errorData.setCode("UK.OBIE.Resource.InvalidConsentStatus");
                errorData.setMessage("The consent is not in authorized state");
                validatorResponse.setErrorData(errorData);
                return validatorResponse;
            } else {
                validatorResponse.setValid(true);
                // On success the code is set to "200", and the payment info, debtor account
                // identification and account id type are derived from the setup response and the
                // user consent.
                validatorResponse.setErrorCode(Integer.toString(200));
                validatorResponse.setPaymentInfo(ValidationUtil.getPaymentFundsConfirmationInfo(setupResponse,
                        paymentConsent));
                validatorResponse.setAccountId(paymentConsent.getDebtorAccount().getIdentification());
                validatorResponse.setAccountIdType(
                        ValidationUtil.getAccountIDType(setupResponse, paymentConsent).toString());
            }

        } catch (ConsentMgtException e) {
            String message = "Error while extracting payment consent details";
            log.error(message, e);
            throw new ConsentMgtException(message, e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Sending payment funds confirmation response back with values :  "
                    + validatorResponse.isValid() + " - " + validatorResponse.getErrorCode());
        }
        return validatorResponse;
    }

    /**
     * Validate payment submission.
     */
    private PaymentConsentValidationResponse validateSinglePaymentRequest(PaymentConsentValidationRequest request)
            throws ConsentMgtException {

        if (log.isDebugEnabled()) {
            log.debug("Received payment submission request validation with : " + request);
        }

        // The response starts invalid with code "400", and every early return that does not
        // override the code keeps that value.
        PaymentConsentValidationResponse validatorResponse = new PaymentConsentValidationResponse();

        ErrorData errorData = new ErrorData();
        validatorResponse.setValid(false);
        validatorResponse.setErrorCode("400");

        try {

            PaymentsConsentMgtService paymentsService = PaymentsConsentMgtServiceImpl.getInstance();
            String consentId = request.getPaymentId();

            // A null payment id skips every check and the default invalid 400 response is returned
            // at the end.
            if (consentId != null) {

                // Multi-authorization info is attached before the setup lookup, so it is present
                // even when later checks fail; it is null when no such data exists or its lookup
                // failed.
                validatorResponse.setMultiAuthorizationInfo(getMultiAuthorizationInfo(consentId));
                PaymentSetUpResponse setUpResponse = paymentsService.getPaymentConsentRequest(consentId,
                        request.getClientId());
                // A lookup error yields 403 only for FORBIDDEN; every other error status keeps the
                // default 400.
                if (setUpResponse.isError()) {
                    log.error("Error retrieving payment initiation request for consent id: " + consentId);
                    if ("FORBIDDEN".equals(setUpResponse.getErrorStatus())) {
                        validatorResponse.setErrorCode(Integer.toString(403));
                    }
                    return validatorResponse;
                }
                AdvancedPaymentConsent advancedPaymentConsent = paymentsService.getUserPaymentConsentByConsentId(
                        consentId);

                // Without a user-level consent holding a debtor account the request fails here,
                // before any payload comparison.
                if(advancedPaymentConsent == null || advancedPaymentConsent.getDebtorAccount() == null){
                    log.error("Debtor Account is NULL");
                    validatorResponse.setValid(false);
                    validatorResponse.setErrorCode(setUpResponse.getErrorStatus());
                    validatorResponse.setErrorMessage("Debtor Account is NULL");
                    return validatorResponse;
                }

                // The payment type is compared exactly, so any other spelling is validated as a
                // non-file payment with a risk check.
                boolean isFilePaymentRequest = FILE_PAYMENTS.equals(request.getPaymentType());

                JSONObject initiationValidationResult = null;
                JSONObject riskValidationResult = null;

                // For file payments only the initiation is compared, and riskValidationResult
                // stays null; the stored payment file is fetched and attached only when the
                // initiation matches.
                if (isFilePaymentRequest) {
                    FilePaymentSubmissionPayloadValidator filePayloadValidator = new
                            FilePaymentSubmissionPayloadValidator();
                    initiationValidationResult = filePayloadValidator.validateInitiation(
                            request.getInitiation(),
                            setUpResponse.getData().getInitiation());

                    if (initiationValidationResult.getBoolean("isValidPayload")) {
                        PaymentFileResponse fileResponse = paymentsService
                                .retrievePaymentsFile(request.getPaymentId(), request.getClientId());
                        validatorResponse.setPaymentFile(fileResponse.getFile());
                    }
                } else {
                    // For other payment types both the initiation and the risk payloads are
                    // compared with those stored at setup.
                    PaymentSubmissionPayloadValidator validator = new PaymentSubmissionPayloadValidator();
                    initiationValidationResult = validator.validateInitiation(
                            request.getInitiation(),
                            setUpResponse.getData().getInitiation());
                    riskValidationResult = validator.validateRisk(request.getRisk(), setUpResponse.getRisk());
                }

                /*
                 * Consent validation
                 */
                boolean isInitiationPayloadsMatching = request.getInitiation() != null &&
                        setUpResponse.getData() != null && setUpResponse.getData().getInitiation() != null &&
                        initiationValidationResult.getBoolean("isValidPayload");
                // Risk is only validated for non-file payments
                boolean isRiskPayloadsMatching = request.getRisk() != null &&
                        setUpResponse.getRisk() != null && riskValidationResult != null &&
                        riskValidationResult.getBoolean("isValidPayload") &&
                        setUpResponse.getData().getPaymentId().equals(consentId);

                // An initiation mismatch is reported first, using the errorCode, errorMsg and
                // errorPath keys from the validator's JSON result, with an empty url.
                if (!isInitiationPayloadsMatching) {
                    log.error("Payment submission data payload is not " +
                            "matching with payment initiation data payload");
                    errorData.setCode(initiationValidationResult.getString("errorCode"));
                    errorData.setMessage(initiationValidationResult.getString("errorMsg"));
                    errorData.setPath(initiationValidationResult.getString("errorPath"));
                    errorData.setUrl("");

                    validatorResponse.setValid(false);
                    validatorResponse.setErrorCode("400");
                    validatorResponse.setErrorData(errorData);

                    return validatorResponse;
                } else if (!isFilePaymentRequest && !isRiskPayloadsMatching) {
                    log.error("Payment submission payload is not matching with payment initiation payload");
                    errorData.setCode(riskValidationResult.getString("errorCode"));
                    errorData.setMessage(riskValidationResult.getString("errorMsg"));
                    errorData.setPath(riskValidationResult.getString("errorPath"));
                    errorData.setUrl("");

                    validatorResponse.setValid(false);
                    validatorResponse.setErrorCode("400");
                    validatorResponse.setErrorMessage("Payment submission " +
                            "payload is not matching with payment initiation payload");
                    validatorResponse.setErrorData(errorData);

                    return validatorResponse;
                }

                // Any one of ACCEPTED_CUSTOMER_PROFILE, AUTHORIZED or CONSUMED counts as
                // authorised for a submission.
                boolean isAuthorised = PaymentStatusEnum.ACCEPTED_CUSTOMER_PROFILE.equals(setUpResponse.getData().getStatus())
                        || PaymentStatusEnum.AUTHORIZED.equals(setUpResponse.getData().getStatus())
                        || PaymentStatusEnum.CONSUMED.equals(setUpResponse.getData().getStatus());

                // Any other status fails with 403, even though the payloads matched.
                if (!isAuthorised) {
                    log.error("Invalid payment consent for id. Payment is not authorized for : ");
                    validatorResponse.setValid(false);
                    validatorResponse.setErrorCode("403");
                    validatorResponse.setErrorMessage("Invalid payment consent for id. "
                            + "Payment is not authorized for : ");
                    return validatorResponse;
                } else {
                    // On success the debtor account identification and its id type, worked out
                    // from both consent records, are returned for the payment.
                    validatorResponse.setValid(true);
                    validatorResponse.setAccountId(advancedPaymentConsent.getDebtorAccount().getIdentification());
                    validatorResponse.setAccountIdType(
                            ValidationUtil.getAccountIDType(setUpResponse, advancedPaymentConsent).toString());
                }
            }
        } catch (ConsentMgtException e) {
            log.error("Error occurred while submitting payment consent ", e);
            throw e;
        }

        if (log.isDebugEnabled()) {
            log.debug("Sending payment submission response back with values :  "
                    + validatorResponse.isValid() + "-" + validatorResponse.getErrorCode());
        }

        return validatorResponse;
    }

    /**
     * Method for retrieving the information related to the multi-authorization accounts for the payment
     *
     * @param consentId Consent ID of the multi-authorization payment
     * @return MultiAuthorizationInfo Object containing the information related to the multi-authorization
     */
    private MultiAuthorizationInfo getMultiAuthorizationInfo(String consentId) {
        // String.format runs only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received Multi Authorization Info request for consentId : %s",
                    consentId));
        }

        // The method returns null when the lookup finds nothing or fails, so callers must accept a
        // missing value.
        MultiAuthorizationInfo authorizationInfo = null;
        MultipleAuthorizationData authorizationData = null;
        try {
            MultipleAuthorizationMgtService mgtService = MultipleAuthorizationMgtServiceImpl.getInstance();
            authorizationData = mgtService.getMultipleAuthorizationByConsentId(consentId);
        } catch (OpenBankingException e) {
            log.error(String.format("Unable to retrieve Multi Authorization Data for consentId : %s", consentId), e);
        }

        if (authorizationData != null) {
            // The stored status, the required and received authorization counts, the authorization
            // expiry and the last update time are copied across.
            authorizationInfo = new MultiAuthorizationInfo(
                    authorizationData.getStatus());
            authorizationInfo.setNumberRequired(authorizationData.getNumberOfFullAuthorizedUsers());
            authorizationInfo.setNumberReceived(authorizationData.getNumberOfAuthorizedUsers());
            authorizationInfo.setExpirationDateTime(authorizationData.getAuthorizationExpiryTime());
            authorizationInfo.setLastUpdateDateTime(authorizationData.getUpdatedTimestamp());
        }

        return authorizationInfo;
    }

    /*
     * Method for checking whether a consent is expired.
     *
     * @param expDateVal : The expiration date
     * @return : true if consent expiration date is prior to the current datetime,
     * false if consent expiration date is null or after the current datetime
     */
    private boolean isConsentExpired(String expDateVal) throws ConsentMgtException {
        // A null or empty value is treated as never expiring. Otherwise the text must parse as an
        // ISO-8601 date-time with an offset.
        if (expDateVal != null && !expDateVal.isEmpty()) {
            try {
                OffsetDateTime expDate = OffsetDateTime.parse(expDateVal);
                // isAfter is strict, so an expiry one minute before now gives true, while an
                // expiry equal to the current instant gives false.
                return OffsetDateTime.now().isAfter(expDate);
            } catch (DateTimeParseException e) {
                log.error("Error occurred while parsing the expiration date : " + expDateVal);
                // A parse failure becomes a ConsentMgtException that propagates out of the account
                // and funds confirmation validations, and is not turned into an invalid response.
                throw new ConsentMgtException("Error occurred while parsing the expiration date.", e);
            }
        }
        return false;
    }
}
