/*
 * Stamps timing properties on the Synapse message context, only when isMAEnabled holds, for
 * APIInvocationDataPublisher to read. The request side stores the start time in milliseconds as a
 * String if it is absent. The response side stores the backend end time as a Long if it is absent
 * and sets backend_latency. Both methods return true.
 */
package com.miverex.finance.open.banking.management.information.reporting.data.publisher;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;

import org.apache.synapse.MessageContext;
import org.apache.synapse.rest.AbstractHandler;

/**
 * Handler to track latency parameters.
 */
public class APIInvocationLatencyStatsHandler extends AbstractHandler {

    @Override
    public boolean handleRequest(MessageContext messageContext) {
        //Get MA enabled value
        if (UKSpecConfigParser.getInstance().isMAEnabled()) {

            if (messageContext.getProperty("request.execution.start.time") == null) {
                messageContext.setProperty("request.execution.start.time",
                        Long.toString(System.currentTimeMillis()));
            }
        }

        return true;
    }

    @Override
    public boolean handleResponse(MessageContext messageContext) {
        //Get MA enabled value
        if (UKSpecConfigParser.getInstance().isMAEnabled()) {

            if (messageContext.getProperty("api.ut.backendRequestEndTime") == null) {
                messageContext.setProperty("api.ut.backendRequestEndTime",
                        System.currentTimeMillis());
            }

            // api.ut.backendRequestTime is read as a String of milliseconds, e.g. now 1500 minus
            // "1200" gives a latency of 300.
            long executionStartTime = Long.parseLong((String) messageContext
                    .getProperty("api.ut.backendRequestTime"));
            messageContext.setProperty("backend_latency",
                    System.currentTimeMillis() - executionStartTime);
        }

        return true;
    }
}
