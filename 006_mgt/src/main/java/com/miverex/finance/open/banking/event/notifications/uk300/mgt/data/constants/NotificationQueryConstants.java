/*
 * Column names used by NotificationSQLStatements: the first group belongs to the callback-URL
 * table and the second to the notification table.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.constants;

/**
 * Constants used in notification data processing.
 */
public class NotificationQueryConstants {

    public static final String ID = "ID";
    public static final String URL = "URL";
    public static final String VERSION = "VERSION";
    public static final String REQUEST = "REQUEST";
    public static final String SPEC_VERSION = "SPEC_VERSION";

    /**
     * Holds the same string as ID, and NOTIFICATION_VERSION holds the same string as VERSION, so
     * both constants in each pair name one column; changing only one of a pair would split them.
     */
    public static final String NOTIFICATION_ID = "ID";
    public static final String RESOURCE_ID = "RESOURCE_ID";
    public static final String RESOURCE_TYPE = "RESOURCE_TYPE";
    public static final String RESOURCE_LINK = "RESOURCE_LINK";
    public static final String NOTIFICATION_VERSION = "VERSION";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String STATUS = "STATUS";
    public static final String TIMESTAMP = "TIMESTAMP";
    /**
     * These retry columns are rewritten together by updateNotificationRetryData.
     */
    public static final String LAST_RETRY_TIME = "LAST_RETRY_TIME";
    public static final String NEXT_RETRY_TIME = "NEXT_RETRY_TIME";
    public static final String TRY_COUNT = "TRY_COUNT";
}
