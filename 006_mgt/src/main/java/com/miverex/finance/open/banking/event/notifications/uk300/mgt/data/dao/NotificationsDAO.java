package com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.dao;

import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlPutRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier.Notification;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;

import java.sql.Timestamp;

/**
 * Event notifications data access service interface.
 */
public interface NotificationsDAO {

    /**
     * Add notification to notification db table.
     *
     * @param resourceId           resource id
     * @param resourceType         resource type
     * @param resourceLink         resource link
     * @param version              version
     * @param clientId             client id
     * @param notificationStatus   notification status
     * @param tryCount             try count of notification
     * @return notification id
     * @throws EventNotificationException if error occurs
     */
    public String storeNotification(String resourceId, String resourceType, String resourceLink, String version,
                                    String clientId, NotificationStatusEnum notificationStatus, int tryCount)
            throws EventNotificationException;

    /**
     * Update notification status.
     *
     * @param notificationId       notification id
     * @param notificationStatus   status of notification callback attempt
     * @return boolean response
     * @throws EventNotificationException if error occurs
     */
    public boolean updateNotificationStatus(String notificationId, NotificationStatusEnum notificationStatus)
            throws EventNotificationException;

    /**
     * Update notification retry data - last retry time, next retry time and try count.
     *
     * @param notificationId   notification id
     * @param lastRetryTime    last retry time
     * @param nextRetryTime    next scheduled retry time
     * @param tryCount         try count of notification
     * @return true if successful
     * @throws EventNotificationException if error occurs
     */
    public boolean updateNotificationRetryData(String notificationId, Timestamp lastRetryTime, Timestamp nextRetryTime,
                                               int tryCount) throws EventNotificationException;

    /**
     * Get notification by id.
     *
     * @param notificationId    notification id
     * @return Notification object
     * @throws EventNotificationException if error occurs
     */
    public Notification retrieveNotification(String notificationId) throws EventNotificationException;

    /**
     * Get next notification that is due from notification db table.
     *
     * @return Notification object
     * @throws EventNotificationException if error occurs
     */
    public Notification retrieveNextNotificationDue() throws EventNotificationException;

    /**
     * Add notification callback url to callback url db table.
     *
     * @param callbackUrl         callback url
     * @param callbackUrlRequest  request
     * @param specVersion         specVersion
     * @return callback url response
     * @throws EventNotificationException if error occurs
     */
    public NotificationCallbackUrlResponse storeNotificationCallbackUrl(String callbackUrl,
                                                        NotificationCallbackUrlRequest callbackUrlRequest,
                                                        String specVersion) throws EventNotificationException;

    /**
     * Update notification callback url in callback url db table.
     *
     * @param clientId                  TPP's client id
     * @param callbackUrlPutRequest     PUT request
     * @return callback url response
     * @throws EventNotificationException if error occurs
     */
    public NotificationCallbackUrlResponse updateNotificationCallbackUrl(String clientId,
                                                        NotificationCallbackUrlPutRequest callbackUrlPutRequest)
            throws EventNotificationException;

    /**
     * Get a list of callback urls, which stands for a particular TPP.
     *
     * @param clientId   TPP's client id
     * @return object of new NotificationCallbackUrlsResponse
     * @throws EventNotificationException if error occurs
     */
    public NotificationCallbackUrlsResponse retrieveNotificationCallbackUrls(String clientId)
            throws EventNotificationException;

    /**
     * Delete existing notification callback url.
     *
     * @param callbackUrlId    callback url id
     * @param clientId         TPP client Id
     * @return NotificationStatusEnum
     * @throws EventNotificationException if error occurs
     */
    public NotificationStatusEnum deleteNotificationCallbackUrl(String callbackUrlId, String clientId)
            throws EventNotificationException;

    /**
     * Check if callback url exists.
     *
     * @param callbackUrlId    callback url id
     * @return boolean response
     * @throws EventNotificationException if error occurs
     */
    public boolean isCallbackUrlExist(String callbackUrlId) throws EventNotificationException;

    /**
     * Check if callback url exists for given client ID.
     *
     * @param callbackUrlId    callback url id
     * @param clientId         client id
     * @return boolean response
     * @throws EventNotificationException if error occurs
     */
    public boolean isCallbackUrlExist(String callbackUrlId, String clientId) throws EventNotificationException;
}
