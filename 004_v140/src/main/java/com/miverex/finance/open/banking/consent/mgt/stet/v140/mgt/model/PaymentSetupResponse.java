/*
 * Wraps either a payment request body or an error. isError stays false until setErrorStatus(true)
 * is called, and the body and message both start null. The flag and the message are set
 * separately, so nothing ties a message to the flag.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * Result of a payment request operation: the request body, or an error flag with its message.
 */
public class PaymentSetupResponse {

    private PaymentRequestBody requestBody = null;
    private boolean errorStatus = false;
    private String errorMessage = null;

    public PaymentRequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(PaymentRequestBody requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Reads the field errorStatus, so bean tools see this property as error.
     */
    public boolean isError() {
        return errorStatus;
    }

    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
