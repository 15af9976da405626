/*
 * Stand-in for the host's data-bridge commons: a failure of the transport to the receiver.
 */
package org.wso2.carbon.databridge.commons.exception;

/**
 * Thrown when the transport to the receiver cannot be set up.
 */
public class TransportException extends Exception {

    /**
     * @param message what failed
     */
    public TransportException(String message) {
        super(message);
    }
}
