/*
 * Stand-in for the host's data-bridge agent: a failure to create a DataPublisher.
 */
package org.wso2.carbon.databridge.agent.exception;

/**
 * Thrown when the receiver URL set is not well formed.
 */
public class DataEndpointConfigurationException extends Exception {

    /**
     * @param message what failed
     */
    public DataEndpointConfigurationException(String message) {
        super(message);
    }
}
