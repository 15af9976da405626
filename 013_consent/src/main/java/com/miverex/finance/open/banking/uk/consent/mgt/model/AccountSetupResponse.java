/*
 * Holds an account-access consent as it is returned: the response data, risk, client, spec
 * version, meta, links and bound account ids. An error flag and error status are also carried, so
 * a refused lookup can come back in the same type. Nothing here ties the flag to the other fields;
 * callers set each one.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.util.List;

/**
 * Account-access consent as returned to the TPP, with error flags for refused lookups.
 */
public class AccountSetupResponse {

    private AccountResponseData accountResponseData;
    private AccountRisk risk;
    private String clientId;
    /**
     * The version under which the consent was created, held as text.
     */
    private String createdSpecVersion;
    private Meta meta;
    private Links links;
    /**
     * Ids of the accounts bound to the consent; the list is stored by reference and is null until
     * set.
     */
    private List<String> accountIds;
    /**
     * Defaults to false. Callers should read errorStatus only after isError returns true.
     */
    private boolean error;
    /**
     * Status text for a refused lookup, null unless a caller sets it.
     */
    private String errorStatus;

    public AccountResponseData getAccountResponseData() {
        return accountResponseData;
    }

    public void setAccountResponseData(AccountResponseData accountResponseData) {
        this.accountResponseData = accountResponseData;
    }

    public AccountRisk getRisk() {
        return risk;
    }

    public void setRisk(AccountRisk risk) {
        this.risk = risk;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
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

    public List<String> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<String> accountIds) {
        this.accountIds = accountIds;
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
