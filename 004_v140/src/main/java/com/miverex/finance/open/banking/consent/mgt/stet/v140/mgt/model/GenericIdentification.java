package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * An identification other than an IBAN, such as a proprietary account number.
 */
public class GenericIdentification {

    private String identification = null;
    private String schemeName = null;
    private String issuer = null;

    public String getIdentification() {
        return identification;
    }
}
