/*
 * Holds one event for the authentication stream: consent and user ids, the status, step and
 * approach of the authentication, the request type, the user agent and a timestamp. Like
 * AppRegistrationRequest, it stands alone rather than extending APIInvocationRequest. Every field
 * has a getter and a setter with no checks.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.model;

/**
 * This class represents the data published to the authentication stream
 * during a Login / Authorization API request.
 */
public class AuthenticationRequest {

    private String consentId;
    private String userId;
    private String authenticationStatus;
    private String authenticationStep;
    private String requestType;
    private long timestamp;
    private String userAgent;
    private String authenticationApproach;

    /**
     * Leaves every String null and the timestamp at zero.
     */
    public AuthenticationRequest() {
    }

    /**
     * Seven of the eight parameters are Strings, so their order matters. userAgent and
     * authenticationApproach come before timestamp, which is last, even though the fields declare
     * timestamp before them. A call such as new AuthenticationRequest(c, u, status, step, type,
     * agent, approach, now) sets each field by position only.
     */
    public AuthenticationRequest(String consentId, String userId, String authenticationStatus,
                                 String authenticationStep, String requestType, String userAgent,
                                 String authenticationApproach, long timestamp) {
        this.consentId = consentId;
        this.userId = userId;
        this.authenticationStatus = authenticationStatus;
        this.authenticationStep = authenticationStep;
        this.requestType = requestType;
        this.timestamp = timestamp;
        this.userAgent = userAgent;
        this.authenticationApproach = authenticationApproach;
    }

    public String getConsentId() {

        return consentId;
    }

    public String getUserId() {

        return userId;
    }

    public String getAuthenticationStatus() {

        return authenticationStatus;
    }

    public String getAuthenticationStep() {

        return authenticationStep;
    }

    public String getRequestType() {

        return requestType;
    }

    public long getTimestamp() {

        return timestamp;
    }

    public String getUserAgent() {

        return userAgent;
    }

    public void setUserAgent(String userAgent) {

        this.userAgent = userAgent;
    }

    public String getAuthenticationApproach() {

        return authenticationApproach;
    }

    public void setAuthenticationApproach(String authenticationApproach) {

        this.authenticationApproach = authenticationApproach;
    }

    public void setRequestType(String requestType) {

        this.requestType = requestType;
    }

    public void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    public void setConsentId(String consentId) {

        this.consentId = consentId;
    }

    public void setUserId(String userId) {

        this.userId = userId;
    }

    public void setAuthenticationStep(String authenticationStep) {

        this.authenticationStep = authenticationStep;
    }

    public void setAuthenticationStatus(String authenticationStatus) {

        this.authenticationStatus = authenticationStatus;
    }
}
