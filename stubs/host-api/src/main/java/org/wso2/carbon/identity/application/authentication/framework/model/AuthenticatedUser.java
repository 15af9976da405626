/*
 * Stand-in for the host's identity framework: a user that an authentication step identified.
 */
package org.wso2.carbon.identity.application.authentication.framework.model;

/**
 * A user identified by an authentication step.
 */
public class AuthenticatedUser {

    private String userName;
    private String authenticatedSubjectIdentifier;

    /**
     * @return the user name as entered
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the subject identifier of the user, e.g. "alice@carbon.super"
     */
    public String getAuthenticatedSubjectIdentifier() {
        return authenticatedSubjectIdentifier;
    }

    public void setAuthenticatedSubjectIdentifier(String authenticatedSubjectIdentifier) {
        this.authenticatedSubjectIdentifier = authenticatedSubjectIdentifier;
    }
}
