/*
 * Holds the institution that holds the creditor account: a scheme name, an identification, a name
 * and an optional postal address.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Institution that holds the creditor account.
 */
public class CreditorAgent {

    /**
     * The scheme that identification is read under; nothing here checks that the two agree.
     */
    private String schemeName;
    private String identification;
    private String name;
    /**
     * Same PostalAddress type that Creditor uses, stored by reference.
     */
    private PostalAddress postalAddress;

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

    public PostalAddress getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(PostalAddress postalAddress) {
        this.postalAddress = postalAddress;
    }
}
