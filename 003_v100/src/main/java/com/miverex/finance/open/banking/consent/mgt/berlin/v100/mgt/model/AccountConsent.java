package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import java.util.List;

/**
 * Account consent terms requested by the TPP, stored as JSON in ACCOUNT_CONSENT.
 */
public class AccountConsent {

    private String consentId;
    private List<AccountReference> accounts;
    private List<AccountReference> balances;
    private List<AccountReference> transactions;
    private Boolean recurringIndicator;
    private String validUntil;
    private Integer frequencyPerDay;
    private Boolean combinedServiceIndicator;

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    /**
     * @return the accounts named for account access, or null when none are named
     */
    public List<AccountReference> getAccounts() {
        return accounts;
    }

    /**
     * @return the accounts named for balance access, or null when none are named
     */
    public List<AccountReference> getBalances() {
        return balances;
    }

    /**
     * @return the accounts named for transaction access, or null when none are named
     */
    public List<AccountReference> getTransactions() {
        return transactions;
    }

    public Boolean getRecurringIndicator() {
        return recurringIndicator;
    }

    public void setRecurringIndicator(Boolean recurringIndicator) {
        this.recurringIndicator = recurringIndicator;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public Integer getFrequencyPerDay() {
        return frequencyPerDay;
    }

    public void setFrequencyPerDay(Integer frequencyPerDay) {
        this.frequencyPerDay = frequencyPerDay;
    }

    public Boolean getCombinedServiceIndicator() {
        return combinedServiceIndicator;
    }

    public void setCombinedServiceIndicator(Boolean combinedServiceIndicator) {
        this.combinedServiceIndicator = combinedServiceIndicator;
    }
}
