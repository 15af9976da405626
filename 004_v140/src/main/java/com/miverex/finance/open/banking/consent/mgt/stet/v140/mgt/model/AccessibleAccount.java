/*
 * Identifies one account either by IBAN or by a GenericIdentification in other. Both fields start
 * null, and nothing here checks that exactly one of them is set.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

public class AccessibleAccount {

    private String iban = null;
    private GenericIdentification other = null;

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public GenericIdentification getOther() {
        return other;
    }

    public void setOther(GenericIdentification other) {
        this.other = other;
    }
}
