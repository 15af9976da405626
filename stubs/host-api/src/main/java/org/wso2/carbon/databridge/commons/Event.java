/*
 * Stand-in for the host's data-bridge commons: one event sent to a stream.
 */
package org.wso2.carbon.databridge.commons;

import java.util.Arrays;

/**
 * An event of a stream: its stream id, time, and meta, correlation and payload attributes in the
 * stream's order.
 */
public class Event {

    private String streamId;
    private long timeStamp;
    private Object[] metaData;
    private Object[] correlationData;
    private Object[] payloadData;

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    /**
     * @return the time the event was published, in epoch milliseconds (0 before that)
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setMetaData(Object[] metaData) {
        this.metaData = metaData;
    }

    public void setCorrelationData(Object[] correlationData) {
        this.correlationData = correlationData;
    }

    public Object[] getPayloadData() {
        return payloadData;
    }

    public void setPayloadData(Object[] payloadData) {
        this.payloadData = payloadData;
    }

    @Override
    public String toString() {
        return streamId + " @" + timeStamp + " " + Arrays.toString(payloadData);
    }
}
