/*
 * Adds a list of debtor account ids and a re-authorisation flag to the common invocation fields
 * for account requests. Its constructor forwards the shared values to APIInvocationRequest in the
 * parent's order and takes apiName last, after the account-specific arguments.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.model;

import java.util.List;

/**
 * This class represents the data published to the accounts stream during a Accounts API request.
 * It extends the APIInvocationRequest class containing other user data.
 */
public class AccountRequest extends APIInvocationRequest {

    /**
     * Held by reference. The constructor, setter and getter all share the caller's list, so later
     * changes to that list show up in this object.
     */
    private List<String> debtorAccountIds;
    /**
     * False when the no-argument constructor is used.
     */
    private boolean reAuth;

    public AccountRequest() {
    }

    public AccountRequest(String consentId, String userId, String tppId, String clientId, String authorisationStatus,
                          long timestamp, String userAgent, int statusCode, String statusMessage, String httpMethod,
                          long responsePayloadSize, long requestExqStartTime, long backendReqStartTime,
                          long backendReqEndTime, long backendLatency, String electedResource,
                          List<String> debtorAccountIds, boolean reAuth, String apiName) {
        super(consentId, userId, tppId, clientId, authorisationStatus, timestamp, userAgent, statusCode, statusMessage,
                httpMethod, responsePayloadSize, requestExqStartTime, backendReqStartTime, backendReqEndTime,
                backendLatency, electedResource, apiName);
        this.debtorAccountIds = debtorAccountIds;
        this.reAuth = reAuth;
    }

    public void setDebtorAccountIds(List<String> debtorAccountIds) {

        this.debtorAccountIds = debtorAccountIds;
    }

    public void setReAuth(boolean reAuth) {

        this.reAuth = reAuth;
    }

    public List<String> getDebtorAccountIds() {

        return debtorAccountIds;
    }

    public boolean isReAuth() {

        return reAuth;
    }
}
