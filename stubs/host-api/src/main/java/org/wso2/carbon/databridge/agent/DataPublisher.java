/*
 * Stand-in for the host's data-bridge agent: the publisher that sends events to the analytics
 * receivers. There is no receiver here; every event published is recorded in this JVM, where
 * getPublishedEvents() reads it back.
 */
package org.wso2.carbon.databridge.agent;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.databridge.agent.exception.DataEndpointAgentConfigurationException;
import org.wso2.carbon.databridge.agent.exception.DataEndpointAuthenticationException;
import org.wso2.carbon.databridge.agent.exception.DataEndpointConfigurationException;
import org.wso2.carbon.databridge.agent.exception.DataEndpointException;
import org.wso2.carbon.databridge.commons.Event;
import org.wso2.carbon.databridge.commons.exception.TransportException;

/**
 * Publishes events to the receivers of a URL set with the given credentials.
 */
public class DataPublisher {

    private static final Log log = LogFactory.getLog(DataPublisher.class);
    private static final List<Event> publishedEvents = Collections.synchronizedList(new ArrayList<>());

    private final String receiverURLSet;

    /**
     * @param receiverType   receiver type, null for the default
     * @param receiverURLSet receiver URLs, comma separated, e.g. "tcp://localhost:7612"
     * @param authURLSet     authentication URLs, null to derive them from the receiver URLs
     * @param username       user name for the receivers
     * @param password       password for the receivers
     * @throws DataEndpointConfigurationException when a receiver URL has no scheme, host or port
     * @throws DataEndpointAuthenticationException when no user name is given
     */
    public DataPublisher(String receiverType, String receiverURLSet, String authURLSet, String username,
                         String password)
            throws DataEndpointAgentConfigurationException, DataEndpointException,
            DataEndpointConfigurationException, DataEndpointAuthenticationException, TransportException {

        for (String url : receiverURLSet.split(",")) {
            try {
                URI uri = new URI(url);
                if (uri.getScheme() == null || uri.getHost() == null || uri.getPort() < 0) {
                    throw new DataEndpointConfigurationException("Receiver URL " + url
                            + " is not of the form protocol://host:port");
                }
            } catch (URISyntaxException e) {
                throw new DataEndpointConfigurationException("Receiver URL " + url + " is not valid");
            }
        }
        if (username == null || username.isEmpty()) {
            throw new DataEndpointAuthenticationException("No user name given for " + receiverURLSet);
        }
        this.receiverURLSet = receiverURLSet;
    }

    /**
     * Sends one event, stamping it with the current time.
     *
     * @param event event to send
     */
    public void publish(Event event) {
        event.setTimeStamp(System.currentTimeMillis());
        publishedEvents.add(event);
        log.info("Published to " + receiverURLSet + ": " + event);
    }

    /**
     * @return the events published so far in this JVM, oldest first
     */
    public static List<Event> getPublishedEvents() {
        synchronized (publishedEvents) {
            return new ArrayList<>(publishedEvents);
        }
    }
}
