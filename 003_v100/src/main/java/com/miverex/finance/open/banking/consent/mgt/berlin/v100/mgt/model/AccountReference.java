package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

/**
 * An account named in an account consent, by its IBAN.
 */
public class AccountReference {

    private String iban;

    public String getIban() {
        return iban;
    }
}
