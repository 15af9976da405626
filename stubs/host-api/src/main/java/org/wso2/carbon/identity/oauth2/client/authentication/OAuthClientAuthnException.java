package org.wso2.carbon.identity.oauth2.client.authentication;

/**
 * Stand-in for the identity server's client authentication failure, with an OAuth error code.
 */
public class OAuthClientAuthnException extends Exception {

    public OAuthClientAuthnException(String errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
    }
}
