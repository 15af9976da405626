/*
 * Supplies the data the STET consent page shows; only the payment data set is filled in. The
 * account and funds confirmation data sets are always empty maps. The payment set comes from the
 * PaymentsConsentMgtService OSGi service, looked up for the consent id and client id. Every
 * outcome is reported through the map's isError entry: "false" on success, otherwise an error
 * text.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.retreival;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.PaymentInformationStatusEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

/**
 * Consent retrieve handler for the STET specification: loads the payment request the PSU is asked
 * to accept. Its resource id is the consent id the page was opened with.
 */
public class STETConsentRetrieveHandler extends ConsentRetrieveHandler {

    private static final Log log = LogFactory.getLog(STETConsentRetrieveHandler.class);

    @Override
    public Map<String, Object> getAccountDataSet(ConsentData consentData) {
        // An empty map carries no isError entry; this specification supplies no account data here.
        return new HashMap<>();
    }

    @Override
    public Map<String, Object> getPaymentDataSet(ConsentData consentData) {

        Map<String, Object> paymentDataSet = new HashMap<>();
        String consentId = consentData.getConsentId();
        // Without a consent id the service is not called at all, and the map holds only the error
        // text.
        if (consentId == null) {
            paymentDataSet.put("isError", "Payment request id not found");
            return paymentDataSet;
        }
        // The service is looked up from the thread's Carbon context on each call, not held in a
        // field.
        PaymentsConsentMgtService paymentsConsentMgtService = (PaymentsConsentMgtService) PrivilegedCarbonContext
                .getThreadLocalCarbonContext().getOSGiService(PaymentsConsentMgtService.class, null);
        try {
            PaymentSetupResponse paymentSetupResponse = paymentsConsentMgtService
                    .getPaymentRequestById(consentId, consentData.getClientId());
            // A response flagged as an error passes its own message through as the isError value.
            if (paymentSetupResponse.isError()) {
                paymentDataSet.put("isError", paymentSetupResponse.getErrorMessage());
                return paymentDataSet;
            }
            PaymentRequestBody requestBody = paymentSetupResponse.getRequestBody();
            // Only a request that the PSU has not decided on yet is shown.
            if (requestBody.getPaymentInformationStatus() != PaymentInformationStatusEnum.RCVD) {
                paymentDataSet.put("isError", "Payment request is not in a state to be authorised");
                return paymentDataSet;
            }
            // The request is shown as the TPP sent it, with its instructions' statuses.
            paymentDataSet.put("paymentRequest", new Gson().toJson(requestBody));
            paymentDataSet.put("consent_id", consentId);
            // A successful map holds exactly three entries: paymentRequest, consent_id and
            // isError.
            paymentDataSet.put("isError", "false");
        } catch (ConsentMgtException e) {
            log.error("Error while retrieving payment request " + consentId, e);
            paymentDataSet.put("isError", "Error while retrieving payment data");
        }
        return paymentDataSet;
    }

    @Override
    public Map<String, Object> getFundsConfirmationDataSet(ConsentData consentData) {
        return new HashMap<>();
    }
}
