/*
 * Mutable result holder. The constructor fixes the validity flag and the account info, while the
 * error message, error code and ErrorData are filled in afterwards through setters and stay null
 * otherwise.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Outcome of a funds-confirmation validation.
 */
public class FundsConfirmationConsentValidationResponse {

    private boolean validRequest;
    private FundsConfirmationValidationInfo accountInfo;
    private String errorMessage;
    private String errorCode;
    private ErrorData errorData;

    /**
     * Declaring this constructor removes Java's default one, so an instance can only be made by
     * passing a validity flag and an account info, which may be null.
     */
    public FundsConfirmationConsentValidationResponse(boolean validRequest,
                                                      FundsConfirmationValidationInfo accountInfo) {
        this.validRequest = validRequest;
        this.accountInfo = accountInfo;
    }

    public boolean isValidRequest() {
        return validRequest;
    }

    /**
     * The flag can be changed after construction independently of the error fields, because no
     * setter touches any other field.
     */
    public void setValidRequest(boolean validRequest) {
        this.validRequest = validRequest;
    }

    public FundsConfirmationValidationInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(FundsConfirmationValidationInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorData getErrorData() {
        return errorData;
    }

    public void setErrorData(ErrorData errorData) {
        this.errorData = errorData;
    }
}
