/*
 * Stand-in for the host's data-bridge agent: a failure to create a DataPublisher.
 */
package org.wso2.carbon.databridge.agent.exception;

/**
 * Thrown when no receiver endpoint can be used.
 */
public class DataEndpointException extends Exception {

    /**
     * @param message what failed
     */
    public DataEndpointException(String message) {
        super(message);
    }
}
