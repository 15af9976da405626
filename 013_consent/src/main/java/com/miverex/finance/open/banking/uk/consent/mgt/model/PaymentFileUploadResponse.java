/*
 * Reports an upload outcome with only an error flag, false on a new instance, and an error text
 * that stays null until it is set.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Outcome of a payment file upload.
 */
public class PaymentFileUploadResponse {

    private boolean error;
    private String errorString;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
