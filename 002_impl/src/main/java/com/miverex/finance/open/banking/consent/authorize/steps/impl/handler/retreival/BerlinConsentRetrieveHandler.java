/*
 * Builds the data shown at the Berlin authorisation step by reading an existing account or payment
 * consent from OSGi consent services. Both data-set methods first call extractConsentId to take
 * the consent id from an "ais:" or "pis:" scope into consentData, fetch the stored consent by that
 * id and the client id, and reject it when its stored PSU id differs from the logged-in user after
 * both are stripped of user store and tenant domains. Account data is returned as named map
 * entries with IBAN arrays; payment data is returned as display lines per payment plus a payment
 * type. Problems are reported through the map's "isError" entry, and funds confirmation yields
 * null.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.retreival;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.identity.utils.OBIdentityUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountReference;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.PaymentsConsentMgtService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.wso2.carbon.context.PrivilegedCarbonContext;

/**
 * Consent Retrieve handler class for berlin data.
 */
public class BerlinConsentRetrieveHandler extends ConsentRetrieveHandler {
    private static final Log logger = LogFactory.getLog(BerlinConsentRetrieveHandler.class);

    @Override
    public Map<String, Object> getAccountDataSet(ConsentData consentData) {

        // Unlike the payment method, this map gets no "isError" default, so a successful result
        // has no "isError" key.
        Map<String, Object> accountDataSet = new HashMap<>();

        try {

            //initiating consentId retriever object
            AccountConsentIdentifier accountConsentIdentifier = new AccountConsentIdentifier();

            // The boolean result is ignored; when no "ais:" or "pis:" scope exists, the consent id
            // already held in consentData is used unchanged.
            extractConsentId(consentData);
            String tppUniqueId = consentData.getClientId();
            String consentId = consentData.getConsentId();

            String psuId = consentData.getUserId();
            accountConsentIdentifier.setConsentId(consentId);
            accountConsentIdentifier.setTPPUniqueId(tppUniqueId);

            AccountsConsentMgtService accountsConsentMgtService = (AccountsConsentMgtService) PrivilegedCarbonContext
                    .getThreadLocalCarbonContext().getOSGiService(AccountsConsentMgtService.class, null);

            // The stored consent is looked up by the pair of consent id and TPP unique id, the
            // latter being the requesting client id.
            AccountResource accountResource = accountsConsentMgtService.getAccountConsent(accountConsentIdentifier);
            AccountConsent accountConsent = accountResource.getAccountConsent();

            // The ownership check runs only when the stored consent already has a PSU id; a
            // consent without one is shown to any logged-in user.
            if (accountResource.getPSUId() != null) {
                String strippedPsuIDFromAccountResource = OBIdentityUtil.removeUserStoreDomainAndTenantDomain(
                        accountResource.getPSUId());
                String strippedPsuIDFromConsentData = OBIdentityUtil.removeUserStoreDomainAndTenantDomain(psuId);

                // Comparing stripped ids lets the same user match even when one id carries a user
                // store or tenant domain and the other does not.
                if (!strippedPsuIDFromAccountResource.equals(strippedPsuIDFromConsentData)) {
                    logger.info("PSU-ID of the consent does not match with the logged in user");
                    accountDataSet.put("isError", "PSU-ID of the consent does not match with the logged in user");
                    return accountDataSet;
                }
            }

            // Each list becomes an array of IBAN strings, or null when the consent has no such
            // list.
            accountDataSet.put("Accounts", createIBANArray(accountConsent.getAccounts()));
            accountDataSet.put("Balances", createIBANArray(accountConsent.getBalances()));
            accountDataSet.put("Transactions", createIBANArray(accountConsent.getTransactions()));
            accountDataSet.put("Validtill", accountConsent.getValidUntil());
            accountDataSet.put("Frequency", accountConsent.getFrequencyPerDay());
            accountDataSet.put("CombinedService", accountConsent.getCombinedServiceIndicator());
            accountDataSet.put("RecurringIndicator", accountConsent.getRecurringIndicator());

            accountDataSet.put("TPPUniqueID", accountResource.getTPPUniqueId());
            accountDataSet.put("PSUUniqueID", accountResource.getPSUId());
            accountDataSet.put("LastActionDate", accountResource.getLastActionDate());
            // These three values are converted with toString, so a null status or permission
            // throws here rather than being stored as null.
            accountDataSet.put("TransactionStatus", accountResource.getTransactionStatus().toString());
            accountDataSet.put("ConsentStatus", accountResource.getConsentStatus().toString());
            accountDataSet.put("Permission", accountResource.getPermission().toString());

            accountDataSet.put("consent_id", consentId);
        } catch (ConsentMgtException e) {

            logger.info("Error while getting account data from request", e);
            accountDataSet.put("isError", "Error while getting account data from request");
        }
        return accountDataSet;
    }

    private JSONArray createIBANArray(List<AccountReference> data) {
        // A null list is kept as null so the absence of that access type stays distinguishable
        // from an empty list.
        if (data == null) {
            return null;
        }
        JSONArray jsonData = new JSONArray();
        for (AccountReference accountReference : data) {
            String iban = accountReference.getIban();
            // References with no IBAN are skipped, so the array can be shorter than the input list
            // or empty.
            if (iban != null) {
                jsonData.add(iban);
            }
        }
        return jsonData;
    }

    @Override
    public Map<String, Object> getPaymentDataSet(ConsentData consentData) {

        Map<String, Object> paymentDataSet = new HashMap<>();
        // Starts as "false" and is replaced by a message on any failure, matching the convention
        // read by callers.
        paymentDataSet.put("isError", "false");

        // Stays "payment" unless a single payment has a frequency or the data holds more than one
        // payment.
        String paymentType = "payment";

        try {
            extractConsentId(consentData);
            String tppUniqueId = consentData.getClientId();
            String consentId = consentData.getConsentId();
            String psuId = consentData.getUserId();

            PaymentsConsentMgtService paymentsConsentMgtService = (PaymentsConsentMgtService) PrivilegedCarbonContext
                    .getThreadLocalCarbonContext().getOSGiService(PaymentsConsentMgtService.class, null);

            // The payment consent is looked up by consent id and TPP unique id, mirroring the
            // account lookup.
            PaymentSetupResponse paymentSetupResponse = paymentsConsentMgtService
                    .getPaymentConsentRequest(consentId, tppUniqueId);

            List<JSONArray> paymentInitiationDataList = new ArrayList<JSONArray>();

            // A null response and a response flagged as an error both stop here; a flagged
            // response supplies its own error message.
            if (paymentSetupResponse == null || paymentSetupResponse.isError()) {
                logger.error("Error while retrieving payment data");
                if (paymentSetupResponse != null) {
                    paymentDataSet.put("isError", paymentSetupResponse.getErrorMessage());
                } else {
                    paymentDataSet.put("isError", "Error while retrieving payment data");
                }
                return paymentDataSet;
            }

            if (paymentSetupResponse.getPSUId() != null) {
                String strippedPsuIDFromPaymentSetupResponse = OBIdentityUtil.removeUserStoreDomainAndTenantDomain(
                        paymentSetupResponse.getPSUId());
                String strippedPsuIDFromConsentData = OBIdentityUtil.removeUserStoreDomainAndTenantDomain(
                        psuId);

                if (!strippedPsuIDFromPaymentSetupResponse.equals(strippedPsuIDFromConsentData)) {
                    logger.info("PSU-ID of the consent does not match with the logged in user");
                    paymentDataSet.put("isError", "PSU-ID of the consent does not match with the logged in user");
                    return paymentDataSet;
                }
            }

            // A bulk payment holds one request body per payment.
            List<PaymentInitiationRequestBody> paymentInitiationRequestBodies = paymentSetupResponse.getData();
            if (paymentInitiationRequestBodies != null) {
                // The first body is read up front because both the single-payment branch and the
                // debtor IBAN of every bulk entry use it.
                PaymentInitiationRequestBody paymentInitiationRequestBody = paymentInitiationRequestBodies.isEmpty() ?
                        null : paymentInitiationRequestBodies.get(0);

                if (paymentInitiationRequestBodies.size() == 1) {
                    JSONArray paymentInitiationData = new JSONArray();
                    // Each entry is a list of "label : value" display lines; the five lines up to
                    // creditor IBAN are always added.
                    paymentInitiationData.add("Instructed Amount : " +
                            paymentInitiationRequestBody.getInstructedAmount().getContent());
                    paymentInitiationData.add("Instructed Currency : " +
                            paymentInitiationRequestBody.getInstructedAmount().getCurrency());
                    paymentInitiationData.add("Debtor iban : " +
                            paymentInitiationRequestBody.getDebtorAccount().getIban());
                    paymentInitiationData.add("Creditor Name : " +
                            paymentInitiationRequestBody.getCreditorName());
                    paymentInitiationData.add("Creditor iban : " +
                            paymentInitiationRequestBody.getCreditorAccount().getIban());

                    if (paymentInitiationRequestBody.getRemittanceInformationUnstructured() != null) {
                        paymentInitiationData.add("Remittance Information Unstructured : " +
                                paymentInitiationRequestBody.getRemittanceInformationUnstructured());
                    }

                    if (paymentInitiationRequestBody.getStartDate() != null) {
                        paymentInitiationData.add("Start Date : " +
                                paymentInitiationRequestBody.getStartDate());
                    }

                    if (paymentInitiationRequestBody.getExecutionRule() != null) {
                        paymentInitiationData.add("Execution Rule : " +
                                paymentInitiationRequestBody.getExecutionRule());
                    }

                    if (paymentInitiationRequestBody.getDayOfExecution() != null) {
                        paymentInitiationData.add("Day of Execution : " +
                                paymentInitiationRequestBody.getDayOfExecution());
                    }

                    // A frequency alone marks the payment as periodic, for example "Frequency :
                    // Monthly" sets the type to "periodic payment".
                    if (paymentInitiationRequestBody.getFrequency() != null) {
                        paymentInitiationData.add("Frequency : " +
                                paymentInitiationRequestBody.getFrequency());
                        paymentType = "periodic payment";
                    }
                    // "linebreak" is added as the last line of each entry as a separator marker,
                    // not as payment data.
                    paymentInitiationData.add("linebreak");
                    paymentInitiationDataList.add(paymentInitiationData);
                } else {
                    if (!paymentInitiationRequestBodies.isEmpty()) {
                        // More than one body is a bulk payment, giving one display entry per body
                        // with only amount, currency, IBANs, creditor name and remittance
                        // information.
                        paymentType = "bulk payments";
                        List<PaymentInitiationRequestBody> paymentsList = paymentInitiationRequestBodies;
                        for (PaymentInitiationRequestBody payment: paymentsList) {
                            JSONArray paymentInitiationData = new JSONArray();
                            paymentInitiationData.add("Instructed Amount : " +
                                    payment.getInstructedAmount().getContent());
                            paymentInitiationData.add("Instructed Currency : " +
                                    payment.getInstructedAmount().getCurrency());
                            paymentInitiationData.add("Debtor iban : " +
                                    paymentInitiationRequestBody.getDebtorAccount().getIban());
                            paymentInitiationData.add("Creditor Name : " +
                                    payment.getCreditorName());
                            paymentInitiationData.add("Creditor iban : " +
                                    payment.getCreditorAccount().getIban());

                            if (payment.getRemittanceInformationUnstructured() != null) {
                                paymentInitiationData.add("Remittance Information Unstructured : " +
                                        payment.getRemittanceInformationUnstructured());
                            }
                            paymentInitiationData.add("linebreak");
                            paymentInitiationDataList.add(paymentInitiationData);
                        }

                    } else {
                        // An empty body list leaves paymentInitiationDataList empty, but the data
                        // set is still returned with "isError" still "false".
                        logger.error("Empty bulk payment list");
                    }
                }
            }
            // When getData returned null, these entries are still set, with an empty list and type
            // "payment".
            paymentDataSet.put("paymentInitiationData", paymentInitiationDataList);
            paymentDataSet.put("consent_id", consentId);
            paymentDataSet.put("type", paymentType);

        } catch (ConsentMgtException e) {
            logger.error("Error while retrieving payment data");
            paymentDataSet.put("isError", "Error while retrieving payment data");
        }
        return paymentDataSet;
    }

    @Override
    public Map<String, Object> getFundsConfirmationDataSet(ConsentData consentData) {
        return null;
    }

    /**
     * Extract consent-id from the "ais:" or "pis:" scope and set it on the consent data.
     *
     * @param consentData consent data
     * @return whether consent-id available or not
     */
    private boolean extractConsentId(ConsentData consentData) {

        // A null scope string leaves scopeArray null, so the method returns false without changing
        // consentData.
        String[] scopeArray = null;
        if (consentData.getScopeString() != null) {
            scopeArray = consentData.getScopeString().split(" ");
        }

        if (scopeArray != null) {

            for (String parameter : scopeArray) {
                // The prefix check ignores case, so "AIS:" and "Pis:" also match; the first
                // matching scope wins.
                if (parameter.toLowerCase(Locale.ENGLISH).startsWith("ais:") ||
                        parameter.toLowerCase(Locale.ENGLISH).startsWith("pis:")) {
                    // The id is the text between the first and second colon, for example
                    // "ais:abc123" gives "abc123" and "pis:a:b" gives "a"; "ais:" alone gives an
                    // empty id.
                    consentData.setConsentId(parameter.split(":", -1)[1]);
                    return true;
                }
            }
        }

        return false;
    }
}
