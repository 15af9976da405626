/*
 * Carries the result of looking up a client's callback URLs: the client id, the list of URL
 * entries, a status, and the spec version stored with the registration. Links and meta are output
 * sections, filled through their setters.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;

/**
 * Response of "GET /callback-urls", with the status of the retrieval and the spec version the
 * callback URL was registered in.
 */
public class NotificationCallbackUrlsResponse {

    private String clientId;
    private NotificationCallbackUrlsResponseData data;
    /**
     * EventNotifierUtil.getCallbackUrl treats any status other than OK as "no callback URL
     * registered". On OK it reads the first list entry, so the data must then hold at least one
     * URL.
     */
    private NotificationStatusEnum status;
    /**
     * The service stores new registrations with SPEC_VERSION "UK300".
     */
    private String specVersion;
    private Links links;
    private Meta meta;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public NotificationCallbackUrlsResponseData getData() {
        return data;
    }

    public void setData(NotificationCallbackUrlsResponseData data) {
        this.data = data;
    }

    public NotificationStatusEnum getStatus() {
        return status;
    }

    public void setStatus(NotificationStatusEnum status) {
        this.status = status;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }


    public void setLinks(Links links) {
        this.links = links;
    }


    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
