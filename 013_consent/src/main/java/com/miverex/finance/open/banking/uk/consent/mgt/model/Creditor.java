/*
 * Holds the party a payment is made to: a name and a PostalAddress, either of which may be null.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Party the payment is made to.
 */
public class Creditor {

    private String name;
    /**
     * Stored by reference; it is null when no address was given.
     */
    private PostalAddress postalAddress;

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
