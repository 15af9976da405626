/*
 * Holds the account a payment is made from, with the same four string fields as CreditorAccount.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Account the payment is made from.
 */
public class DebtorAccount {

    /**
     * Names the scheme for identification; no check here ties the two together.
     */
    private String schemeName;
    private String identification;
    private String name;
    /**
     * Optional second identifier, null when absent.
     */
    private String secondaryIdentification;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecondaryIdentification() {
        return secondaryIdentification;
    }

    public void setSecondaryIdentification(String secondaryIdentification) {
        this.secondaryIdentification = secondaryIdentification;
    }
}
