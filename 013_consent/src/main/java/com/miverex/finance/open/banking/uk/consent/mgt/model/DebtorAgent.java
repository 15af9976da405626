/*
 * Holds the institution that holds the debtor account: only a scheme name and an identification,
 * both strings that are set with no checks.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Institution that holds the debtor account.
 */
public class DebtorAgent {

    private String schemeName;
    private String identification;

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }
}
