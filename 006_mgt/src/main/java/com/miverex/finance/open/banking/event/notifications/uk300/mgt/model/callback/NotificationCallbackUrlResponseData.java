package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

/**
 * Data section of a callback URL response, and one entry of the callback URL list.
 */
public class NotificationCallbackUrlResponseData {

    private String callbackUrlId;
    private String url;
    private String version;

    public String getCallbackUrlId() {
        return callbackUrlId;
    }

    public void setCallbackUrlId(String callbackUrlId) {
        this.callbackUrlId = callbackUrlId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
