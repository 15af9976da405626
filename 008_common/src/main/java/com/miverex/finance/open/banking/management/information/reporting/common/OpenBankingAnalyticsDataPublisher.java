/*
 * Sends analytics events to a stream processor through one databridge DataPublisher, which all
 * instances share through a static field. publish first reads a flag from the UK spec config and
 * returns without sending when the flag is off. Otherwise it builds the publisher on first need,
 * under a class-wide lock, and then hands the event over. Building the publisher reads the server
 * URL and credentials from the same config singleton, so that config must be loaded before the
 * first enabled publish.
 */
package com.miverex.finance.open.banking.management.information.reporting.common;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.databridge.agent.DataPublisher;
import org.wso2.carbon.databridge.agent.exception.DataEndpointAgentConfigurationException;
import org.wso2.carbon.databridge.agent.exception.DataEndpointAuthenticationException;
import org.wso2.carbon.databridge.agent.exception.DataEndpointConfigurationException;
import org.wso2.carbon.databridge.agent.exception.DataEndpointException;
import org.wso2.carbon.databridge.commons.Event;
import org.wso2.carbon.databridge.commons.exception.TransportException;

/**
 * This for Open Banking Analytics.
 */
public class OpenBankingAnalyticsDataPublisher {

    /**
     * Static, so one connection is shared by every instance. It stays null until init succeeds,
     * and each publish call that finds it null runs init again.
     */
    private static DataPublisher dataPublisher;
    private static final Log log = LogFactory.getLog(OpenBankingAnalyticsDataPublisher.class);

    private void init() {

        try {
            log.debug("Initializing the open banking data publisher");

            UKSpecConfigParser ukSpecConfigParser = UKSpecConfigParser.getInstance();

            String defaultPdsUsername = ukSpecConfigParser.getStreamProcessorUsername();
            String defaultPdsPassword = ukSpecConfigParser.getStreamProcessorPassword();
            String defaultPdsServerURL = ukSpecConfigParser.getStreamProcessorServerURL();

            // All three settings are required. If any of them is null, no publisher is created and
            // the field stays null, so the next enabled publish retries.
            if (defaultPdsServerURL == null || defaultPdsPassword == null || defaultPdsUsername == null) {
                log.error("Error while retrieving publish server configs");
                return;
            }

            try {
                dataPublisher = new DataPublisher(null, defaultPdsServerURL, null, defaultPdsUsername,
                        defaultPdsPassword);
            } catch (DataEndpointConfigurationException e) {
                log.error("Error while creating data publisher with the configurations", e);
            } catch (DataEndpointException | DataEndpointAgentConfigurationException | TransportException | DataEndpointAuthenticationException e) {
                log.error("Error while creating data publisher", e);
            }
        } catch (Throwable ignored) {
            log.error("Error initializing OpenBankingAnalyticsDataPublisher", ignored);
        }
    }

    public void publish(Event event) {

        // The flag is read from config on every call, so turning publishing off takes effect on
        // the next event without touching the existing publisher.
        if (!UKSpecConfigParser.getInstance().isMAEnabled()) {
            //If management information publishing is disabled, publish skip
            log.debug("Data publishing is disabled. Hence data publishing skipped");
            return;
        }

        // The lock is the class object, which is the same monitor for every instance. Concurrent
        // first calls therefore run init one at a time, and callers that enter after a successful
        // init find the publisher already set.
        synchronized (OpenBankingAnalyticsDataPublisher.class) {
            if (dataPublisher == null) {
                //If data publishers are not initialized
                init();
            }
        }

        // Any exception from sending is logged and swallowed, so callers never see a publishing
        // failure.
        try {
            dataPublisher.publish(event);
        } catch (Exception e) {
            log.error("Error occurred while publishing the data", e);
        }

    }
}
