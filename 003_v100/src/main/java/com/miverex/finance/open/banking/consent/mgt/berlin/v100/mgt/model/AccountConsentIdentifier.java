package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

/**
 * Model for unique consent ID associated with the particular request.
 * When consent is being validated, this would a combination of consentId, TPPuniqueID and PSUID
 */
public class AccountConsentIdentifier {

    private String consentId;
    private String tppUniqueId;
    private String psuId;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public AccountConsentIdentifier() {}

    /**
     * Arguments run consent ID, TPP unique ID, PSU ID. All three are Strings, so swapped arguments
     * compile without complaint.
     */
    public AccountConsentIdentifier(String consentId, String tPPUniqueId, String pSUId) {

        this.consentId = consentId;
        this.tppUniqueId = tPPUniqueId;
        this.psuId = pSUId;
    }

    public String getConsentId() {

        return consentId;
    }

    public void setConsentId(String consentId) {

        this.consentId = consentId;
    }

    public String getTPPUniqueId() {

        return tppUniqueId;
    }

    public void setTPPUniqueId(String tPPUniqueId) {

        this.tppUniqueId = tPPUniqueId;
    }

    public String getPSUId() {

        return psuId;
    }

    public void setPSUId(String pSUId) {

        this.psuId = pSUId;
    }
}
