/*
 * Extends the common invocation fields with payment details: type, debtor and creditor ids,
 * currency, amount, number of transactions, local instrument, submission id and
 * multi-authorisation data. Values are stored exactly as given. Amount and transaction count are
 * Strings and are never parsed or checked here.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.model;

/**
 * This class represents the data published to the payments stream during a Payment Initiation API request.
 * It extends the APIInvocationRequest class containing other user data.
 */
public class PaymentRequest extends APIInvocationRequest {

    private String paymentType;
    /**
     * The getter is isMultiAuth and the setter is setMultiAuth. Nothing ties this flag to
     * multiAuthUsers, so a request can hold false with a nonzero user count, or true with zero
     * users.
     */
    private boolean isMultiAuth;
    private String debtorId;
    private String creditorId;
    private String currency;
    private String noOfTransactions;
    private String localInstrument;
    private String paymentSubmissionId;
    private String amount;
    /**
     * Zero when the no-argument constructor is used.
     */
    private int multiAuthUsers;

    public PaymentRequest() {
    }

    /**
     * Unlike the other subclasses, apiName sits in the middle of the payment arguments, after
     * localInstrument and before paymentSubmissionId, amount and multiAuthUsers. The run of
     * adjacent Strings from debtorId through paymentType means a swap among them compiles without
     * error and stores values under the wrong fields.
     */
    public PaymentRequest(String consentId, String userId, String tppId, String clientId, String authorisationStatus,
                          long timestamp, String userAgent, int statusCode, String statusMessage, String httpMethod,
                          long responsePayloadSize, long requestExqStartTime, long backendReqStartTime,
                          long backendReqEndTime, long backendLatency, String electedResource, String debtorId,
                          String creditorId, String currency, String noOfTransactions, String paymentType,
                          boolean isMultiAuth, String localInstrument, String apiName, String paymentSubmissionId,
                          String amount, int multiAuthUsers) {
        super(consentId, userId, tppId, clientId, authorisationStatus, timestamp, userAgent, statusCode, statusMessage,
                httpMethod, responsePayloadSize, requestExqStartTime, backendReqStartTime, backendReqEndTime,
                backendLatency, electedResource, apiName);
        this.debtorId = debtorId;
        this.creditorId = creditorId;
        this.currency = currency;
        this.noOfTransactions = noOfTransactions;
        this.paymentType = paymentType;
        this.isMultiAuth = isMultiAuth;
        this.localInstrument = localInstrument;
        this.paymentSubmissionId = paymentSubmissionId;
        this.amount = amount;
        this.multiAuthUsers = multiAuthUsers;
    }

    public String getCreditorId() {

        return creditorId;
    }

    public void setCreditorId(String creditorId) {

        this.creditorId = creditorId;
    }

    public void setDebtorId(String debtorId) {

        this.debtorId = debtorId;
    }

    public void setCurrency(String currency) {

        this.currency = currency;
    }

    public void setNoOfTransactions(String noOfTransactions) {

        this.noOfTransactions = noOfTransactions;
    }

    public void setPaymentType(String paymentType) {

        this.paymentType = paymentType;
    }

    public void setMultiAuth(boolean multiAuth) {

        isMultiAuth = multiAuth;
    }

    public String getPaymentType() {

        return paymentType;
    }

    public String getDebtorId() {

        return debtorId;
    }

    public String getCurrency() {

        return currency;
    }

    public String getNoOfTransactions() {

        return noOfTransactions;
    }

    public boolean isMultiAuth() {

        return isMultiAuth;
    }

    public String getLocalInstrument() {

        return localInstrument;
    }

    public void setLocalInstrument(String localInstrument) {

        this.localInstrument = localInstrument;
    }

    public String getAmount() {

        return amount;
    }

    public void setAmount(String amount) {

        this.amount = amount;
    }

    public String getPaymentSubmissionId() {

        return paymentSubmissionId;
    }

    public void setPaymentSubmissionId(String paymentSubmissionId) {

        this.paymentSubmissionId = paymentSubmissionId;
    }

    public int getMultiAuthUsers() {

        return multiAuthUsers;
    }

    public void setMultiAuthUsers(int multiAuthUsers) {

        this.multiAuthUsers = multiAuthUsers;
    }
}
