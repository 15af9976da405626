/*
 * Gathers what is needed to check one account resource call against a consent: the TPP, the PSU,
 * the consent id, the account, and which kind of access is asked for. Two primitive boolean flags
 * read false when they are never set: one says whether the IBAN is to be checked, and the other
 * whether balances are wanted with the call.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model;

/**
 * Request to validate an account resource access against a consent.
 */
public class AccountConsentValidationRequest {

    private String tppUniqueId;
    private String psuId;
    private String consentId;
    private boolean ibanValidationEnabled;
    private String accountId;
    /**
     * "accounts", "balances" or "transactions".
     */
    private String access;
    private boolean withBalance;

    public String getTPPUniqueId() {
        return tppUniqueId;
    }

    /**
     * The parameter spelling tPPUniqueId differs from the field tppUniqueId; the value is stored
     * unchanged.
     */
    public void setTPPUniqueId(String tPPUniqueId) {
        this.tppUniqueId = tPPUniqueId;
    }

    public String getPSUId() {
        return psuId;
    }

    public void setPSUId(String pSUId) {
        this.psuId = pSUId;
    }

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    /**
     * The getter uses the get prefix rather than is, so JavaBeans introspection derives the
     * property IBANValidationEnabled from it.
     */
    public boolean getIBANValidationEnabled() {
        return ibanValidationEnabled;
    }

    public void setIBANValidationEnabled(boolean ibanValidationEnabled) {
        this.ibanValidationEnabled = ibanValidationEnabled;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public boolean getWithBalance() {
        return withBalance;
    }

    public void setWithBalance(boolean withBalance) {
        this.withBalance = withBalance;
    }
}
