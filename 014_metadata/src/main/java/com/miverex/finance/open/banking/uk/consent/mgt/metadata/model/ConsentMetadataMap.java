package com.miverex.finance.open.banking.uk.consent.mgt.metadata.model;

import java.util.HashMap;

/**
 * The metadata keys and values of one consent, identified by its consent id and consent type.
 */
public class ConsentMetadataMap extends HashMap<String, String> {

    private final String consentId;
    private final String consentType;

    public ConsentMetadataMap(String consentId, String consentType) {
        this.consentId = consentId;
        this.consentType = consentType;
    }

    public String getConsentId() {
        return consentId;
    }

    public String getConsentType() {
        return consentType;
    }
}
