/*
 * Mutable bean holding four String values of an account-retrieval check. Each value has a plain
 * getter and setter with no check, copy or default, so it stays null until its setter is called.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Account retrieval to validate: the token's client, user and consent, and the requested resource.
 */
public class AccountConsentValidationRequest {

    private String clientId;
    private String accountRequestId;
    private String userId;
    /**
     * The bean property here is requestedURI, spelled differently from the requestUri property of
     * the payment retrieval request.
     */
    private String requestedURI;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAccountRequestId() {
        return accountRequestId;
    }

    public void setAccountRequestId(String accountRequestId) {
        this.accountRequestId = accountRequestId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRequestedURI() {
        return requestedURI;
    }

    public void setRequestedURI(String requestedURI) {
        this.requestedURI = requestedURI;
    }
}
