package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentUpdateRequestBody;

import java.sql.Timestamp;
import java.util.List;

/**
 * Interface for DAO operations related to PaymentsConsent Service.
 */
public interface PaymentsConsentDAO extends ConsentDAO {

    /**
     * Payment request will be stored to the database.
     *
     * @param paymentRequests payment data to be stored in the database.
     * @param paymentProduct payment products.
     * @param paymentType payment types.
     * @param userId user account number.
     * @param clientId unique id of the TPP.
     * @param paymentId payment id.
     * @param paymentRequestBody actual payment request body.
     * @param requestInitiationTimestamp timestamp of the request creation.
     * @param transactionStatus transaction status of the payment.
     * @return payment data after persisting to the database.
     * @throws ConsentMgtException Exception.
     */
    PaymentSetupResponse storeConsentRequest(List<PaymentInitiationRequestBody> paymentRequests,
                                             String paymentProduct, String paymentType, String userId,
                                             String clientId, String paymentId, String paymentRequestBody,
                                             String requestInitiationTimestamp, String transactionStatus)
            throws ConsentMgtException;

    /**
     * Returns payment data.
     *
     * @param paymentId        payment id of the payment.
     * @param allowedStatuses  list of allowed statuses to read the payment.
     * @return payment data at the specified status.
     * @throws ConsentMgtException Exception.
     */
    PaymentSetupResponse getConsentRequestById(String paymentId, String allowedStatuses) throws ConsentMgtException;

    /**
     * Returns payment status.
     *
     * @param paymentId        payment id of the payment.
     * @param allowedStatuses  list of allowed statuses of which status to be filtered out.
     * @return status of the payment.
     * @throws ConsentMgtException Exception.
     */
    PaymentSetupResponse getConsentStatusById(String paymentId, String allowedStatuses) throws ConsentMgtException;

    /**
     * Updates transaction status.
     *
     * @param consentId  payment id of the payment.
     * @param updateRequestBody  request body of the update payment status endpoint.
     * @return updated transaction status of the payment.
     * @throws ConsentMgtException Exception.
     */
    PaymentSetupResponse updateConsentStatus(String consentId, PaymentUpdateRequestBody updateRequestBody)
            throws ConsentMgtException;

    /**
     * Search payments resource helps to filter the results based on the given query parameters.
     *
     * @param limit - max number of search rows to be returned.
     * @param offset - number of rows to skip before returning results.
     * @param userId - user account number.
     * @param clientId - unique id of the TPP.
     * @param consentStatus - consent status.
     * @param fromDate - upper bound For updated timestamp.
     * @param toDate - lower bound For updated timestamp.
     * @return set of search results as a list.
     * @throws ConsentMgtException Exception.
     */
    List<PaymentSetupResponse> searchConsents(Integer limit, Integer offset, String userId,
                                              String clientId, String consentStatus, Timestamp fromDate,
                                              Timestamp toDate)
            throws ConsentMgtException;
}
