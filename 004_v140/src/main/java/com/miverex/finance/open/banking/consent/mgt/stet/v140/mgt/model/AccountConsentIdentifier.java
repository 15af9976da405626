/*
 * Pairs a PSU id with a TPP unique id as the key for looking up a consent.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * Class used for retrieval of consent.
 *
 */
public class AccountConsentIdentifier {

    private String psuId;
    private String tppUniqueId;

    /**
     * The no-argument constructor leaves both ids null, for filling in later through the setters.
     */
    public AccountConsentIdentifier() {
    }

    public AccountConsentIdentifier(String psuId, String tppUniqueId) {
        this.psuId = psuId;
        this.tppUniqueId = tppUniqueId;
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
