package com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.persist;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistStep;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AccountRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.FundsConfirmationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.PaymentRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;
import com.miverex.finance.open.banking.management.information.reporting.common.util.AnalyticsUtil;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistence step to publish Open Banking transactional data for management Information reporting.
 */
public class OBReportingPersistenceStep implements ConsentPersistStep {

    private static final Log log = LogFactory.getLog(OBReportingPersistenceStep.class);

    @Override
    public boolean execute(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        // With MA reporting disabled, nothing is published and the step still reports success.
        if (!UKSpecConfigParser.getInstance().isMAEnabled()) {
            return true;
        }

        // Seconds, not milliseconds, since the epoch. A single value is taken so every record from
        // this call carries the same time.
        long unixTimestamp = Instant.now().getEpochSecond();

        // Publishes one management-information record per authorisation to the analytics service.
        // What it sends depends on region and consent type, and it does so only when the UK MA
        // setting is enabled. UK payments, accounts and funds confirmations each map the consent
        // id, user, client, approval and debtor data to their request type. Berlin accounts and
        // payments use the TPP id from step metadata as the client. Every record shares one
        // epoch-second timestamp taken before publishing. The step returns true on every path that
        // completes, so it never blocks the later steps.
        OBReportingDataService OBReportingDataService = AnalyticsUtil.getAnalyticsDataRetrieverService();
        if (consentPersistData.getRegion().equalsIgnoreCase("UK")) {
            if ("payments".equalsIgnoreCase(consentPersistData.getType())) {
                PaymentRequest paymentRequest = new PaymentRequest();
                paymentRequest.setConsentId(consentPersistData.getConsentId());
                paymentRequest.setUserId(consentPersistData.getUserId());
                paymentRequest.setDebtorId((String) metadata.get("account_id"));
                paymentRequest.setAuthorisationStatus(
                        consentPersistData.getApproval());
                // The payment is flagged as multi-authorised only by whether a multiAuthType is
                // stored. The type itself is not checked.
                paymentRequest.setMultiAuth(consentPersistData.getMetadata().
                        get("multiAuthType") != null);
                paymentRequest.setClientId(consentPersistData.getMetadata().get("clientId"));
                paymentRequest.setTimestamp(unixTimestamp);
                OBReportingDataService.publishPaymentsDataToAnalytics(paymentRequest);
            }

            if ("accounts".equalsIgnoreCase(consentPersistData.getType())) {
                AccountRequest accountRequest = new AccountRequest();
                accountRequest.setConsentId(consentPersistData.getConsentId());
                accountRequest.setUserId(consentPersistData.getUserId());
                accountRequest.setClientId(consentPersistData.getMetadata().get("clientId"));
                // The cast passes null through when isReauthorization is absent, leaving the
                // re-auth field null rather than false.
                accountRequest.setReAuth((Boolean) metadata.get("isReauthorization"));
                //The "default" entry is left out of the published account ids.
                List<String> accounts = (List<String>) metadata.get("accountSet");
                // List.remove(Object) drops only the first "default" entry. It does so in place on
                // the list held in metadata, so later steps reading accountSet see it without that
                // entry too.
                accounts.remove("default");
                accountRequest.setDebtorAccountIds(accounts);
                accountRequest.setAuthorisationStatus(consentPersistData.getApproval());
                accountRequest.setTimestamp(unixTimestamp);
                OBReportingDataService.publishAccountsDataToAnalytics(accountRequest);
            }

            if ("fundsconfirmations".equalsIgnoreCase(consentPersistData.getType())) {
                FundsConfirmationRequest fundsConfirmationRequest = new FundsConfirmationRequest();
                fundsConfirmationRequest.setConsentId(consentPersistData.getConsentId());
                fundsConfirmationRequest.setUserId(consentPersistData.getUserId());
                fundsConfirmationRequest.setClientId(consentPersistData.getMetadata().get("clientId"));
                fundsConfirmationRequest.setDebtorId((String) metadata.get("account_id"));
                fundsConfirmationRequest.setAuthorisationStatus(consentPersistData.getApproval());
                fundsConfirmationRequest.setTimestamp(unixTimestamp);
                OBReportingDataService.publishFundsConfirmationDataToAnalytics(fundsConfirmationRequest);
            }
        } else if (consentPersistData.getRegion().equalsIgnoreCase("Berlin")) {
            // Berlin account records are published only when allAccounts is present in the step
            // metadata. Otherwise nothing is sent for Berlin accounts.
            if ("accounts".equalsIgnoreCase(consentPersistData.getType()) && metadata.containsKey("allAccounts")) {
                AccountRequest accountRequest = new AccountRequest();
                accountRequest.setConsentId(consentPersistData.getConsentId());
                accountRequest.setUserId(consentPersistData.getUserId());
                // Unlike the UK branch, the client id comes from tppId in the step metadata, not
                // from the consent's stored clientId.
                accountRequest.setClientId((String)metadata.get("tppId"));
                accountRequest.setDebtorAccountIds((List<String>)metadata.get("allAccounts"));
                accountRequest.setAuthorisationStatus(consentPersistData.getApproval());
                accountRequest.setTimestamp(unixTimestamp);
                OBReportingDataService.publishAccountsDataToAnalytics(accountRequest);
            }

            // Berlin payment records carry no debtor id or multi-auth flag, so those fields stay
            // at the request object's defaults.
            if ("payments".equalsIgnoreCase(consentPersistData.getType())) {
                PaymentRequest paymentRequest = new PaymentRequest();
                paymentRequest.setConsentId(consentPersistData.getConsentId());
                paymentRequest.setUserId(consentPersistData.getUserId());
                paymentRequest.setAuthorisationStatus(consentPersistData.getApproval());
                paymentRequest.setClientId((String)metadata.get("tppId"));
                paymentRequest.setTimestamp(unixTimestamp);
                OBReportingDataService.publishPaymentsDataToAnalytics(paymentRequest);
            }
        }

        // Regions other than UK and Berlin, and types not matched above, fall through to here
        // having published nothing.
        return true;
    }

}
