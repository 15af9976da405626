/*
 * Holds the single account id checked in a funds confirmation validation; setAccountId can still
 * change it after construction.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Model class to encapsulate the account id.
 */
public class FundsConfirmationValidationInfo {

    private String accountId;

    public FundsConfirmationValidationInfo(String accountId) {
        this.accountId = accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
