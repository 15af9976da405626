/*
 * Stand-in for the host's data-bridge commons: stream id helpers.
 */
package org.wso2.carbon.databridge.commons.utils;

/**
 * Helpers for data-bridge streams.
 */
public class DataBridgeCommonsUtils {

    /**
     * Builds the id of a stream from its name and version.
     *
     * @param streamName    stream name, e.g. "PaymentInputStream"
     * @param streamVersion stream version, e.g. "1.0.0"
     * @return the stream id, e.g. "PaymentInputStream:1.0.0"
     */
    public static String generateStreamId(String streamName, String streamVersion) {
        return streamName + ":" + streamVersion;
    }
}
