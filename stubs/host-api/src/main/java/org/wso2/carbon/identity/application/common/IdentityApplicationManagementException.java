package org.wso2.carbon.identity.application.common;

import org.wso2.carbon.identity.base.IdentityException;

/**
 * Stand-in for the identity server's application management failure.
 */
public class IdentityApplicationManagementException extends IdentityException {

    public IdentityApplicationManagementException(String message) {
        super(message);
    }
}
