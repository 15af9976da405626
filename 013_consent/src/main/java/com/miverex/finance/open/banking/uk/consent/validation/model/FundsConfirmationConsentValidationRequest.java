/*
 * Mutable bean with two String values, the client id and the consent id, each set and read through
 * plain accessors and null until set.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Funds-confirmation retrieval to validate.
 */
public class FundsConfirmationConsentValidationRequest {

    private String clientId;
    private String consentId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }
}
