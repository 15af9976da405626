/*
 * Carries an account consent together with the TPP unique id and PSU id it belongs to. All three
 * fields start null. The id pair matches what AccountConsentIdentifier holds for later lookup.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

public class AccountConsentRequest {

    private AccountConsent accountConsent = null;
    private String tppUniqueId = null;
    private String psuId = null;

    public AccountConsent getAccountConsent() {
        return accountConsent;
    }

    public void setAccountConsent(AccountConsent accountConsent) {
        this.accountConsent = accountConsent;
    }

    public String getTppUniqueId() {
        return tppUniqueId;
    }

    public void setTppUniqueId(String tppUniqueId) {
        this.tppUniqueId = tppUniqueId;
    }

    public String getPsuId() {
        return psuId;
    }

    public void setPsuId(String psuId) {
        this.psuId = psuId;
    }
}
