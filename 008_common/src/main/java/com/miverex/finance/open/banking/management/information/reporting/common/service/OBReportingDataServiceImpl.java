/*
 * Turns each request model into a databridge Event on its own input stream at version 1.0.0 and
 * hands it to one shared OpenBankingAnalyticsDataPublisher. Every publish method builds a
 * positional Object[] payload, derives the stream id from the stream name and version, leaves meta
 * and correlation data null, then calls publish. The publisher is a static field created by
 * getInstance, so getInstance must run before any publish method, or publish is called on null.
 * Accounts and app registration flatten id lists into one comma-joined string, and API invocations
 * without an HTTP method are skipped.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.service;

import com.miverex.finance.open.banking.management.information.reporting.common.OpenBankingAnalyticsDataPublisher;
import com.miverex.finance.open.banking.management.information.reporting.common.model.APIInvocationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AccountRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AppRegistrationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AuthenticationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.FundsConfirmationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.PaymentRequest;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.databridge.commons.Event;
import org.wso2.carbon.databridge.commons.utils.DataBridgeCommonsUtils;

/**
 * Implementation class of the Analytics Data Retriever service of Open Banking.
 */
public class OBReportingDataServiceImpl implements OBReportingDataService {

    private static final Log log = LogFactory.getLog(OBReportingDataServiceImpl.class);

    // Version of the input streams the events are published to.
    private static final String INPUT_STREAM_VERSION = "1.0.0";
    /**
     * Stream names, one per publish method; each is paired with INPUT_STREAM_VERSION to form that
     * event's stream id.
     */
    private static final String SP_PAYMENTS_INPUT_STREAM = "PaymentInputStream";
    private static final String SP_ACCOUNTS_INPUT_STREAM = "AccountsInputStream";
    private static final String SP_FUNDS_CONFIRMATION_INPUT_STREAM = "FundsConfirmationInputStream";
    private static final String SP_AUTH_INPUT_STREAM = "AuthenticationInputStream";
    private static final String SP_APP_REG_INPUT_STREAM = "AppRegInputStream";
    private static final String SP_API_DATA_INPUT_STREAM = "APIInputStream";

    /**
     * Request-type values written into the payments, accounts and funds-confirmation payloads; the
     * authentication event takes its type from the request instead.
     */
    private static final String SP_INPUT_REQUEST_TYPE_PAYMENTS = "payments";
    private static final String SP_INPUT_REQUEST_TYPE_ACCOUNTS = "accounts";
    private static final String SP_INPUT_REQUEST_TYPE_FUNDS_CONFIRMATION = "fundsconfirmations";

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static final OBReportingDataServiceImpl analyticsDataRetriever = new OBReportingDataServiceImpl();

    /**
     * Null until the first getInstance call; volatile so a publisher assigned on one thread is
     * visible to the publish methods on others.
     */
    private static volatile OpenBankingAnalyticsDataPublisher openBankingAnalyticsDataPublisher;

    /**
     * Creates the publisher on the first call, then returns the eager singleton; later calls only
     * return it.
     */
    public static OBReportingDataServiceImpl getInstance() {
        if(openBankingAnalyticsDataPublisher == null){
            openBankingAnalyticsDataPublisher = new OpenBankingAnalyticsDataPublisher();
        }
        return analyticsDataRetriever;
    }

    @Override
    public void publishPaymentsDataToAnalytics(PaymentRequest paymentRequest) {
        // Slots are positional, so the receiver reads each attribute by index; the request-type
        // constant sits at index 11, after the authorisation status, and the 17 values must keep
        // this order.
        Object[] payload = {paymentRequest.getConsentId(), paymentRequest.getUserId(), paymentRequest.getTPPId(),
                paymentRequest.getClientId(), paymentRequest.getCreditorId(), paymentRequest.getDebtorId(),
                paymentRequest.isMultiAuth(), paymentRequest.getPaymentType(), paymentRequest.getCurrency(),
                paymentRequest.getNoOfTransactions(), paymentRequest.getAuthorisationStatus(),
                SP_INPUT_REQUEST_TYPE_PAYMENTS, paymentRequest.getLocalInstrument(), paymentRequest.getAmount(),
                paymentRequest.getPaymentSubmissionId(), paymentRequest.getTimestamp(),
                paymentRequest.getMultiAuthUsers()};

        Event event = new Event();
        // Combines the stream name with the shared version into the id that selects the receiving
        // stream.
        event.setStreamId(DataBridgeCommonsUtils.generateStreamId(SP_PAYMENTS_INPUT_STREAM, INPUT_STREAM_VERSION));
        // No meta or correlation attributes are sent; every value travels in the payload.
        event.setMetaData(null);
        event.setCorrelationData(null);
        event.setPayloadData(payload);

        openBankingAnalyticsDataPublisher.publish(event);
    }

    @Override
    public void publishAccountsDataToAnalytics(AccountRequest accountRequest) {
        // Stays null when the request has no or an empty debtor account list. Several ids are joined
        // with commas, so ["a1","a2"] gives "a1,a2". A single id is used as it is.
        String debtorId = null;
        List<String> debtorAccountIds = accountRequest.getDebtorAccountIds();
        if (debtorAccountIds != null && !debtorAccountIds.isEmpty()) {
            if (debtorAccountIds.size() > 1) {
                debtorId = String.join(",", debtorAccountIds);
            } else {
                debtorId = debtorAccountIds.get(0);
            }
        }
        // The joined or single debtor id takes slot 4, and the re-authorisation flag follows the
        // request-type constant.
        Object[] payload = {accountRequest.getConsentId(), accountRequest.getUserId(), accountRequest.getTPPId(),
                accountRequest.getClientId(), debtorId, accountRequest.getAuthorisationStatus(),
                SP_INPUT_REQUEST_TYPE_ACCOUNTS, accountRequest.isReAuth(), accountRequest.getTimestamp()};

        Event event = new Event();
        event.setStreamId(DataBridgeCommonsUtils.generateStreamId(SP_ACCOUNTS_INPUT_STREAM, INPUT_STREAM_VERSION));
        event.setMetaData(null);
        event.setCorrelationData(null);
        event.setPayloadData(payload);

        openBankingAnalyticsDataPublisher.publish(event);
    }

    @Override
    public void publishFundsConfirmationDataToAnalytics(FundsConfirmationRequest fundsConfirmationRequest) {
        // Eight values, shaped like the accounts payload without the re-authorisation flag; the
        // debtor id comes straight from the request rather than from a list.
        Object[] payload = {fundsConfirmationRequest.getConsentId(), fundsConfirmationRequest.getUserId(),
                fundsConfirmationRequest.getTPPId(), fundsConfirmationRequest.getClientId(),
                fundsConfirmationRequest.getDebtorId(),fundsConfirmationRequest.getAuthorisationStatus(),
                SP_INPUT_REQUEST_TYPE_FUNDS_CONFIRMATION, fundsConfirmationRequest.getTimestamp()};
        Event event = new Event();
        event.setStreamId(DataBridgeCommonsUtils.generateStreamId(SP_FUNDS_CONFIRMATION_INPUT_STREAM,
                INPUT_STREAM_VERSION));
        event.setMetaData(null);
        event.setCorrelationData(null);
        event.setPayloadData(payload);

        openBankingAnalyticsDataPublisher.publish(event);
    }

    @Override
    public void publishAuthenticationDataToAnalytics(AuthenticationRequest authenticationRequest) {
        // Unlike the other events there is no TPP or client id, and the request type is read from
        // the request rather than taken from a constant.
        Object[] payload = {authenticationRequest.getConsentId(), authenticationRequest.getUserId(),
                authenticationRequest.getAuthenticationStep(), authenticationRequest.getAuthenticationStatus(),
                authenticationRequest.getRequestType(), authenticationRequest.getAuthenticationApproach(),
                authenticationRequest.getUserAgent(), authenticationRequest.getTimestamp()};
        Event event = new Event();
        event.setStreamId(DataBridgeCommonsUtils.generateStreamId(SP_AUTH_INPUT_STREAM,
                INPUT_STREAM_VERSION));
        event.setMetaData(null);
        event.setCorrelationData(null);
        event.setPayloadData(payload);

        openBankingAnalyticsDataPublisher.publish(event);
    }

    @Override
    public void publishAPIInvocationDataToAnalytics(APIInvocationRequest apiInvocationRequest) {

        // Returns before any event is built, so the invocation is dropped with nothing published
        // and nothing logged.
        if (apiInvocationRequest.getHttpMethod() == null) {
            return;
        }

        // Sixteen values; the timing fields and backend latency are passed on as the request
        // returns them, with nothing computed here.
        Object[] payload = {apiInvocationRequest.getConsentId(), apiInvocationRequest.getTPPId(),
                apiInvocationRequest.getClientId(), apiInvocationRequest.getUserAgent(),
                apiInvocationRequest.getStatusCode(), apiInvocationRequest.getStatusMessage(),
                apiInvocationRequest.getHttpMethod(), apiInvocationRequest.getResponsePayloadSize(),
                apiInvocationRequest.getRequestExqStartTime(), apiInvocationRequest.getBackendReqStartTime(),
                apiInvocationRequest.getBackendReqEndTime(), apiInvocationRequest.getBackendLatency(),
                apiInvocationRequest.getElectedResource(), apiInvocationRequest.getAuthorisationStatus(),
                apiInvocationRequest.getApiName(), apiInvocationRequest.getTimestamp()};


        Event event = new Event();
        event.setStreamId(DataBridgeCommonsUtils.generateStreamId(SP_API_DATA_INPUT_STREAM,
                INPUT_STREAM_VERSION));
        event.setMetaData(null);
        event.setCorrelationData(null);
        event.setPayloadData(payload);

        openBankingAnalyticsDataPublisher.publish(event);
    }

    @Override
    public void publishAppRegistrationDataToAnalytics(AppRegistrationRequest appRegistrationRequest) {

        // The roles list must be non-null; an empty one leaves the roles null. Several roles are
        // joined with commas, so ["AISP","PISP"] gives "AISP,PISP".
        String appRoles = null;
        List<String> registrationRequestAppRoles = appRegistrationRequest.getAppRoles();
        // Checks size greater than one first, so a single role goes to get(0) unjoined, and an
        // empty list reaches neither branch.
        if (registrationRequestAppRoles.size() > 1) {
            appRoles = String.join(",", registrationRequestAppRoles);
        } else if (!registrationRequestAppRoles.isEmpty()) {
            appRoles = registrationRequestAppRoles.get(0);
        }

        // The joined roles take slot 2, between the environment and the app name.
        Object[] payload = {appRegistrationRequest.getAppSoftwareId(), appRegistrationRequest.getAppEnvironment(),
                appRoles, appRegistrationRequest.getAppName(), appRegistrationRequest.getClientId(),
                appRegistrationRequest.getAppStatus(), appRegistrationRequest.getTimestamp()};
        Event event = new Event();
        event.setStreamId(DataBridgeCommonsUtils.generateStreamId(SP_APP_REG_INPUT_STREAM,
                INPUT_STREAM_VERSION));
        event.setMetaData(null);
        event.setCorrelationData(null);
        event.setPayloadData(payload);

        openBankingAnalyticsDataPublisher.publish(event);
    }
}
