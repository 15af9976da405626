/*
 * Describes what an account consent covers: accounts whose balances may be read, accounts whose
 * transactions may be read, and two access flags. Every field starts null, and the setters store
 * the lists as given without copying them.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

import java.util.List;

public class AccountConsent {

    private List<AccessibleAccount> balances = null;
    private List<AccessibleAccount> transactions = null;
    /**
     * Boxed Boolean, so null (never set) can be told apart from an explicit false; the same holds
     * for psuIdentity.
     */
    private Boolean trustedBeneficiaries = null;
    private Boolean psuIdentity = null;

    public List<AccessibleAccount> getBalances() {
        return balances;
    }

    public void setBalances(List<AccessibleAccount> balances) {
        this.balances = balances;
    }

    public List<AccessibleAccount> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<AccessibleAccount> transactions) {
        this.transactions = transactions;
    }

    public Boolean getTrustedBeneficiaries() {
        return trustedBeneficiaries;
    }

    public void setTrustedBeneficiaries(Boolean trustedBeneficiaries) {
        this.trustedBeneficiaries = trustedBeneficiaries;
    }

    public Boolean getPsuIdentity() {
        return psuIdentity;
    }

    public void setPsuIdentity(Boolean psuIdentity) {
        this.psuIdentity = psuIdentity;
    }
}
