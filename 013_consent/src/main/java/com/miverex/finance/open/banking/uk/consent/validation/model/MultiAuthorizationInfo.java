/*
 * Describes the state of a multi-party authorisation: a status given at construction, optional
 * required and received counts, and two timestamps. The Date fields are copied on every get and
 * set, so a caller cannot change the stored instants by changing a Date object it shares with this
 * class.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Model Class to encapsulate Multi Authorization Information.
 */
public class MultiAuthorizationInfo {

    private String status = null;
    /**
     * The counts are boxed Integers left null until set, so callers must handle null rather than
     * assume zero.
     */
    private Integer numberRequired = null;
    private Integer numberReceived = null;
    /**
     * Both timestamps default to the moment the object is constructed, not to null.
     */
    private java.util.Date lastUpdateDateTime = new java.util.Date();
    private java.util.Date expirationDateTime = new java.util.Date();

    public MultiAuthorizationInfo(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getNumberRequired() {
        return numberRequired;
    }

    public void setNumberRequired(Integer numberRequired) {
        this.numberRequired = numberRequired;
    }

    public Integer getNumberReceived() {
        return numberReceived;
    }

    public void setNumberReceived(Integer numberReceived) {
        this.numberReceived = numberReceived;
    }

    public java.util.Date getLastUpdateDateTime() {
        return new java.util.Date(lastUpdateDateTime.getTime());
    }

    public void setLastUpdateDateTime(java.util.Date lastUpdateDateTime) {
        // Passing null throws NullPointerException from getTime, so these setters require a
        // non-null Date.
        this.lastUpdateDateTime = new java.util.Date(lastUpdateDateTime.getTime());
    }

    public java.util.Date getExpirationDateTime() {
        return new java.util.Date(expirationDateTime.getTime());
    }

    public void setExpirationDateTime(java.util.Date expirationDateTime) {
        this.expirationDateTime = new java.util.Date(expirationDateTime.getTime());
    }

    @Override
    public String toString() {
        return "MultiAuthorizationInfo{"
                + "status='" + status + '\''
                + ", numberRequired=" + numberRequired
                + ", numberReceived=" + numberReceived
                + ", lastUpdateDateTime=" + lastUpdateDateTime
                + ", expirationDateTime=" + expirationDateTime
                + '}';
    }
}
