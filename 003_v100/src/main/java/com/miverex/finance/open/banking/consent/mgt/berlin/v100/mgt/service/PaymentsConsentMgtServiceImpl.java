/*
 * Payment consent operations. Each method checks its required arguments and throws
 * InvalidPayloadException for the first missing one, then gets a PaymentsConsentDAO from
 * OpenBankingUtil and returns that DAO's result. A single instance is shared through getInstance.
 * Initiation also checks payment type and product through ConsentAPIValidation before the DAO is
 * reached, and search fills in default paging values.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.InvalidPayloadException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.PaymentsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentUpdateRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentAPIValidation;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.OpenBankingConstants;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.OpenBankingUtil;

import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PaymentsConsentMgtServiceImpl extends ConsentMgtServiceImpl implements PaymentsConsentMgtService {

    /**
     * Created eagerly; the private constructor means getInstance hands out this one object.
     */
    private static final PaymentsConsentMgtServiceImpl paymentsConsentMgtService = new PaymentsConsentMgtServiceImpl();
    private static Log log = LogFactory.getLog(PaymentsConsentMgtServiceImpl.class);


    public static PaymentsConsentMgtServiceImpl getInstance() {

        return paymentsConsentMgtService;
    }

    private PaymentsConsentMgtServiceImpl() {
    }

    @Override
    public PaymentSetupResponse initiatePaymentConsentRequest(List<PaymentInitiationRequestBody> paymentInitiationRequest,
                                                              String paymentType, String paymentProduct,
                                                              String tppUniqueID, String xRequestID,
                                                              String psuID, String psuIDType, String psuCorporateID,
                                                              String psuCorporateIDType) throws ConsentMgtException {

        // Type and product are checked first, so an unsupported value fails with
        // RequestedFormatsInvalidException before the client ID or the body is examined.
        ConsentAPIValidation.validatePaymentTypeAndProduct(paymentType, paymentProduct);

        if (tppUniqueID == null) {
            throw new InvalidPayloadException(
                    "Client ID is required to initiate payment consent request.");
        }
        // Only null is rejected; an empty list is passed on to the DAO.
        if (paymentInitiationRequest == null) {
            throw new InvalidPayloadException(
                    "Request body is required to initiate payment consent request.");
        }

        // The DAO is obtained on each call through OpenBankingUtil, which delegates to
        // ConsentStoreInitializer, rather than being kept in a field.
        PaymentsConsentDAO paymentsConsentDAO = OpenBankingUtil.getPaymentsConsentDAOimpl();

        // The guard skips building the formatted message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Payment consent request is to be persisted, which mapped to clientId '%s'.",
                    tppUniqueID));
        }
        return paymentsConsentDAO.storeConsentRequest(paymentInitiationRequest, paymentType, paymentProduct,
                tppUniqueID, xRequestID, psuID, psuIDType, psuCorporateID, psuCorporateIDType);
    }

    @Override
    public PaymentSetupResponse initiatePaymentConfirmationRequest(PaymentUpdateRequestBody paymentUpdateRequestBody,
                                                                   String paymentId) throws ConsentMgtException {

        if (paymentId == null) {
            throw new InvalidPayloadException("Payment ID is required to confirm the payment consent");
        }

        // PSU-ID, TPP unique ID and status are checked in that order, and the first missing one
        // decides the error message.
        if (paymentUpdateRequestBody.getPSUId() == null) {
            throw new InvalidPayloadException("PSU-ID is required to confirm the payment consent");
        }

        if (paymentUpdateRequestBody.getTPPUniqueId() == null) {
            throw new InvalidPayloadException("TPP-Unique-ID is required to confirm the payment consent");
        }

        if (paymentUpdateRequestBody.getStatus() == null) {
            throw new InvalidPayloadException("Transaction Status is required to confirm the payment consent");
        }

        PaymentsConsentDAO paymentsConsentDAO = OpenBankingUtil.getPaymentsConsentDAOimpl();

        if (log.isDebugEnabled()) {
            log.debug(String
                    .format("Payment consent confirmation request is to be persisted, which " +
                            "mapped to payment ID '%s'.", paymentId));
        }
        // Confirmation ends in the same DAO update as updatePaymentConsentStatus. It differs in
        // requiring PSU-ID, TPP unique ID and status before that update.
        return paymentsConsentDAO.updateConsentStatus(paymentId, paymentUpdateRequestBody);
    }

    @Override
    public PaymentSetupResponse getPaymentConsentRequest(String paymentId, String tppUniqueId) throws ConsentMgtException {

        // Both the payment ID and the client ID are required, and both are passed to the DAO
        // lookup.
        if (paymentId == null) {
            throw new InvalidPayloadException("Payment ID is required to get payment consent request.");
        }
        if (tppUniqueId == null) {
            throw new InvalidPayloadException("Client ID is required to get payment consent request.");
        }

        PaymentsConsentDAO paymentsConsentDAO = OpenBankingUtil.getPaymentsConsentDAOimpl();
        return paymentsConsentDAO.getConsentRequestById(paymentId, tppUniqueId);
    }

    @Override
    public PaymentSetupResponse getPaymentStatus(String paymentId, String tppUniqueID) throws ConsentMgtException {
        // Same argument rules as getPaymentConsentRequest, but the call goes to the DAO's status
        // lookup.
        if (paymentId == null) {
            throw new InvalidPayloadException("Payment ID is required to get payment consent status.");
        }
        if (tppUniqueID == null) {
            throw new InvalidPayloadException("Client ID is required to get payment consent status.");
        }
        PaymentsConsentDAO paymentsConsentDAO = OpenBankingUtil.getPaymentsConsentDAOimpl();
        return paymentsConsentDAO.getConsentStatusById(paymentId, tppUniqueID);

    }

    @Override
    public PaymentSetupResponse updatePaymentConsentStatus(String paymentId,
                                                           PaymentUpdateRequestBody requestBody) throws ConsentMgtException {
        if (paymentId == null) {
            throw new InvalidPayloadException("Payment ID is required to update payment consent status.");
        }
        // Only a non-null body is required here; unlike confirmation, its fields are not inspected
        // before the DAO update.
        if (requestBody == null) {
            throw new InvalidPayloadException("Request body is required to update payment consent status.");
        }
        PaymentsConsentDAO paymentsConsentDAO = OpenBankingUtil.getPaymentsConsentDAOimpl();
        return paymentsConsentDAO.updateConsentStatus(paymentId, requestBody);
    }

    @Override
    public List<PaymentSetupResponse> searchConsents(Integer limit, Integer offset, String psuId, String tppUniqueId,
                                                     String transactionStatus, Timestamp fromTimestamp,
                                                     Timestamp toTimestamp) throws ConsentMgtException {
        // Null paging arguments fall back to the constants, so searchConsents(null, null, ...)
        // passes limit 25 and offset 0 to the DAO. The other filters go through unchanged, nulls
        // included.
        limit = limit != null ? limit : OpenBankingConstants.PAGINATION_LIMIT_DEFAULT;
        offset = offset != null ? offset : OpenBankingConstants.PAGINATION_OFFSET_DEFAULT;
        return OpenBankingUtil.getPaymentsConsentDAOimpl().searchConsents(limit, offset, psuId, tppUniqueId,
                transactionStatus, fromTimestamp, toTimestamp);
    }



    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {
        // Delegates straight to the DAO with no argument checks.
        return OpenBankingUtil.getPaymentsConsentDAOimpl().getUniqueClientIds();
    }


}
