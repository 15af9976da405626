package org.wso2.carbon.identity.oauth2;

import org.wso2.carbon.identity.base.IdentityException;

/**
 * Stand-in for the identity server's OAuth2 failure.
 */
public class IdentityOAuth2Exception extends IdentityException {

    public IdentityOAuth2Exception(String message) {
        super(message);
    }

    public IdentityOAuth2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
