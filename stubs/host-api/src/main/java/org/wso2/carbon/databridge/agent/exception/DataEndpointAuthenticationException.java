/*
 * Stand-in for the host's data-bridge agent: a failure to create a DataPublisher.
 */
package org.wso2.carbon.databridge.agent.exception;

/**
 * Thrown when the receiver refuses the publisher's credentials.
 */
public class DataEndpointAuthenticationException extends Exception {

    /**
     * @param message what failed
     */
    public DataEndpointAuthenticationException(String message) {
        super(message);
    }
}
