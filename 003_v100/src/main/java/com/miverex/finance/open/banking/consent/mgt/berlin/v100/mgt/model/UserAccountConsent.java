/*
 * Carries a PSU's decision on an account consent: the consent, TPP and user it concerns, the
 * status to set, and three separate IBAN lists, one each for account, balance and transaction
 * access. Fields start null, and the setters keep the given lists as they are, so a caller that
 * changes a list after setting it changes this object too.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

import java.util.List;

/**
 * The PSU's authorisation of an account consent: the new status and the IBANs granted for
 * account, balance and transaction access.
 */
public class UserAccountConsent {

    private String consentId;
    private String tppUniqueId;
    private String userId;
    /**
     * The status is an enum whose toString yields the stored code; for example, REVOKED gives
     * revokedByPsu and TERMINATED gives terminatedByTpp.
     */
    private ConsentStatusEnum status;
    private List<String> accountsIBANS;
    private List<String> balancesIBANS;
    private List<String> transactionsIBANS;

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    public String getTPPUniqueId() {
        return tppUniqueId;
    }

    /**
     * The parameter is spelled tPPUniqueId and is stored in the field tppUniqueId.
     */
    public void setTPPUniqueId(String tPPUniqueId) {
        this.tppUniqueId = tPPUniqueId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ConsentStatusEnum getStatus() {
        return status;
    }

    public void setStatus(ConsentStatusEnum status) {
        this.status = status;
    }

    public List<String> getAccountsIBANS() {
        return accountsIBANS;
    }

    public void setAccountsIBANS(List<String> accountsIBANS) {
        this.accountsIBANS = accountsIBANS;
    }

    public List<String> getBalancesIBANS() {
        return balancesIBANS;
    }

    public void setBalancesIBANS(List<String> balancesIBANS) {
        this.balancesIBANS = balancesIBANS;
    }

    public List<String> getTransactionsIBANS() {
        return transactionsIBANS;
    }

    public void setTransactionsIBANS(List<String> transactionsIBANS) {
        this.transactionsIBANS = transactionsIBANS;
    }
}
