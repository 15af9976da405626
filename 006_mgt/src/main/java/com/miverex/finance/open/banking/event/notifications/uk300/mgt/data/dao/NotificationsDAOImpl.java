/*
 * Reads and writes event notification rows and client callback-URL rows over JDBC. Each method
 * fetches its SQL text from the injected NotificationSQLStatements, opens its own connection from
 * JDBCPersistenceManager, binds parameters by position, runs the statement and commits only after
 * its success check passes. Checks are a generated key, an affected-row count or a first result
 * row. SQLExceptions become EventNotificationException. Notification rows are added, updated for
 * status or retry data, and read by ID or as the next one due. Callback URLs are stored as the
 * JSON of the request data and parsed back through NotificationsUtil, which also builds the
 * response objects.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.dao;

import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.common.util.CommonUtil;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.constants.NotificationSQLStatements;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.util.NotificationsUtil;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlPutRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequest;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlRequestData;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlResponseData;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponse;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback.NotificationCallbackUrlsResponseData;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier.Notification;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.util.NotificationStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Notification management DAO implementation.
 */
public class NotificationsDAOImpl implements NotificationsDAO {

    /**
     * Shared by all instances; every debug message is guarded by isDebugEnabled so its
     * String.format runs only when debug logging is on.
     */
    private static Log log = LogFactory.getLog(NotificationsDAOImpl.class);
    /**
     * Source of every SQL string this DAO runs; each method asks it for its statement on every
     * call rather than caching the text, and the positional parameters bound below must match that
     * SQL's placeholder order.
     */
    private NotificationSQLStatements sqlStatements;

    /**
     * Keeps the statements provider without checking it; a null value only fails, with a
     * NullPointerException, when a DAO method first calls it.
     */
    public NotificationsDAOImpl(NotificationSQLStatements sqlStatements) {

        this.sqlStatements = sqlStatements;
    }

    /**
     * Inserts a notification row and returns the key the database generated for it. The status is
     * stored as its toString() text, so a null status throws NullPointerException before any SQL
     * runs. The same current instant goes into three timestamp placeholders, so the timestamp
     * columns the insert fills all start equal. If the driver returns no generated key, nothing is
     * committed and an EventNotificationException is thrown. The outer catch takes SQLExceptions
     * raised while getting or closing the connection.
     */
    @Override
    public String storeNotification(String resourceId, String resourceType, String resourceLink, String version,
                                    String clientId, NotificationStatusEnum status, int tryCount)
            throws EventNotificationException {

        final String storeNotification = sqlStatements.storeNotification();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // RETURN_GENERATED_KEYS is needed so getGeneratedKeys below can hand back the new
            // row's ID; without it the driver may return an empty key set and the method would
            // report a failed insert.
            try (PreparedStatement storePreparedStatement = connection.prepareStatement(storeNotification,
                    Statement.RETURN_GENERATED_KEYS)) {
                // One Timestamp built from the current wall-clock time, reused for positions 7 to
                // 9 so all three values are exactly identical rather than milliseconds apart.
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());
                storePreparedStatement.setString(1, resourceId);
                storePreparedStatement.setString(2, resourceType);
                storePreparedStatement.setString(3, resourceLink);
                storePreparedStatement.setString(4, version);
                storePreparedStatement.setString(5, clientId);
                storePreparedStatement.setString(6, status.toString());
                storePreparedStatement.setTimestamp(7, currentTimestamp);
                storePreparedStatement.setTimestamp(8, currentTimestamp);
                storePreparedStatement.setTimestamp(9, currentTimestamp);
                // tryCount is the caller's starting count; it is written as given with no range
                // check.
                storePreparedStatement.setInt(10, tryCount);
                storePreparedStatement.executeUpdate();
                ResultSet rs = storePreparedStatement.getGeneratedKeys();
                // Only the first generated key is read, as a string, so numeric keys come back as
                // their text form, for example 15 becomes "15".
                if (rs.next()) {
                    String notificationId = rs.getString(1);
                    // The commit happens only once a key is in hand; on the else path the insert
                    // is left uncommitted and the exception below reports the failure.
                    connection.commit();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Stored Notification with ID: '%s' and ResourceID: '%s'."
                                + " Current status is : '%s'", notificationId, resourceId, status));
                    }
                    return notificationId;

                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Failed storing Notification ResourceID: '%s'.", resourceId));
                    }
                    throw new EventNotificationException("Failed to store notification details in database.");
                }
            } catch (SQLException ex) {
                throw new EventNotificationException("Error occurred while storing notification details", ex);
            }
        } catch (SQLException ex) {
            throw new EventNotificationException("Error occurred while closing the event-notification database "
                    + "connection", ex);
        }
    }

    /**
     * Sets the status of the notification with the given ID and returns true, or throws. A match
     * of zero rows is treated as an error rather than a false result, so the method never returns
     * false. The status is bound as its toString() text, the same form storeNotification writes.
     */
    @Override
    public boolean updateNotificationStatus(String id, NotificationStatusEnum status)
            throws EventNotificationException {

        final String updateNotificationStatus = sqlStatements.updateNotificationStatus();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement updatePreparedStatement = connection.prepareStatement(updateNotificationStatus)) {
                updatePreparedStatement.setString(1, status.toString());
                updatePreparedStatement.setString(2, id);
                int rowsAffected = updatePreparedStatement.executeUpdate();
                // rowsAffected is 0 when no row has the given ID; any positive count, for example
                // 1, commits and returns true.
                if (rowsAffected > 0) {
                    connection.commit();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Updated Notification with ID: '%s' to Status: '%s'", id, status));
                    }
                    return true;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Failed updating Status of Notification with ID : '%s'", id));
                    }
                    throw new EventNotificationException("Failed to update notification status.");
                }
            } catch (SQLException ex) {
                throw new EventNotificationException("Error occurred while updating notification status", ex);
            }
        } catch (SQLException ex) {
            throw new EventNotificationException("Error occurred while closing the event-notification database "
                    + "connection", ex);
        }
    }

    /**
     * Writes new retry bookkeeping for one notification: last retry time, next retry time and the
     * retry count, matched by ID as the fourth parameter. Like updateNotificationStatus it commits
     * only when at least one row changed and throws otherwise, so a true return is the only
     * non-exceptional outcome.
     */
    @Override
    public boolean updateNotificationRetryData(String id, Timestamp lastRetryTime, Timestamp nextRetryTime,
                                               int retryCount) throws EventNotificationException {

        final String updateNotificationStatus = sqlStatements.updateNotificationRetryData();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement updatePreparedStatement = connection.prepareStatement(updateNotificationStatus)) {
                // Binding order must follow the retry SQL: last retry time, next retry time,
                // count, then ID.
                updatePreparedStatement.setTimestamp(1, lastRetryTime);
                updatePreparedStatement.setTimestamp(2, nextRetryTime);
                updatePreparedStatement.setInt(3, retryCount);
                updatePreparedStatement.setString(4, id);
                int rowsAffected = updatePreparedStatement.executeUpdate();
                if (rowsAffected > 0) {
                    connection.commit();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Updated Notification with ID: '%s' to Try Count: '%s' and Retry-time"
                                + " '%s'", id, retryCount, nextRetryTime));
                    }
                    return true;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Failed updating Retry data of Notification with ID : '%s'", id));
                    }
                    throw new EventNotificationException("Failed to update notification retry data.");
                }
            } catch (SQLException ex) {
                throw new EventNotificationException("Error occurred while updating notification retry data", ex);
            }
        } catch (SQLException ex) {
            throw new EventNotificationException("Error occurred while closing the event-notification database "
                    + "connection", ex);
        }
    }

    /**
     * Loads one notification by ID into a new Notification whose ID is set from the argument
     * before the query runs. When no row matches it logs at error level and returns that object
     * with only the ID filled in, so callers must check the other fields, not null, to detect a
     * missing notification. For example, asking for "99" when no such row exists yields a
     * Notification whose ID is "99" and whose other fields are left as the Notification
     * constructor leaves them.
     */
    @Override
    public Notification retrieveNotification(String id) throws EventNotificationException {

        Notification notification = new Notification();
        final String getNotification = sqlStatements.getNotificationById();
        notification.setId(id);
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(getNotification)) {
                preparedStatement.setString(1, id);
                // Only the first row is read; if the query could match more than one row, the rest
                // are ignored.
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        notification.setResourceId(rs.getString("RESOURCE_ID"));
                        notification.setResourceType(rs.getString("RESOURCE_TYPE"));
                        notification.setResourceLink(rs.getString("RESOURCE_LINK"));
                        notification.setVersion(rs.getString("VERSION"));
                        notification.setClientId(rs.getString("CLIENT_ID"));
                        // The status comes back as the stored text, not as NotificationStatusEnum,
                        // matching the toString() form written by the store and update methods.
                        notification.setStatus(rs.getString("STATUS"));
                        notification.setTimestamp(rs.getTimestamp("TIMESTAMP"));
                        notification.setLastRetryTime(rs.getTimestamp("LAST_RETRY_TIME"));
                        notification.setNextRetryTime(rs.getTimestamp("NEXT_RETRY_TIME"));
                        // getInt yields 0 for a SQL NULL TRY_COUNT, so a missing count reads the
                        // same as zero tries.
                        notification.setTryCount(rs.getInt("TRY_COUNT"));
                    } else {
                        log.error(String.format("Invalid notification ID - '%s'. Empty notification returned", id));
                        return notification;
                    }
                }
            } catch (SQLException ex) {
                throw new EventNotificationException(String.format("Error occurred while retrieving data for "
                        + "notification Id '%s'", id), ex);
            }
        } catch (SQLException ex) {
            // Covers SQLExceptions from obtaining or closing the connection;
            // EventNotificationExceptions from the inner block pass through untouched because they
            // are not SQLExceptions.
            throw new EventNotificationException(String.format("Error occurred while closing the event-notification "
                    + "database connection"), ex);
        }

        return notification;
    }

    /**
     * Returns the single notification picked by the next-due query, or an empty Notification when
     * none qualifies. Which rows count as due and in what order is decided entirely by the SQL
     * text; this method just takes the first row. Unlike retrieveNotification, the empty result
     * has no ID set either, so an unset ID is how a caller can tell there is nothing to process.
     */
    @Override
    public Notification retrieveNextNotificationDue() throws EventNotificationException {

        Notification notification = new Notification();
        final String getNextNotification = sqlStatements.getNextNotificationDue();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // A plain Statement suffices because the next-due query takes no parameters.
            try (Statement statement = connection.createStatement()) {
                try (ResultSet rs = statement.executeQuery(getNextNotification)) {
                    if (rs.next()) {
                        notification.setId(rs.getString("ID"));
                        notification.setResourceId(rs.getString("RESOURCE_ID"));
                        notification.setResourceType(rs.getString("RESOURCE_TYPE"));
                        notification.setResourceLink(rs.getString("RESOURCE_LINK"));
                        notification.setVersion(rs.getString("VERSION"));
                        notification.setClientId(rs.getString("CLIENT_ID"));
                        notification.setStatus(rs.getString("STATUS"));
                        notification.setTimestamp(rs.getTimestamp("TIMESTAMP"));
                        notification.setLastRetryTime(rs.getTimestamp("LAST_RETRY_TIME"));
                        notification.setNextRetryTime(rs.getTimestamp("NEXT_RETRY_TIME"));
                        notification.setTryCount(rs.getInt("TRY_COUNT"));
                    } else {
                        // Logged at info level, unlike the error in retrieveNotification, since
                        // having nothing due is a normal outcome.
                        log.info(String.format("No more pending notifications"));
                        return notification;
                    }
                }
            } catch (SQLException ex) {
                throw new EventNotificationException(String.format("Error occurred while retrieving pending "
                        + "notifications"), ex);
            }
        } catch (SQLException ex) {
            throw new EventNotificationException(String.format("Error occurred while closing the "
                    + "event-notification database connection"), ex);
        }

        return notification;
    }

    /**
     * Stores the notification callback urls.
     *
     * @param clientId                       Organization ID of the TPP.
     * @param notificationCallbackUrlRequest RequestData of Notification Callback Url.
     * @param specVersion                    Spec Version or version of CMA.
     * @return NotificationCallbackUrlResponse Response of Stored Notification Callback Url.
     * @throws EventNotificationException Event Notification Exception.
     */
    @Override
    public NotificationCallbackUrlResponse storeNotificationCallbackUrl(String clientId, NotificationCallbackUrlRequest
            notificationCallbackUrlRequest, String specVersion) throws EventNotificationException {

        // The URL and version are pulled out only for the debug messages; what is persisted is the
        // whole request data serialized to JSON, so any other fields it holds are stored as well.
        String url = notificationCallbackUrlRequest.getData().getUrl();
        String version = notificationCallbackUrlRequest.getData().getVersion();
        String requestJSON = CommonUtil.toJSON(notificationCallbackUrlRequest.getData());

        final String storeCallbackUrl = sqlStatements.storeNotificationCallbackUrl();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Generated keys are requested so the new callback URL's ID can be returned to the
            // client in the response.
            try (PreparedStatement storePreparedStatement = connection.prepareStatement(storeCallbackUrl,
                    Statement.RETURN_GENERATED_KEYS)) {
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());
                // Placeholders are client ID, request JSON, creation time, then spec version; the
                // spec version comes from the argument, not from the request body.
                storePreparedStatement.setString(1, clientId);
                storePreparedStatement.setString(2, requestJSON);
                storePreparedStatement.setTimestamp(3, currentTimestamp);
                storePreparedStatement.setString(4, specVersion);
                storePreparedStatement.executeUpdate();
                ResultSet rs = storePreparedStatement.getGeneratedKeys();
                // With no generated key the row is not committed and the call fails with an
                // exception instead of returning a response.
                if (rs.next()) {
                    String callbackUrlId = rs.getString(1);
                    connection.commit();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Stored Notification Callback Url '%s' with Callback Url ID: '%s' "
                                + "for the client with ID : '%s' for version : '%s'", url, callbackUrlId,
                                clientId, version));
                    }
                    // CREATED marks a new registration; the response is built from the generated
                    // ID plus the original request, not from a re-read of the stored row.
                    NotificationStatusEnum status = NotificationStatusEnum.CREATED;
                    NotificationCallbackUrlResponse notificationCallbackUrlResponse = NotificationsUtil.getNotificationCallbackUrlResponse(
                            callbackUrlId, clientId, notificationCallbackUrlRequest, status);
                    return notificationCallbackUrlResponse;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Failed storing Notification Callback Url for the client with "
                                        + "ID : '%s' for version : '%s'", clientId,
                                version));
                    }
                    throw new EventNotificationException("Failed to store notification callback url in database.");
                }
            } catch (SQLException ex) {
                throw new EventNotificationException("Error occurred while storing notification callback url", ex);
            }
        } catch (SQLException ex) {
            throw new EventNotificationException("Error occurred while closing the event-notification database "
                    + "connection", ex);
        }
    }

    /**
     * Update the notification callback urls.
     *
     * @param notificationCallbackUrlPutRequest RequestData of Notification Update CallbackUrl.
     * @param clientId                          ID of the TPP.
     * @return NotificationCallbackUrlResponse Response for Update Callback URL.
     * @throws EventNotificationException Event Notification Exception.
     */
    @Override
    public NotificationCallbackUrlResponse updateNotificationCallbackUrl(String clientId,
                                                                         NotificationCallbackUrlPutRequest notificationCallbackUrlPutRequest)
            throws EventNotificationException {

        // The ID of the callback URL to change is taken from the request body data, not passed
        // separately, so a body without it binds null for the ID placeholder.
        String callbackUrlId = notificationCallbackUrlPutRequest.getData().getCallbackUrlId();
        String url = notificationCallbackUrlPutRequest.getData().getUrl();
        String version = notificationCallbackUrlPutRequest.getData().getVersion();
        // As on store, the whole request data is re-serialized and replaces the stored JSON, so
        // the stored request reflects only the latest update.
        String requestJSON = CommonUtil.toJSON(notificationCallbackUrlPutRequest.getData());

        final String updateCallbackUrl = sqlStatements.updateNotificationCallbackUrl();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement updatePreparedStatement = connection.prepareStatement(updateCallbackUrl)) {
                // The current time is written as the second placeholder alongside the new JSON;
                // the creation time set on store is not among the bound values.
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());
                updatePreparedStatement.setString(1, requestJSON);
                updatePreparedStatement.setTimestamp(2, currentTimestamp);
                // The update matches on both callback URL ID and client ID, so an ID that exists
                // under a different client affects no rows.
                updatePreparedStatement.setString(3, callbackUrlId);
                updatePreparedStatement.setString(4, clientId);
                int rowsAffected = updatePreparedStatement.executeUpdate();
                // Success returns an OK response built from the request; the stored row is not
                // read back.
                if (rowsAffected > 0) {
                    connection.commit();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Updated Notification Callback Url with Callback Url ID: '%s' for "
                                + "the client with ID : '%s' for version : '%s' as '%s'", callbackUrlId, clientId,
                                version, url));
                    }
                    NotificationStatusEnum status = NotificationStatusEnum.OK;
                    NotificationCallbackUrlResponse notificationCallbackUrlResponse = NotificationsUtil.getNotificationCallbackUrlResponse(
                            clientId, notificationCallbackUrlPutRequest, status);
                    return notificationCallbackUrlResponse;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Failed updating Notification Callback Url for the client with "
                                + "ID : '%s' for version : '%s'", clientId, version));
                    }
                    // No matching row gives a REJECTED response instead of an exception, and
                    // nothing is committed, so callers must inspect the status.
                    NotificationStatusEnum status = NotificationStatusEnum.REJECTED;
                    NotificationCallbackUrlResponse notificationCallbackUrlResponse = NotificationsUtil.getNotificationCallbackUrlResponse(
                            clientId, notificationCallbackUrlPutRequest, status);
                    return notificationCallbackUrlResponse;
                }
            } catch (SQLException ex) {
                throw new EventNotificationException("Error occurred while updating notification callback url", ex);
            }
        } catch (SQLException ex) {
            throw new EventNotificationException("Error occurred while closing the event-notification database "
                    + "connection", ex);
        }

    }

    /**
     * Retrieve the notification callback url of the client.
     *
     * @param clientId Organization ID of the TPP.
     * @return NotificationCallbackUrlsResponse Notification Callback Urls Response for client.
     * @throws EventNotificationException Event Notification Exception.
     */
    @Override
    public NotificationCallbackUrlsResponse retrieveNotificationCallbackUrls(String clientId) throws EventNotificationException {

        // Reads the client's callback URL registration and wraps it in a response. Only the first
        // row returned by the by-client query is used, so the response list holds one element at
        // most; any further rows are ignored. The callback ID and spec version come from row
        // columns, while URL and version come from the stored JSON parsed back by
        // NotificationsUtil. When the client has no rows, a NOT_FOUND error response is returned
        // rather than an exception.
        NotificationCallbackUrlRequestData requestDataModel;
        NotificationCallbackUrlsResponseData responseData = new NotificationCallbackUrlsResponseData();
        // One element object is created up front and filled only on the found path; on the
        // not-found path it is never used.
        NotificationCallbackUrlResponseData responseDataElement = new NotificationCallbackUrlResponseData();
        List<NotificationCallbackUrlResponseData> responseDataList = new ArrayList<>();
        final String getCallbackUrls = sqlStatements.getNotificationCallbackUrlByTpp();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(getCallbackUrls)) {
                preparedStatement.setString(1, clientId);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        // The REQUEST column holds the JSON written by the store and update
                        // methods; its parsed URL and version are copied into the response, so
                        // fields added to the JSON but not copied here are not returned.
                        requestDataModel = NotificationsUtil.getRequestFromJSON(rs.getString("REQUEST"));
                        responseDataElement.setCallbackUrlId(rs.getString("ID"));
                        responseDataElement.setUrl(requestDataModel.getUrl());
                        responseDataElement.setVersion(requestDataModel.getVersion());
                        responseDataList.add(responseDataElement);
                        responseData.setCallbackUrl(responseDataList);
                        // The spec version is the one saved with the row at store time, not the
                        // version inside the JSON.
                        String specVersion = rs.getString("SPEC_VERSION");
                        NotificationStatusEnum status = NotificationStatusEnum.OK;
                        NotificationCallbackUrlsResponse notificationCallbackUrlsResponse = NotificationsUtil.getNotificationCallbackUrlsResponse(
                                responseData, clientId, status, specVersion);
                        return notificationCallbackUrlsResponse;
                    } else {
                        NotificationStatusEnum status = NotificationStatusEnum.NOT_FOUND;
                        NotificationCallbackUrlsResponse notificationCallbackUrlsResponse =
                                NotificationsUtil.getNotificationCallbackUrlsErrorResponse(clientId, status);
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("No Callback-Urls found for the given clientId - '%s'", clientId));
                        }
                        return notificationCallbackUrlsResponse;
                    }
                } catch (SQLException ex) {
                    throw new EventNotificationException(String.format("Error occurred while reading the callback "
                            + "urls result-set for '%s'", clientId), ex);
                }

            } catch (SQLException ex) {
                throw new EventNotificationException(String.format("Error occurred while retrieving callback urls for"
                        + " '%s'", clientId), ex);
            }
        } catch (SQLException ex) {
            throw new EventNotificationException(String.format("Error occurred while closing the event-notification "
                    + "database connection"), ex);
        }

    }

    /**
     * Delete the notification callback urls.
     *
     * @param callbackUrlId ID of Callback Url.
     * @param clientId      Organization ID of the TPP.
     * @return NotificationStatusEnum Status Code Response for the Delete.
     * @throws EventNotificationException Event Notification Exception.
     */
    @Override
    public NotificationStatusEnum deleteNotificationCallbackUrl(String callbackUrlId, String clientId) throws EventNotificationException {

        // Deletes a callback URL only when both its ID and the client ID match, and reports the
        // result as a status rather than a boolean. A removed row gives NO_CONTENT and is
        // committed; no match gives NOT_FOUND with no commit. SQL errors still surface as
        // EventNotificationException.
        final String deleteCallbackUrl = sqlStatements.deleteNotificationCallbackUrl();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(deleteCallbackUrl)) {
                // The delete SQL takes the callback URL ID first and the client ID second, the
                // same order as the method arguments.
                preparedStatement.setString(1, callbackUrlId);
                preparedStatement.setString(2, clientId);
                int rowsAffected = preparedStatement.executeUpdate();
                // Any positive count counts as success; with the ID and client both in the match,
                // the expected count is 1.
                if (rowsAffected > 0) {
                    NotificationStatusEnum status = NotificationStatusEnum.NO_CONTENT;
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Deleted the Callback Url with Id '%s' mapping to the Client Id '%s'", callbackUrlId, clientId));
                    }
                    // The commit comes after the debug log, so the deletion stays uncommitted
                    // until logging returns.
                    connection.commit();
                    return status;
                } else {
                    NotificationStatusEnum status = NotificationStatusEnum.NOT_FOUND;
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("No Callback-Urls found for the given Callback Url Id '%s' mapping to" +
                                " the Client Id '%s'", callbackUrlId, clientId));
                    }
                    // Nothing was changed, so there is nothing to commit before returning
                    // NOT_FOUND.
                    return status;
                }
            } catch (SQLException ex) {
                throw new EventNotificationException(String.format("Error occurred while trying to delete the " +
                        "given Callback Url Id '%s' mapping to the Client Id '%s'", callbackUrlId, clientId), ex);
            }
        } catch (SQLException ex) {
            throw new EventNotificationException(String.format("Error occurred while closing the event-notification database "
                    + "connection"), ex);
        }

    }

    /**
     * Checks whether a notification callback url exists for the client.
     *
     * @param clientId Organization ID of the TPP.
     * @return true or false based on Callback Url Presence.
     * @throws EventNotificationException Event Notification Exception.
     */
    @Override
    public boolean isCallbackUrlExist(String clientId) throws EventNotificationException {

        // Reuses the same by-client query as retrieveNotificationCallbackUrls, so the two methods
        // agree on whether a client has a registration.
        final String getCallbackUrl = sqlStatements.getNotificationCallbackUrlByTpp();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(getCallbackUrl)) {
                preparedStatement.setString(1, clientId);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    // True as soon as one row exists; the row's contents are not read. No row
                    // falls through the try blocks to the false return at the end.
                    if (rs.next()) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("A Callback Url exists for the client with given ID - '%s'", clientId));
                        }
                        return true;
                    }
                }
            }
        } catch (SQLException ex) {
            throw new EventNotificationException(String.format("Error occurred while checking if the callback url "
                    + "already exists for the client with ID '%s'", clientId), ex);
        }

        return false;
    }

    /**
     * Checks whether the notification callback url with the given ID exists for the client.
     *
     * @param clientId      Organization ID of the TPP.
     * @param callbackUrlId ID of Callback URL.
     * @return Flag indicating if callback URL exists.
     * @throws EventNotificationException Event Notification Exception.
     */
    @Override
    public boolean isCallbackUrlExist(String clientId, String callbackUrlId) throws EventNotificationException {

        // The lookup needs both identifiers; this query is separate from the by-client query used
        // by the single-argument overload.
        final String getCallbackUrl = sqlStatements.getNotificationCallbackUrlByIdAndTpp();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(getCallbackUrl)) {
                // The SQL takes the callback URL ID first and the client ID second, the reverse of
                // this method's argument order, so swapping these two lines would match the wrong
                // columns.
                preparedStatement.setString(1, callbackUrlId);
                preparedStatement.setString(2, clientId);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("A Callback Url with ID '%s' exists for the clientID - '%s'", callbackUrlId, clientId));
                        }
                        return true;
                    }
                }
            }
        } catch (SQLException ex) {
            throw new EventNotificationException(String.format("Error occurred while checking if the callback url "
                    + "already exists for the client with ID '%s'", clientId), ex);
        }

        // Reached when the query returns no row, for example when the ID exists only under another
        // client.
        return false;
    }

}
