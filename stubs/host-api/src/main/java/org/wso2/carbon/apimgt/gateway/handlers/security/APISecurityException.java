package org.wso2.carbon.apimgt.gateway.handlers.security;

/**
 * Stand-in for the API gateway's authentication failure.
 */
public class APISecurityException extends Exception {

    public APISecurityException(String message) {
        super(message);
    }
}
