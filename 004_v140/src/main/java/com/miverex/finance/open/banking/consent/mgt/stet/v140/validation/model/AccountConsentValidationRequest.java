package com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.model;

/**
 * A request to read one account's data: the PSU and TPP whose consent applies, the kind of access
 * ("balances", "transactions" or "trusted-beneficiaries") and the account, by IBAN or other
 * identification.
 */
public class AccountConsentValidationRequest {

    private String tppUniqueId;
    private String psuId;
    private String access;
    private String accountId;

    public AccountConsentValidationRequest(String tppUniqueId, String psuId, String access, String accountId) {

        this.tppUniqueId = tppUniqueId;
        this.psuId = psuId;
        this.access = access;
        this.accountId = accountId;
    }

    public String getTppUniqueId() {

        return tppUniqueId;
    }

    public String getPsuId() {

        return psuId;
    }

    public String getAccess() {

        return access;
    }

    public String getAccountId() {

        return accountId;
    }

    @Override
    public String toString() {

        return "AccountConsentValidationRequest{tppUniqueId=" + tppUniqueId + ", psuId=" + psuId + ", access="
                + access + ", accountId=" + accountId + '}';
    }
}
