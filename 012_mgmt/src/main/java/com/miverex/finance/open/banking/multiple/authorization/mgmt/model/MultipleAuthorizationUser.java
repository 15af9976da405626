/*
 * Holds one user's row of a multiple authorization session: the session id, the user, that user's
 * status and a creation time, all set field by field.
 */
package com.miverex.finance.open.banking.multiple.authorization.mgmt.model;

/**
 * One user of a multiple authorization session, as stored in OB_MULTI_AUTHORIZATION_USER.
 */
public class MultipleAuthorizationUser {

    /**
     * Id of the session this user belongs to.
     */
    private int authorizationId;
    private String userId;
    /**
     * Holds a MultipleAuthorizationUserStatusEnum name such as PENDING as plain text; the setter
     * does no check.
     */
    private String status;
    private String createdTimestamp;

    public int getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(int authorizationId) {
        this.authorizationId = authorizationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreatedTimestamp(String createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }
}
