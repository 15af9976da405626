package org.wso2.carbon.identity.application.mgt.stub;

/**
 * Stand-in for the fault the identity server's application admin service sends back.
 */
public class IdentityApplicationManagementServiceIdentityApplicationManagementException extends Exception {

    public IdentityApplicationManagementServiceIdentityApplicationManagementException(String message) {
        super(message);
    }
}
