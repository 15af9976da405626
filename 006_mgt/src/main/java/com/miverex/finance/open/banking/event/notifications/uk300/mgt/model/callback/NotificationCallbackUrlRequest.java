/*
 * Wraps the callback URL and API version of a new registration under one data field, which the
 * service passes to the DAO.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

/**
 * Request body of "POST /callback-urls".
 */
public class NotificationCallbackUrlRequest {

    private NotificationCallbackUrlRequestData data;

    public NotificationCallbackUrlRequestData getData() {
        return data;
    }

    public void setData(NotificationCallbackUrlRequestData data) {
        this.data = data;
    }
}
