/*
 * Names the configuration elements of the event-notification settings: a default XML namespace,
 * the parent element, and keys for enablement, token issuer, expiry time and the notification API
 * URL.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.constants;

/**
 * Constants used in notification data processing.
 */
public class NotificationConfigConstants {

    public static final String OPEN_BANKING_DEFAULT_NAMESPACE = "http://wso2.org/projects/carbon/open-banking.xml";
    public static final String NOTIFICATIONS_PARENT = "EventNotifications";
    public static final String NOTIFICATIONS_IS_ENABLED = "IsEnabled";
    public static final String NOTIFICATION_TOKEN_ISSUER = "TokenIssuer";
    public static final String NOTIFICATION_EXPIRY_TIME = "NotificationExpiryTime";
    /**
     * Holds the same text as the key NotificationsUtil passes to getConfigData when building self
     * links.
     */
    public static final String EVENT_NOTIFICATION_API_URL = "NotificationAPIUrl";
}
