/*
 * Mutable bean with the client id and request URI of a retrieval to check, each set and read
 * through plain accessors and null until set.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Payment submission retrieval to validate.
 */
public class PaymentRetrievalValidationRequest {

    private String clientId;
    private String requestUri;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }
}
