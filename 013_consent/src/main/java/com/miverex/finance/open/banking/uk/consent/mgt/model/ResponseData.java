/*
 * Carries the data part of a payment consent: id, three timestamps, status, initiation and
 * authorisation. Values are stored exactly as set, so any of them may be null.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import com.miverex.finance.open.banking.uk.consent.mgt.util.PaymentStatusEnum;

/**
 * Data section of a payment consent request and response.
 */
public class ResponseData {

    /**
     * The payment id is stored as given; it is not generated here.
     */
    private String paymentId;
    /**
     * Timestamps stay strings, with no format or ordering checks.
     */
    private String creationDateTime;
    private String statusUpdateDateTime;
    private String expirationDateTime;
    /**
     * When the status comes from PaymentStatusEnum.fromValue, an unknown text yields null. For
     * example, "Authorized" does not match "Authorised", so the stored status would be null.
     */
    private PaymentStatusEnum status;
    /**
     * Initiation and authorisation are independent objects, and either may be null.
     */
    private Initiation initiation;
    private Authorisation authorisation;

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(String creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public String getStatusUpdateDateTime() {
        return statusUpdateDateTime;
    }

    public void setStatusUpdateDateTime(String statusUpdateDateTime) {
        this.statusUpdateDateTime = statusUpdateDateTime;
    }

    public String getExpirationDateTime() {
        return expirationDateTime;
    }

    public void setExpirationDateTime(String expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    public PaymentStatusEnum getStatus() {
        return status;
    }

    public void setStatus(PaymentStatusEnum status) {
        this.status = status;
    }

    public Initiation getInitiation() {
        return initiation;
    }

    public void setInitiation(Initiation initiation) {
        this.initiation = initiation;
    }

    public Authorisation getAuthorisation() {
        return authorisation;
    }

    public void setAuthorisation(Authorisation authorisation) {
        this.authorisation = authorisation;
    }
}
