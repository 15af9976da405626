/*
 * Carries the outcome of an account-access check: whether the request is allowed, and the consent
 * record it was checked against if one was found. The validation service fills both fields and
 * callers read them back.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.model;

import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsent;

public class AccountConsentValidationResponse {

    private boolean isValidRequest;
    private AccountConsent accountConsent;

    public boolean isValidRequest() {

        return isValidRequest;
    }

    public void setValidRequest(boolean validRequest) {

        isValidRequest = validRequest;
    }

    public AccountConsent getAccountConsent() {

        return accountConsent;
    }

    public void setAccountConsent(AccountConsent accountConsent) {

        this.accountConsent = accountConsent;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder("AccountConsentValidationResponse{");
        sb.append("isValidRequest=").append(isValidRequest);
        if (accountConsent != null) {
            sb.append(", accountConsent=").append(accountConsent.toString());
        } else {
            // A missing consent prints as an empty value rather than null, so the output keeps the
            // accountConsent key either way.
            sb.append(", accountConsent=").append("");
        }
        sb.append('}');
        return sb.toString();
    }
}
