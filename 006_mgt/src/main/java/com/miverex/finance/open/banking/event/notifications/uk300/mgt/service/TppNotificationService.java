package com.miverex.finance.open.banking.event.notifications.uk300.mgt.service;

import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlPutRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier.Notification;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;

/**
 * TPP Event Notifications Service Interface
 *
 */
public interface TppNotificationService {

    /**
     * Store Event Notifications.
     *
     * @param resourceId   resource identifier
     * @param resourceType resource type
     * @param resourceLink link to access the resource
     * @param version      version of the resource
     * @param clientId     destination client
     * @param status       status of the notification
     * @param tryCount     number of attempts of sending the notification
     * @return notification id
     * @throws EventNotificationException Exception occurred while storing Notification
     */
    String storeNotification(String resourceId, String resourceType, String resourceLink,
                             String version, String clientId, NotificationStatusEnum status,
                             int tryCount) throws EventNotificationException;

    /**
     * Update status of a Event Notification.
     *
     * @param notificationId notification identifier
     * @param status         status of the notification
     * @return true/false
     * @throws EventNotificationException Exception occurred while updating notification status
     */
    boolean updateNotificationStatus(String notificationId, NotificationStatusEnum status)
            throws EventNotificationException;

    /**
     * Increment notification retry count at retry.
     *
     * @param notificationId notification identifier
     * @return true/false
     * @throws EventNotificationException Exception occurred while increasing notification retry count
     */
    boolean incrementNotificationRetryCount(String notificationId) throws EventNotificationException;

    /**
     * Get Event Notification using notification id.
     *
     * @param notificationId notification identifier
     * @return notification
     * @throws EventNotificationException Exception occurred while obtaining a notification
     */
    Notification getNotification(String notificationId) throws EventNotificationException;

    /**
     * Get the notification with the earliest notification time which is less than the current time.
     *
     * @return next notification
     * @throws EventNotificationException Exception occurred while obtaining the next notification
     */
    Notification getNextNotificationDue() throws EventNotificationException;

    /**
     * Store event notification callback URL.
     *
     * @param clientId                         client identifier
     * @param notificationCallbackUrlPostRequest notification callback URL request
     * @return notificationCallbackUrlResponse
     * @throws EventNotificationException Exception occurred while storing Notification Callback URL
     */
    NotificationCallbackUrlResponse storeNotificationCallbackUrl(String clientId,
            NotificationCallbackUrlRequest notificationCallbackUrlPostRequest)
            throws EventNotificationException;

    /**
     * Update an existing event notification callback URL.
     *
     * @param clientId                       client identifier
     * @param notificationCallbackUrlRequest notification callback URL request
     * @return notificationCallbackUrlResponse
     * @throws EventNotificationException Exception occurred while updating Notification Callback URL
     */
    NotificationCallbackUrlResponse updateNotificationCallbackUrl(String clientId,
            NotificationCallbackUrlPutRequest notificationCallbackUrlRequest)
            throws EventNotificationException;

    /**
     * Retrieve event notification callback URLs.
     * @param clientId client identifier
     * @return notificationCallbackUrlsResponse
     * @throws EventNotificationException Exception occurred while retrieving Notification Callback URLs
     */
    NotificationCallbackUrlsResponse retrieveNotificationCallbackUrls(String clientId)
            throws EventNotificationException;

    /**
     * Delete event notification callback URL with the given ID.
     *
     * @param clientId client identifier
     * @param callbackId callback identifier
     * @return NotificationStatusEnum
     * @throws EventNotificationException Exception occurred while deleting Notification Callback URL
     */
    NotificationStatusEnum deleteNotificationCallbackUrl(String clientId, String callbackId)
            throws EventNotificationException;
}
