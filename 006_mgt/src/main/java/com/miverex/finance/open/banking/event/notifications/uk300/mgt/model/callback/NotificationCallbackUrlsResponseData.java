package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

import java.util.List;

/**
 * Data section of "GET /callback-urls": the callback URLs of a client.
 */
public class NotificationCallbackUrlsResponseData {

    private List<NotificationCallbackUrlResponseData> callbackUrl;

    public List<NotificationCallbackUrlResponseData> getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(List<NotificationCallbackUrlResponseData> callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
