/*
 * Pairs an IBAN with a balance-permission flag that ValidationUtil leaves null when balances were
 * not requested, so the flag has three states.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model;

/**
 * Extended account information class.
 */
public class AccountInfo {

    private String iban;
    private Boolean isBalancePermission;

    public AccountInfo(String iban, Boolean isBalancePermission) {
        this.iban = iban;
        this.isBalancePermission = isBalancePermission;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public Boolean isBalancePermission() {
        return isBalancePermission;
    }
}
