/*
 * Builds the data maps the UK consent page shows for account, payment and funds confirmation
 * consents. Each of the three methods first takes the consent id from the request object through
 * getConsentId. It then looks up the matching UK consent management service from the thread's
 * Carbon context, loads the consent for that id and the client id, and copies selected fields into
 * a new map. The IS_ERROR entry reports the outcome: "false" when the map is complete, otherwise
 * an error text from getConsentId, the service response or the caught ConsentMgtException.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.retreival;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.*;

/**
 * Consent retrieve handler for the UK specification: loads the account, payment or funds
 * confirmation consent named by the request object's openbanking_intent_id claim from the UK
 * consent management services.
 */
public class UKConsentRetrieveHandler extends ConsentRetrieveHandler {

    private static final Log log = LogFactory.getLog(UKConsentRetrieveHandler.class);

    @Override
    public Map<String, Object> getAccountDataSet(ConsentData consentData) {

        Map<String, Object> accountDataSet = new HashMap<>();
        // getConsentId writes IS_ERROR into this same map when no id is found, so the early return
        // below already carries the error.
        String consentId = getConsentId(consentData, accountDataSet);
        if (consentId == null) {
            return accountDataSet;
        }
        // The service is fetched from the thread's Carbon context on each call rather than held in
        // a field.
        AccountsConsentMgtService accountsConsentMgtService = (AccountsConsentMgtService) PrivilegedCarbonContext
                .getThreadLocalCarbonContext().getOSGiService(AccountsConsentMgtService.class, null);
        try {
            AccountSetupResponse accountSetupResponse = accountsConsentMgtService
                    .getAccountConsents(consentId, consentData.getClientId());
            // An error response contributes only its error status as the IS_ERROR value; no
            // consent fields are added.
            if (accountSetupResponse.isError()) {
                accountDataSet.put(IS_ERROR, accountSetupResponse.getErrorStatus());
                return accountDataSet;
            }
            AccountResponseData responseData = accountSetupResponse.getAccountResponseData();
            // An authorised consent is authorised again: the accounts chosen before are preselected.
            boolean isReauthorization = AUTHORIZED.equals(responseData.getStatus().toString());
            // Permissions are turned into their toString forms, so the page receives a plain list
            // of strings.
            accountDataSet.put(PERMISSIONS, responseData.getPermissions().stream().map(Object::toString)
                    .collect(Collectors.toList()));
            accountDataSet.put(EXPIRATION_DATE_TIME, responseData.getExpirationDateTime());
            accountDataSet.put(TRANSACTION_FROM_DATE_TIME, responseData.getTransactionFromDateTime());
            accountDataSet.put(TRANSACTION_TO_DATE_TIME, responseData.getTransactionToDateTime());
            accountDataSet.put(IS_REAUTHORIZATION, isReauthorization);
            // Preselected accounts are added only for a reauthorisation whose response holds
            // account ids, and they are copied into a new ArrayList. Later changes to the map's
            // list therefore do not touch the response's collection.
            if (isReauthorization && accountSetupResponse.getAccountIds() != null) {
                accountDataSet.put(REAUTH_SELECTED_ACCOUNT, new ArrayList<>(accountSetupResponse.getAccountIds()));
                // The account update flag from the UK settings is added only together with the
                // preselected accounts, so a first authorisation has no such entry.
                accountDataSet.put(IS_REAUTH_ACCOUNT_UPDATE_ENABLED,
                        UKSpecConfigParser.getInstance().isConsentReAuthAccountUpdateEnabled());
            }
            // The specification version the consent was created under is passed on with the
            // consent id.
            accountDataSet.put(SPEC_VERSION, accountSetupResponse.getCreatedSpecVersion());
            accountDataSet.put(CONSENT_ID, consentId);
            accountDataSet.put(IS_ERROR, "false");
        } catch (ConsentMgtException e) {
            log.error("Error while retrieving account consent " + consentId, e);
            accountDataSet.put(IS_ERROR, "Error while retrieving account consent");
        }
        return accountDataSet;
    }

    @Override
    public Map<String, Object> getPaymentDataSet(ConsentData consentData) {

        Map<String, Object> paymentDataSet = new HashMap<>();
        String consentId = getConsentId(consentData, paymentDataSet);
        if (consentId == null) {
            return paymentDataSet;
        }
        PaymentsConsentMgtService paymentsConsentMgtService = (PaymentsConsentMgtService) PrivilegedCarbonContext
                .getThreadLocalCarbonContext().getOSGiService(PaymentsConsentMgtService.class, null);
        try {
            PaymentSetUpResponse paymentSetUpResponse = paymentsConsentMgtService
                    .getPaymentConsentRequest(consentId, consentData.getClientId());
            if (paymentSetUpResponse.isError()) {
                paymentDataSet.put(IS_ERROR, paymentSetUpResponse.getErrorStatus());
                return paymentDataSet;
            }
            // This path expects the response data and its initiation to be present. The instructed
            // amount, creditor account and debtor account below are each optional and are simply
            // left out of the map when absent.
            ResponseData responseData = paymentSetUpResponse.getData();
            Initiation initiation = responseData.getInitiation();
            paymentDataSet.put(PAYMENT_TYPE, paymentSetUpResponse.getPaymentType());
            paymentDataSet.put(INSTRUCTION_IDENTIFICATION, initiation.getInstructionIdentification());
            paymentDataSet.put(END_TO_END_IDENTIFICATION, initiation.getEndToEndIdentification());
            if (initiation.getInstructedAmount() != null) {
                // Amount and currency always go in together, since both come from the one
                // instructed amount object.
                paymentDataSet.put(INSTRUCTED_AMOUNT, initiation.getInstructedAmount().getAmount());
                paymentDataSet.put(INSTRUCTED_CURRENCY, initiation.getInstructedAmount().getCurrency());
            }
            if (initiation.getCreditorAccount() != null) {
                paymentDataSet.put(CREDITOR_ACCOUNT_ID, initiation.getCreditorAccount().getIdentification());
                paymentDataSet.put(CREDITOR_ACCOUNT_NAME, initiation.getCreditorAccount().getName());
                paymentDataSet.put(CREDITOR_ACCOUNT_SCHEME_NAME, initiation.getCreditorAccount().getSchemeName());
            }
            // A debtor account set by the TPP is the only account the user may pay from.
            if (initiation.getDebtorAccount() != null) {
                paymentDataSet.put(DEBTOR_ACCOUNT, initiation.getDebtorAccount().getIdentification());
            }
            // A payment that any of several users may authorise opens a multiple authorization
            // session, which expires after the configured number of days.
            if (responseData.getAuthorisation() != null && DEFAULT_MULTIPLE_AUTHORIZATION_TYPE
                    .equals(responseData.getAuthorisation().getAuthorisationType())) {
                paymentDataSet.put(MULTI_AUTH_TYPE, DEFAULT_MULTIPLE_AUTHORIZATION_TYPE);
                // The expiry is an absolute epoch time in milliseconds, stored as a string. The
                // setting must be a whole number of days for Long.parseLong. With the setting "3"
                // and a current time of 1,000 ms, it is 1,000 + 3 × 86,400,000 = 259,201,000.
                paymentDataSet.put(MULTI_AUTH_EXPIRY, String.valueOf(System.currentTimeMillis() + TimeUnit.DAYS
                        .toMillis(Long.parseLong(UKSpecConfigParser.getInstance()
                                .getMultipleAuthorizationExpiryTime()))));
            }
            paymentDataSet.put(SPEC_VERSION, paymentSetUpResponse.getCreatedSpecVersion());
            paymentDataSet.put(CONSENT_ID, consentId);
            // IS_ERROR is set to "false" only after every payment field has been added.
            paymentDataSet.put(IS_ERROR, "false");
        } catch (ConsentMgtException e) {
            log.error("Error while retrieving payment consent " + consentId, e);
            paymentDataSet.put(IS_ERROR, "Error while retrieving payment consent");
        }
        return paymentDataSet;
    }

    @Override
    public Map<String, Object> getFundsConfirmationDataSet(ConsentData consentData) {

        Map<String, Object> fundsDataSet = new HashMap<>();
        String consentId = getConsentId(consentData, fundsDataSet);
        if (consentId == null) {
            return fundsDataSet;
        }
        FundsConfirmationConsentMgtService fundsConfirmationConsentMgtService =
                (FundsConfirmationConsentMgtService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                        .getOSGiService(FundsConfirmationConsentMgtService.class, null);
        try {
            FundsConfirmationSetupResponse setupResponse = fundsConfirmationConsentMgtService
                    .getConsentByConsentId(consentId, consentData.getClientId());
            if (setupResponse.isError()) {
                fundsDataSet.put(IS_ERROR, setupResponse.getErrorStatus());
                return fundsDataSet;
            }
            FundsConfirmationResponseData responseData = setupResponse.getData();
            // As for accounts, a consent that is already authorised is marked as a
            // reauthorisation, but no accounts are preselected for funds confirmation.
            boolean isReauthorization = AUTHORIZED.equals(responseData.getStatus().toString());
            DebtorAccount debtorAccount = responseData.getDebtorAccount();
            fundsDataSet.put(FUNDS_CONF_EXPIRATION_DATE_TIME, responseData.getExpirationDateTime());
            // The debtor account must be present here. Its identification goes into the map twice,
            // under IDENTIFICATION and under DEBTOR_ACCOUNT.
            fundsDataSet.put(IDENTIFICATION, debtorAccount.getIdentification());
            fundsDataSet.put(SCHEME_NAME, debtorAccount.getSchemeName());
            fundsDataSet.put(ACCOUNT_NAME, debtorAccount.getName());
            fundsDataSet.put(DEBTOR_ACCOUNT, debtorAccount.getIdentification());
            fundsDataSet.put(IS_REAUTHORIZATION, isReauthorization);
            fundsDataSet.put(SPEC_VERSION, setupResponse.getCreatedSpecVersion());
            fundsDataSet.put(CONSENT_ID, consentId);
            fundsDataSet.put(IS_ERROR, "false");
        } catch (ConsentMgtException e) {
            // A service failure is logged with the consent id and replaced by a generic error
            // text, so the exception does not leave this method.
            log.error("Error while retrieving funds confirmation consent " + consentId, e);
            fundsDataSet.put(IS_ERROR, "Error while retrieving funds confirmation consent");
        }
        return fundsDataSet;
    }

    /**
     * Reads the consent id from the openbanking_intent_id claim the request object asks for
     * (claims.id_token or claims.userinfo). When there is none, the data set gets an error.
     */
    private String getConsentId(ConsentData consentData, Map<String, Object> dataSet) {
        // Without a request object, the method goes straight to the not-found error below.
        if (consentData.getRequestObject() != null) {
            try {
                Map<String, Object> claims = SignedJWT.parse(consentData.getRequestObject()).getJWTClaimsSet()
                        .getJSONObjectClaim(CLAIMS);
                if (claims != null) {
                    // The first member that holds an intent request with a non-null value wins.
                    // Members that are not maps, or whose intent entry is not a map, are skipped.
                    for (Object claim : claims.values()) {
                        Object intent = claim instanceof Map ? ((Map) claim).get(OPENBANKING_INTENT_ID) : null;
                        if (intent instanceof Map && ((Map) intent).get(VALUE) != null) {
                            // The value is cast to String, so a claim value of another type throws
                            // ClassCastException out of the calling data set method.
                            return (String) ((Map) intent).get(VALUE);
                        }
                    }
                }
            } catch (ParseException e) {
                // A request object that can't be parsed is only logged; the method then records
                // the same not-found error as when no claim matches.
                log.error("Error while parsing the request object", e);
            }
        }
        dataSet.put(IS_ERROR, "Consent id not found in the request object");
        return null;
    }
}
