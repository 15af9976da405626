package org.wso2.carbon.identity.oauth.common.exception;

/**
 * Stand-in for the identity server's failure for an unknown OAuth client.
 */
public class InvalidOAuthClientException extends Exception {

    public InvalidOAuthClientException(String message) {
        super(message);
    }
}
