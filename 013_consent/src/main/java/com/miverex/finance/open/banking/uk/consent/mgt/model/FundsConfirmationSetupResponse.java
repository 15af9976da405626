/*
 * Wraps FundsConfirmationResponseData with client, account, spec version, meta and links, plus an
 * error flag and an error status. The data and the error fields are separate, so nothing stops one
 * instance from holding both data and an error.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Funds-confirmation consent as returned to the TPP, with error flags for refused lookups.
 */
public class FundsConfirmationSetupResponse {

    private FundsConfirmationResponseData data;
    private String clientId;
    private String accountId;
    /**
     * The spec version is stored as free text; no format is checked.
     */
    private String createdSpecVersion;
    private Meta meta;
    private Links links;
    /**
     * A new instance has error false and errorStatus null until the setters are called. Callers
     * must check isError themselves, since the getters return whatever was stored.
     */
    private boolean error;
    private String errorStatus;

    public FundsConfirmationResponseData getData() {
        return data;
    }

    public void setData(FundsConfirmationResponseData data) {
        this.data = data;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getCreatedSpecVersion() {
        return createdSpecVersion;
    }

    public void setCreatedSpecVersion(String createdSpecVersion) {
        this.createdSpecVersion = createdSpecVersion;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(String errorStatus) {
        this.errorStatus = errorStatus;
    }
}
