/*
 * Holds one stored event notification: what changed (resource id, type, link, version), which
 * client gets it, its delivery status, and the retry bookkeeping that TppNotificationServiceImpl
 * updates after each failed try. The service reads tryCount and writes all three retry fields
 * together.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier;

import java.sql.Timestamp;

/**
 * An event notification to a TPP, as stored in UK_NOTIFICATION. A notification with no id stands
 * for "nothing found".
 */
public class Notification {

    private String id;
    private String resourceId;
    private String resourceType;
    private String resourceLink;
    private String version;
    private String clientId;
    /**
     * Held as text, while the service passes NotificationStatusEnum values such as PENDING, SENT
     * or FAILED to the DAO.
     */
    private String status;
    private Timestamp timestamp;
    /**
     * Set to the instant of the latest try, the same instant the next retry time is measured from.
     */
    private Timestamp lastRetryTime;
    /**
     * Earliest time of the next try. incrementNotificationRetryCount sets it to the try time plus
     * 1000 << tryCount milliseconds; after the third try that is 8000 ms later.
     */
    private Timestamp nextRetryTime;
    /**
     * Number of tries so far. It is read and increased by one before the new retry times are
     * computed.
     */
    private int tryCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceLink() {
        return resourceLink;
    }

    public void setResourceLink(String resourceLink) {
        this.resourceLink = resourceLink;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }


    public void setLastRetryTime(Timestamp lastRetryTime) {
        this.lastRetryTime = lastRetryTime;
    }

    public Timestamp getNextRetryTime() {
        return nextRetryTime;
    }

    public void setNextRetryTime(Timestamp nextRetryTime) {
        this.nextRetryTime = nextRetryTime;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }
}
