/*
 * Serializable value object that groups a consent ID, its Consent details and the owning user
 * string for storage in ConsentCache.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.cache;

import com.miverex.finance.open.banking.uk.consent.mgt.model.Consent;

import java.io.Serializable;

public class ConsentCacheEntry implements Serializable {
    private static final long serialVersionUID = -8872597410694869170L;
    private String consentId;
    private Consent consent;
    private String openBankingUser;

    /**
     * Protected, so only subclasses and classes in this package, such as ConsentCache, can create
     * entries.
     */
    protected ConsentCacheEntry() {}

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    public Consent getConsentDetails() {
        return consent;
    }

    public void setConsentDetails(Consent consent) {
        this.consent = consent;
    }

    /**
     * The user string is kept in the openBankingUser field.
     */
    public String getUser() {
        return openBankingUser;
    }

    public void setUser(String user) {
        this.openBankingUser = user;
    }
}
