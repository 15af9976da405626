/*
 * Mutable data holder for the fields shared by the API invocation events sent to the stream
 * processor. These cover consent, TPP, user and client identity, authorisation status, the HTTP
 * outcome, payload size, and request and backend timing. AccountRequest, FundsConfirmationRequest
 * and PaymentRequest extend it and pass these values up through the full constructor before adding
 * their own. Every field has a getter and a setter, and nothing is validated, so values pass
 * through exactly as the caller set them.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.model;

/**
 * Base class for all data objects sent to the stream processor
 * containing information on the API invocations.
 */
public class APIInvocationRequest {

    private String consentId;
    private String tppId;
    private String userId;
    private String clientId;
    private String authorisationStatus;
    private long timestamp;
    private String userAgent;
    private int statusCode;
    private String statusMessage;
    private String httpMethod;
    private long responsePayloadSize;
    private String electedResource;
    /**
     * The three timing fields and backendLatency are independent values. The class never derives
     * latency from backendReqStartTime and backendReqEndTime, so callers must fill it in
     * themselves.
     */
    private long requestExqStartTime;
    private long backendReqStartTime;
    private long backendReqEndTime;
    private long backendLatency;
    private String apiName;

    /**
     * Leaves every String null and every numeric field at zero until the setters are called.
     */
    public APIInvocationRequest() {
    }

    /**
     * Arguments are positional and do not follow the field order. userId comes before tppId, and
     * electedResource and apiName come after the timing values. A swap of same-typed arguments
     * compiles without error: passing a TPP id second, for example, stores it as userId, and
     * subclasses must keep this exact order when calling super.
     */
    public APIInvocationRequest(String consentId, String userId, String tppId, String clientId,
                    String authorisationStatus, long timestamp, String userAgent, int statusCode,
                    String statusMessage, String httpMethod, long responsePayloadSize, long requestExqStartTime,
                    long backendReqStartTime, long backendReqEndTime, long backendLatency, String electedResource,
                    String apiName) {

        this.consentId = consentId;
        this.tppId = tppId;
        this.userId = userId;
        this.clientId = clientId;
        this.authorisationStatus = authorisationStatus;
        this.timestamp = timestamp;
        this.userAgent = userAgent;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.httpMethod = httpMethod;
        this.responsePayloadSize = responsePayloadSize;
        this.requestExqStartTime = requestExqStartTime;
        this.backendReqStartTime = backendReqStartTime;
        this.backendReqEndTime = backendReqEndTime;
        this.backendLatency = backendLatency;
        this.electedResource = electedResource;
        this.apiName = apiName;
    }

    public void setConsentId(String consentId) {

        this.consentId = consentId;
    }

    /**
     * Named with uppercase TPP, matching getTPPId, so the two form one property pair under that
     * spelling.
     */
    public void setTPPId(String tppId) {

        this.tppId = tppId;
    }

    public void setClientId(String clientId) {

        this.clientId = clientId;
    }

    public void setAuthorisationStatus(String authorisationStatus) {

        this.authorisationStatus = authorisationStatus;
    }

    public void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    public void setUserAgent(String userAgent) {

        this.userAgent = userAgent;
    }

    public void setStatusCode(int statusCode) {

        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage) {

        this.statusMessage = statusMessage;
    }

    public void setHttpMethod(String httpMethod) {

        this.httpMethod = httpMethod;
    }

    public void setResponsePayloadSize(long responsePayloadSize) {

        this.responsePayloadSize = responsePayloadSize;
    }

    public void setElectedResource(String electedResource) {

        this.electedResource = electedResource;
    }

    public String getAuthorisationStatus() {

        return authorisationStatus;
    }

    public String getConsentId() {

        return consentId;
    }

    public String getTPPId() {

        return tppId;
    }

    public String getClientId() {

        return clientId;
    }

    public String getUserAgent() {

        return userAgent;
    }

    public int getStatusCode() {

        return statusCode;
    }

    public String getStatusMessage() {

        return statusMessage;
    }

    public String getHttpMethod() {

        return httpMethod;
    }

    public long getResponsePayloadSize() {

        return responsePayloadSize;
    }

    public String getElectedResource() {

        return electedResource;
    }

    public long getTimestamp() {

        return timestamp;
    }

    public String getApiName() {

        return apiName;
    }

    public void setApiName(String apiName) {

        this.apiName = apiName;
    }

    public long getRequestExqStartTime() {

        return requestExqStartTime;
    }

    public void setRequestExqStartTime(long requestExqStartTime) {

        this.requestExqStartTime = requestExqStartTime;
    }

    public long getBackendReqStartTime() {

        return backendReqStartTime;
    }

    public void setBackendReqStartTime(long backendReqStartTime) {

        this.backendReqStartTime = backendReqStartTime;
    }

    public long getBackendReqEndTime() {

        return backendReqEndTime;
    }

    public void setBackendReqEndTime(long backendReqEndTime) {

        this.backendReqEndTime = backendReqEndTime;
    }

    public long getBackendLatency() {

        return backendLatency;
    }

    public void setBackendLatency(long backendLatency) {

        this.backendLatency = backendLatency;
    }

    public String getUserId() {

        return userId;
    }

    public void setUserId(String userId) {

        this.userId = userId;
    }
}
