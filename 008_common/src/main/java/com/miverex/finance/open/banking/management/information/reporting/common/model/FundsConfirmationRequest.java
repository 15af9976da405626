/*
 * Extends the common invocation fields with a single debtorId for funds confirmation events. The
 * constructor forwards the shared values to APIInvocationRequest unchanged and takes debtorId just
 * before apiName, so those two trailing Strings must be passed in that order.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.model;

/**
 * This class represents the data published to the funds confirmation stream during a Funds Confirmation API request.
 * It extends the APIInvocationRequest class containing other user data.
 */
public class FundsConfirmationRequest extends APIInvocationRequest {

    /**
     * Null with the no-argument constructor until setDebtorId is called.
     */
    private String debtorId;

    public FundsConfirmationRequest() {
    }

    public FundsConfirmationRequest(String consentId, String userId, String tppId, String clientId,
                                    String authorisationStatus, long timestamp, String userAgent, int statusCode,
                                    String statusMessage, String httpMethod, long responsePayloadSize,
                                    long requestExqStartTime, long backendReqStartTime, long backendReqEndTime,
                                    long backendLatency, String electedResource, String debtorId, String apiName) {
        super(consentId, userId, tppId, clientId, authorisationStatus, timestamp, userAgent, statusCode, statusMessage,
                httpMethod, responsePayloadSize, requestExqStartTime, backendReqStartTime, backendReqEndTime,
                backendLatency, electedResource, apiName);
        this.debtorId = debtorId;
    }

    public void setDebtorId(String debtorId) {

        this.debtorId = debtorId;
    }

    public String getDebtorId() {

        return debtorId;
    }
}
