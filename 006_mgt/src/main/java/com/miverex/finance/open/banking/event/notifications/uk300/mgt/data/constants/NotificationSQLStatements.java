/*
 * Builds SQL text for two tables by joining the table names held in its fields with the column
 * names from NotificationQueryConstants. Every value is a JDBC ? placeholder, so callers bind
 * parameters by position, in the order the columns appear in each string. Notification rows are
 * inserted, given a status, rescheduled through their retry fields and picked up by due order.
 * Callback-URL rows are read, changed and deleted by ID, by client, or by both.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.constants;

/**
 * Class representing SQL statements needed to store and retrieve notifications and callback-urls.
 */
public class NotificationSQLStatements {

    /**
     * Instance fields rather than constants, so each statement is built from the names held by
     * this object.
     */
    private String callbackUrlTable = "UK_NOTIFICATION_CALLBACK";
    private String notificationTable = "UK_NOTIFICATION";

    public String storeNotification() {

        // Ten placeholders bound in column order, from RESOURCE_ID through TRY_COUNT; ID is not
        // listed, so the table must supply its value.
        return "INSERT INTO " + this.notificationTable + " (" +
                NotificationQueryConstants.RESOURCE_ID                      + ", " +
                NotificationQueryConstants.RESOURCE_TYPE                    + ", " +
                NotificationQueryConstants.RESOURCE_LINK                    + ", " +
                NotificationQueryConstants.NOTIFICATION_VERSION             + ", " +
                NotificationQueryConstants.CLIENT_ID                        + ", " +
                NotificationQueryConstants.STATUS                           + ", " +
                NotificationQueryConstants.TIMESTAMP                        + ", " +
                NotificationQueryConstants.LAST_RETRY_TIME                  + ", " +
                NotificationQueryConstants.NEXT_RETRY_TIME                  + ", " +
                NotificationQueryConstants.TRY_COUNT                        + ") " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Bind the new status first and the notification ID second.
     */
    public String updateNotificationStatus () {
        return "UPDATE " + this.notificationTable  + " SET " +
                NotificationQueryConstants.STATUS                           + " = ?" + " WHERE " +
                NotificationQueryConstants.NOTIFICATION_ID                  + " = ?";
    }

    /**
     * Bind last retry time, next retry time, try count, then the ID; all three retry columns
     * change in one statement.
     */
    public String updateNotificationRetryData () {
        return "UPDATE " + this.notificationTable  + " SET " +
                NotificationQueryConstants.LAST_RETRY_TIME                  + " = ?"   + ", "    +
                NotificationQueryConstants.NEXT_RETRY_TIME                  + " = ?"   + ", "    +
                NotificationQueryConstants.TRY_COUNT                        + " = ?" + " WHERE " +
                NotificationQueryConstants.NOTIFICATION_ID                  + " = ?";
    }

    public String getNotificationById() {
        return "SELECT * " + "FROM " + this.notificationTable + " WHERE " +
                NotificationQueryConstants.NOTIFICATION_ID                  + " = ?";
    }

    /**
     * Only PENDING rows qualify, and the earliest NEXT_RETRY_TIME wins; LIMIT 1 returns at most
     * one row, and none when nothing is pending.
     */
    public String getNextNotificationDue() {
        return "SELECT * " + "FROM " + this.notificationTable + " WHERE " +
                NotificationQueryConstants.STATUS                           + " = 'PENDING' " +
                "ORDER BY " + NotificationQueryConstants.NEXT_RETRY_TIME + " ASC LIMIT 1";
    }

    /**
     * Four placeholders: client ID, request, timestamp, spec version; the URL and VERSION columns
     * are not set by this insert.
     */
    public String storeNotificationCallbackUrl() {
        return "INSERT INTO " + this.callbackUrlTable + " (" +
                NotificationQueryConstants.CLIENT_ID                        + ", " +
                NotificationQueryConstants.REQUEST                          + ", " +
                NotificationQueryConstants.TIMESTAMP                        + ", " +
                NotificationQueryConstants.SPEC_VERSION                     + ") " +
                "VALUES (?, ?, ?, ?)";
    }

    /**
     * Bind request, timestamp, ID, client ID. Matching on both ID and CLIENT_ID means an ID owned
     * by another client updates zero rows.
     */
    public String updateNotificationCallbackUrl() {
        return "UPDATE " + this.callbackUrlTable + " SET " +
                NotificationQueryConstants.REQUEST                          + " = ?, "       +
                NotificationQueryConstants.TIMESTAMP                        + " = ? "        +
                " WHERE " + NotificationQueryConstants.ID                   + " = ? AND "    +
                NotificationQueryConstants.CLIENT_ID                        + " = ?";
    }

    public String getNotificationCallbackUrlById() {
        return "SELECT * " + "FROM " + this.callbackUrlTable + " WHERE " +
                NotificationQueryConstants.ID                               + " = ?";
    }

    /**
     * Can match several rows, one per callback URL the client has stored.
     */
    public String getNotificationCallbackUrlByTpp() {
        return "SELECT * " + "FROM " + this.callbackUrlTable + " WHERE " +
                NotificationQueryConstants.CLIENT_ID                        + " = ?";
    }

    public String getNotificationCallbackUrlByIdAndTpp() {
        return "SELECT * " + "FROM " + this.callbackUrlTable + " WHERE " +
                NotificationQueryConstants.ID                               + " = ? AND " +
                NotificationQueryConstants.CLIENT_ID                        + " = ?";
    }

    /**
     * Deletes only when the ID and the client ID both match, as with the update; the missing
     * spaces around "=?" do not change the SQL.
     */
    public String deleteNotificationCallbackUrl() {
        return "DELETE FROM " + this.callbackUrlTable + " WHERE "
                + NotificationQueryConstants.ID                             + "=? AND "
                + NotificationQueryConstants.CLIENT_ID                      + " = ?";
    }
}
