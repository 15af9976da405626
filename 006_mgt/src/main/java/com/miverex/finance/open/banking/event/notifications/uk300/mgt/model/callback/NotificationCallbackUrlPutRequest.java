package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

/**
 * Request body of "PUT /callback-urls/{callbackUrlId}". Its data names the callback URL id besides
 * the URL and version, as the response data does.
 */
public class NotificationCallbackUrlPutRequest {

    private NotificationCallbackUrlResponseData data;

    public NotificationCallbackUrlResponseData getData() {
        return data;
    }

    public void setData(NotificationCallbackUrlResponseData data) {
        this.data = data;
    }
}
