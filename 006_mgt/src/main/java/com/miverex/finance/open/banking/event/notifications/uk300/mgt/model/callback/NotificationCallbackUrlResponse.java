/*
 * Carries the outcome of registering or updating a client's callback URL: the client id, the URL
 * data with its callback URL id, and a NotificationStatusEnum that tells callers whether the
 * operation took effect. Links and meta are output sections, filled through their setters.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;

/**
 * Response of "POST /callback-urls" and "PUT /callback-urls/{callbackUrlId}", with the status of the
 * operation.
 */
public class NotificationCallbackUrlResponse {

    private String clientId;
    private NotificationCallbackUrlResponseData data;
    /**
     * The service sets REJECTED, without calling the DAO, when the client already has a callback
     * URL.
     */
    private NotificationStatusEnum status;
    private Links links;
    private Meta meta;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public NotificationCallbackUrlResponseData getData() {
        return data;
    }

    public void setData(NotificationCallbackUrlResponseData data) {
        this.data = data;
    }

    public NotificationStatusEnum getStatus() {
        return status;
    }

    public void setStatus(NotificationStatusEnum status) {
        this.status = status;
    }


    public void setLinks(Links links) {
        this.links = links;
    }


    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
