/*
 * Holds a payment consent as sent back, with the data, risk and paymentType of
 * PaymentConsentRequest under the same names and types. It adds client id, spec version, meta,
 * links and an error flag with a status. Setters store values as given, and error is false on a
 * new instance.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Payment consent as returned to the TPP, with error flags for refused lookups.
 */
public class PaymentSetUpResponse {

    /**
     * Uses the same ResponseData type as PaymentConsentRequest, so the data part can move between
     * the two classes without conversion.
     */
    private ResponseData data;
    private Risk risk;
    private String paymentType;
    private String clientId;
    private String createdSpecVersion;
    private Meta meta;
    private Links links;
    /**
     * Nothing ties error to the other fields. An instance can be flagged as an error and still
     * carry data.
     */
    private boolean error;
    private String errorStatus;

    public ResponseData getData() {
        return data;
    }

    public void setData(ResponseData data) {
        this.data = data;
    }

    public Risk getRisk() {
        return risk;
    }

    public void setRisk(Risk risk) {
        this.risk = risk;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCreatedSpecVersion() {
        return createdSpecVersion;
    }

    public void setCreatedSpecVersion(String createdSpecVersion) {
        this.createdSpecVersion = createdSpecVersion;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(String errorStatus) {
        this.errorStatus = errorStatus;
    }
}
