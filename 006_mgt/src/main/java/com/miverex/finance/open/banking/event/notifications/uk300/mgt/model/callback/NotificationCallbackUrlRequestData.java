package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

/**
 * Data section of a callback URL request: the TPP's callback URL and the version of the event
 * notification API. It is stored as JSON and read back by NotificationsUtil#getRequestFromJSON.
 */
public class NotificationCallbackUrlRequestData {

    private String url;
    private String version;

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
