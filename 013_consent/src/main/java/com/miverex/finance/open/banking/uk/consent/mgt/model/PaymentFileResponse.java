/*
 * Holds a stored payment file together with its consent id, client id, idempotency key and
 * timestamp, plus an error flag and an error text. The constructor fills the five data fields, and
 * the error fields stay at their defaults until set.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * A stored payment file with the consent and client it was uploaded for.
 */
public class PaymentFileResponse {

    private String consentId;
    private String clientId;
    /**
     * The whole file content is held as one String in memory.
     */
    private String file;
    /**
     * The key is stored as given; this class does not check it for uniqueness.
     */
    private String idempotentKey;
    private String timeStamp;
    private boolean error;
    private String errorString;

    /**
     * Declaring this constructor removes Java's default no-argument constructor. Every instance
     * therefore starts from these five values, with error false and errorString null.
     */
    public PaymentFileResponse(String consentId, String clientId, String file, String idempotentKey,
                               String timeStamp) {
        this.consentId = consentId;
        this.clientId = clientId;
        this.file = file;
        this.idempotentKey = idempotentKey;
        this.timeStamp = timeStamp;
    }

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
