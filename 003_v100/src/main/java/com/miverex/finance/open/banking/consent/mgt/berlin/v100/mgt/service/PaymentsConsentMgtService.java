package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentUpdateRequestBody;

import java.sql.Timestamp;
import java.util.List;

/**
 * Payment consent operations layered on the general consent service. Every method declares
 * ConsentMgtException, so missing input and store failures both reach callers through that type.
 */
public interface PaymentsConsentMgtService extends ConsentMgtService {

    /**
     * Initiate the payment consent request.
     *
     * @param paymentInitiationRequest payment initiation request body
     * @param paymentType              payment type
     * @param paymentProduct           payment product
     * @param tppUniqueID              third party payment provider unique ID
     * @param xRequestID              x request ID
     * @param psuID                   payment service user ID
     * @param psuIDType               payment service user ID type
     * @param psuCorporateID          payment service user corporate ID
     * @param psuCorporateIDType      payment service user corporate ID type
     * @return initiate payment consent request response body
     * @throws ConsentMgtException is thrown when an error occurs while initiating the payment consent request
     */
    PaymentSetupResponse initiatePaymentConsentRequest(List<PaymentInitiationRequestBody> paymentInitiationRequest,
                                                       String paymentType, String paymentProduct,
                                                       String tppUniqueID, String xRequestID,
                                                       String psuID, String psuIDType, String psuCorporateID,
                                                       String psuCorporateIDType) throws ConsentMgtException;

    /**
     * Initiate the payment confirmation request.
     *
     * @param paymentUpdateRequestBody payment update request body
     * @param paymentId                payment ID
     * @return initiate payment confirmation request response body
     * @throws ConsentMgtException is thrown when an error occurs while initiating the payment confirmation request
     */
    PaymentSetupResponse initiatePaymentConfirmationRequest(PaymentUpdateRequestBody paymentUpdateRequestBody,
                                                            String paymentId) throws ConsentMgtException;

    /**
     * Get the payment consent request.
     *
     * @param paymentId   payment ID
     * @param tppUniqueId third party payment provider unique ID
     * @return payment setup response body
     * @throws ConsentMgtException is thrown when an error occurs while getting the payment consent request
     */
    PaymentSetupResponse getPaymentConsentRequest(String paymentId, String tppUniqueId) throws ConsentMgtException;

    /**
     * Get the payment consent status.
     *
     * @param paymentId   payment ID
     * @param tppUniqueID third party payment provider unique ID
     * @return payment status response body
     * @throws ConsentMgtException is thrown when an error occurs while getting the payment status
     */
    PaymentSetupResponse getPaymentStatus(String paymentId, String tppUniqueID) throws ConsentMgtException;

    /**
     * Update the status of an existing payment consent. The payment ID identifies the consent and
     * the request body carries the new state. It returns the updated payment setup response body,
     * and a ConsentMgtException is thrown when an error occurs while updating. Implementations may
     * check fewer body fields here than initiatePaymentConfirmationRequest does, so callers should
     * not rely on PSU or TPP checks being made.
     */
    PaymentSetupResponse updatePaymentConsentStatus(String paymentId,
                                                    PaymentUpdateRequestBody requestBody) throws ConsentMgtException;

    /**
     * Search all payment consent requests based on the filter criteria.
     *
     * @param limit             maximum number of results
     * @param offset            number of results to skip
     * @param psuId            payment service user ID
     * @param tppUniqueId      third party payment provider unique ID
     * @param transactionStatus transaction status
     * @param fromTimestamp     from timestamp
     * @param toTimestamp       to timestamp
     * @return list of payment setup responses
     * @throws ConsentMgtException is thrown when an error occurs while searching payment consent requests
     */
    List<PaymentSetupResponse> searchConsents(Integer limit, Integer offset, String psuId, String tppUniqueId,
                                              String transactionStatus, Timestamp fromTimestamp,
                                              Timestamp toTimestamp) throws ConsentMgtException;

    /**
     * Get the client IDs recorded against payment consents, as returned by the payments consent
     * store. A ConsentMgtException is thrown when an error occurs while reading them.
     */
    List<String> getUniqueClientIds() throws ConsentMgtException;

}
