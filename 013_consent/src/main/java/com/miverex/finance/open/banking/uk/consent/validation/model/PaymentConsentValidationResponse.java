/*
 * Mutable result of a payment check holding a validity flag, an error code, message and ErrorData,
 * and also the account id with its id type, a PaymentInfo, a MultiAuthorizationInfo and a payment
 * file string. Each field is set through its own setter, and none depends on another.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Outcome of a payment validation.
 */
public class PaymentConsentValidationResponse {

    /**
     * This is a primitive boolean, so a new instance reads as not valid (false) until
     * setValid(true) is called.
     */
    private boolean valid;
    private String errorCode;
    private String errorMessage;
    private ErrorData errorData;
    private String accountId;
    /**
     * Held as a plain String, so the setter accepts any value with no check against a fixed set.
     */
    private String accountIdType;
    private PaymentInfo paymentInfo;
    private MultiAuthorizationInfo multiAuthorizationInfo;
    /**
     * The payment file is kept as one String, with no parsing or size check here.
     */
    private String paymentFile;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorData getErrorData() {
        return errorData;
    }

    public void setErrorData(ErrorData errorData) {
        this.errorData = errorData;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountIdType() {
        return accountIdType;
    }

    public void setAccountIdType(String accountIdType) {
        this.accountIdType = accountIdType;
    }

    public PaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(PaymentInfo paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public MultiAuthorizationInfo getMultiAuthorizationInfo() {
        return multiAuthorizationInfo;
    }

    public void setMultiAuthorizationInfo(MultiAuthorizationInfo multiAuthorizationInfo) {
        this.multiAuthorizationInfo = multiAuthorizationInfo;
    }

    public String getPaymentFile() {
        return paymentFile;
    }

    public void setPaymentFile(String paymentFile) {
        this.paymentFile = paymentFile;
    }
}
