package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentSetupResponse;

/**
 * Payment consent operations.
 */
public interface PaymentsConsentMgtService extends ConsentMgtService {

    /**
     * Store the PSU's decision on a payment request: the user and debtor account it is bound to,
     * and the new status of the request and its instructions.
     *
     * @param advancedPaymentConsent user id, debtor account, payment request id and status code
     * @return the stored decision
     * @throws ConsentMgtException is thrown when a detail is missing or the decision cannot be stored
     */
    AdvancedPaymentConsent addUserConsent(AdvancedPaymentConsent advancedPaymentConsent) throws ConsentMgtException;

    /**
     * Get a payment request with its status, for the PSU to decide on.
     *
     * @param paymentId the payment request's resource id
     * @param clientId  the client that created it
     * @return the request, or an error response when it is unknown or another client's
     * @throws ConsentMgtException is thrown when the request cannot be read
     */
    PaymentSetupResponse getPaymentRequestById(String paymentId, String clientId) throws ConsentMgtException;
}
