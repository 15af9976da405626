/*
 * Stand-in for the host's data-bridge agent: a failure to create a DataPublisher.
 */
package org.wso2.carbon.databridge.agent.exception;

/**
 * Thrown when the agent's own configuration cannot be loaded.
 */
public class DataEndpointAgentConfigurationException extends Exception {

    /**
     * @param message what failed
     */
    public DataEndpointAgentConfigurationException(String message) {
        super(message);
    }
}
