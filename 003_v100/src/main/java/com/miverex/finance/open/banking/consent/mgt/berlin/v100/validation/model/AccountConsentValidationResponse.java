/*
 * Mutable result of a consent check: a validity flag plus the AccountValidationInfo holding the
 * consent and any resolved accounts.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model;

/**
 * Response class for Account consent validation.
 */
public class AccountConsentValidationResponse {

    private boolean isValidRequest;
    /**
     * Stored as accountInfo but read and written through get/setAccountValidationInfo; the
     * validation code replaces it whole.
     */
    private AccountValidationInfo accountInfo;

    public AccountConsentValidationResponse(boolean isValidRequest, AccountValidationInfo accountInfo) {
        this.isValidRequest = isValidRequest;
        this.accountInfo = accountInfo;
    }

    public boolean isValidRequest() {
        return isValidRequest;
    }

    public void setValidRequest(boolean validRequest) {
        isValidRequest = validRequest;
    }

    public AccountValidationInfo getAccountValidationInfo() {
        return accountInfo;
    }

    public void setAccountValidationInfo(AccountValidationInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    @Override
    public String toString() {
        // Renders both fields, using the nested info's own toString.
        final StringBuilder sb = new StringBuilder("AccountConsentValidationResponse{");
        sb.append("isValidRequest=").append(isValidRequest);
        sb.append(", accountInfo=").append(accountInfo.toString());
        sb.append('}');
        return sb.toString();
    }
}
