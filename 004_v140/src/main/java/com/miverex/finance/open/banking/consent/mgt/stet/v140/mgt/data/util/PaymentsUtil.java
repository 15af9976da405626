package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.util;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBodyCreditTransferTransaction;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.PaymentInformationStatusEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.StatusReasonInformationEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.TransactionStatusEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Util class for handling consent management operations and conversions.
 */

public class PaymentsUtil {

    /**
     * Convert a given object to a json string.
     *
     * @param modelObject Object to be converted
     * @return JSon string
     */
    public static String toJSON (Object modelObject) {

        Gson gson = new Gson();
        return gson.toJson(modelObject);
    }

    /**
     * Convert fetched database payload to payment request body model.
     *
     * @param modelString payment request body model as a string
     * @return PaymentRequestBody object
     */
    public static PaymentRequestBody fromJson (String modelString) {

        // Gson returns null for null or empty input, and callers get that null back.
        Gson gson = new Gson();
        return gson.fromJson(modelString, PaymentRequestBody.class);
    }

    /**
     * Convert fetched database payload to payment individual instruction model.
     *
     * @param modelString payment individual instruction model as a string
     * @return PaymentRequestBodyCreditTransferTransaction object.
     */
    public static PaymentRequestBodyCreditTransferTransaction instructionFromJson (String modelString) {

        Gson gson = new Gson();
        return gson.fromJson(modelString, PaymentRequestBodyCreditTransferTransaction.class);
    }

    /**
     * Based on the gathered information of the payment request append all relevant statuses and statuses reason
     * information and return as PaymentSetupResponse model.
     *
     * @param requestBody  Request body from db
     * @param requestStatus status from db
     * @param reason Payment setup Status reason info
     * @param instructions arraylist of instructions to append to
     * @return PaymentSetupResponse object
     */
    public static PaymentSetupResponse getPaymentSetUpResponse (
            PaymentRequestBody requestBody, String requestStatus, String reason,
            ArrayList<HashMap> instructions) {

        // The passed requestBody is modified in place. Its status, reason and credit transfer list
        // are overwritten before it is wrapped.
        PaymentSetupResponse responseBody = new PaymentSetupResponse();
        // Set status and status reason to the requestBody
        requestBody.setPaymentInformationStatus(
                PaymentInformationStatusEnum.fromValue(requestStatus));
        // Only the reason is optional. requestStatus goes to fromValue without a null check.
        if (reason != null) {
            requestBody.setStatusReasonInformation(
                    StatusReasonInformationEnum.fromValue(reason));
        }

        // This list is built fresh, so any transfers already in requestBody are replaced rather
        // than merged. With no instructions, the result is an empty list.
        List<PaymentRequestBodyCreditTransferTransaction> instructionList = new ArrayList<>();

        for (HashMap instruction: instructions) {
            // Each map must hold instructionBody and status. A missing key throws
            // NullPointerException at toString(), while reason may be absent.
            String paymentInstruction = instruction.get("instructionBody").toString();
            PaymentRequestBodyCreditTransferTransaction creditTransferTransaction =
                    instructionFromJson(paymentInstruction);
            creditTransferTransaction.setTransactionStatus(TransactionStatusEnum
                    .fromValue(instruction.get("status").toString()));
            // Only set status reason when it exist
            if (instruction.get("reason") != null) {
                creditTransferTransaction.setStatusReasonInformation(
                        StatusReasonInformationEnum.fromValue(instruction.get("reason").toString()));
            }
            instructionList.add(creditTransferTransaction);
        }

        // Set the instructions as the credit transfer transactions
        requestBody.setCreditTransferTransaction(instructionList);
        responseBody.setRequestBody(requestBody);
        return responseBody;
    }

    /**
     * Copies the four values as given, with no checks.
     */
    public static AdvancedPaymentConsent getAdvancedConsentResponse (
            String userId, String requestResourceId, String debtorAccount, String status) {
        AdvancedPaymentConsent advancedPaymentConsent = new AdvancedPaymentConsent();
        advancedPaymentConsent.setDebtorAccount(debtorAccount);
        advancedPaymentConsent.setUserId(userId);
        advancedPaymentConsent.setPaymentRequestId(requestResourceId);
        advancedPaymentConsent.setStatus(status);
        return advancedPaymentConsent;
    }
}
