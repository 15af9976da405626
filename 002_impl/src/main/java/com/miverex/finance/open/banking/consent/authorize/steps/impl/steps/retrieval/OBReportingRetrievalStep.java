/*
 * Publishes a consent-retrieval event to the analytics service when management analytics is
 * enabled in the common configuration. For UK consents it sends a payments, accounts or funds
 * confirmation request, and for Berlin consents an accounts or payments request. Each request is
 * marked as needing authorisation and stamped with the same time. Other regions and types publish
 * nothing, and the method returns true on every path, whether or not anything was published.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.retrieval;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentRetrievalStep;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AccountRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.FundsConfirmationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.PaymentRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;
import com.miverex.finance.open.banking.management.information.reporting.common.util.AnalyticsUtil;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

/**
 * Retrieve information to be published to analytics server.
 *
 */
public class OBReportingRetrievalStep implements ConsentRetrievalStep {

    private static final Log log = LogFactory.getLog(OBReportingRetrievalStep.class);

    /**
     * Authorisation status sent with every request this step publishes.
     */
    private static final String AUTHORISATION_REQUIRED = "AuthorisationRequired";

    @Override
    public boolean execute(ConsentData consentData, JSONObject jsonObject) {

        // With analytics disabled the step returns at once, before it reads the region or looks up
        // the reporting service.
        if (!CommonConfigParser.getInstance().isMAEnabled()) {
            return true;
        }

        // Seconds since the epoch, taken once so every request from this call carries the same
        // value.
        long unixTimestamp = Instant.now().getEpochSecond();
        OBReportingDataService reportingDataService = AnalyticsUtil.getAnalyticsDataRetrieverService();
        // The region must be non-null here. It is matched ignoring case, as are the types below,
        // so "uk" and "PAYMENTS" both match.
        if (consentData.getRegion().equalsIgnoreCase("UK")) {
            // The type checks are separate ifs, but a type can equal at most one of these strings,
            // so at most one request is published per call.
            if ("payments".equalsIgnoreCase(consentData.getType())) {

                PaymentRequest paymentRequest = new PaymentRequest();
                paymentRequest.setConsentId(consentData.getConsentId());
                paymentRequest.setUserId(consentData.getUserId());
                paymentRequest.setClientId(consentData.getClientId());
                paymentRequest.setTimestamp(unixTimestamp);
                paymentRequest.setAuthorisationStatus(AUTHORISATION_REQUIRED);
                // Only UK payment requests set multiAuth; the Berlin payment request leaves it
                // unset.
                paymentRequest.setMultiAuth(false);

                reportingDataService.publishPaymentsDataToAnalytics(paymentRequest);
            }
            if ("accounts".equalsIgnoreCase(consentData.getType())) {

                AccountRequest accountRequest = new AccountRequest();
                accountRequest.setConsentId(consentData.getConsentId());
                accountRequest.setUserId(consentData.getUserId());
                accountRequest.setClientId(consentData.getClientId());

                // The reauthorisation flag is read from the response's transactionData entry,
                // which must be a HashMap holding a Boolean. When the entry is absent, reAuth is
                // left unset.
                Map<String, Object> transactionData = (HashMap<String, Object>)
                        jsonObject.get("transactionData");
                if (transactionData != null) {
                    Boolean isReauthorization = (Boolean) transactionData.get("isReauthorization");
                    accountRequest.setReAuth(isReauthorization);
                }

                accountRequest.setAuthorisationStatus(AUTHORISATION_REQUIRED);
                accountRequest.setTimestamp(unixTimestamp);

                reportingDataService.publishAccountsDataToAnalytics(accountRequest);
            }
            if ("fundsconfirmations".equalsIgnoreCase(consentData.getType())) {

                FundsConfirmationRequest fundsConfirmationRequest = new FundsConfirmationRequest();
                fundsConfirmationRequest.setConsentId(consentData.getConsentId());
                fundsConfirmationRequest.setUserId(consentData.getUserId());
                fundsConfirmationRequest.setClientId(consentData.getClientId());
                fundsConfirmationRequest.setAuthorisationStatus(AUTHORISATION_REQUIRED);
                fundsConfirmationRequest.setTimestamp(unixTimestamp);

                reportingDataService.publishFundsConfirmationDataToAnalytics(fundsConfirmationRequest);
            }
        } else if (consentData.getRegion().equalsIgnoreCase("Berlin")) {
            if ("accounts".equalsIgnoreCase(consentData.getType())) {

                AccountRequest accountRequest = new AccountRequest();
                accountRequest.setConsentId(consentData.getConsentId());
                accountRequest.setUserId(consentData.getUserId());
                accountRequest.setClientId(consentData.getClientId());
                accountRequest.setAuthorisationStatus(AUTHORISATION_REQUIRED);
                accountRequest.setTimestamp(unixTimestamp);

                reportingDataService.publishAccountsDataToAnalytics(accountRequest);
            }
            if ("payments".equalsIgnoreCase(consentData.getType())) {

                PaymentRequest paymentRequest = new PaymentRequest();
                paymentRequest.setConsentId(consentData.getConsentId());
                paymentRequest.setUserId(consentData.getUserId());
                paymentRequest.setClientId(consentData.getClientId());
                paymentRequest.setTimestamp(unixTimestamp);
                paymentRequest.setAuthorisationStatus(AUTHORISATION_REQUIRED);

                reportingDataService.publishPaymentsDataToAnalytics(paymentRequest);
            }
        }
        return true;
    }
}
