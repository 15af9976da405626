/*
 * Carries the outcome of validating an account consent retrieval. The validity flag and the
 * account and permission details are set at construction. The error code, message and data are
 * filled in afterwards through setters and stay null until then. toString prints every field,
 * which makes the object usable in log lines.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

import java.util.List;

/**
 * Model Class to encapsulate the Response for the Consent Retrieval Validation Request.
 */
public class AccountConsentValidationResponse {

    private boolean isValidRequest;
    private String errorMessage;
    private String errorCode;
    /**
     * Each entry pairs account ids with permissions and a transaction date window. The list is
     * stored as given and not copied, so later changes made by the caller show through.
     */
    private List<AccountValidationInfo> accountsInfoList;
    private ErrorData errorData;

    /**
     * Only the flag and the account list are required here; the three error fields start as null.
     */
    public AccountConsentValidationResponse(boolean isValidRequest, List<AccountValidationInfo> accountsInfoList) {
        this.isValidRequest = isValidRequest;
        this.accountsInfoList = accountsInfoList;
    }

    public boolean isValidRequest() {
        return isValidRequest;
    }

    public void setValidRequest(boolean validRequest) {
        isValidRequest = validRequest;
    }

    public List<AccountValidationInfo> getAccountsInfoList() {
        return accountsInfoList;
    }

    public void setAccountsInfoList(List<AccountValidationInfo> accountsInfoList) {
        this.accountsInfoList = accountsInfoList;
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

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The list is rendered through its own toString and errorData through ErrorData's, so the
     * output depends on those types.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccountConsentValidationResponse{");
        sb.append("isValidRequest=").append(isValidRequest);
        // Like the other fields, a null accountsInfoList is printed as "null".
        sb.append(", accountInfo=").append(accountsInfoList);
        sb.append(", errorMessage=").append(errorMessage);
        sb.append(", errorData=").append(errorData);
        sb.append(", errorCode=").append(errorCode);
        sb.append('}');
        return sb.toString();
    }
}
