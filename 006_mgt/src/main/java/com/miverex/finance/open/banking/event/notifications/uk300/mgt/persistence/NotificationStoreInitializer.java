/*
 * Chooses the NotificationsDAO by reading the JDBC driver name from a connection borrowed from the
 * common-package JDBCPersistenceManager, which is a different class from the one in this package.
 * The connection is used only to read metadata, and try-with-resources closes it before the DAO is
 * returned.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.persistence;

import com.miverex.finance.open.banking.event.notifications.uk300.common.exception.EventNotificationException;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.constants.NotificationSQLStatements;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.dao.NotificationsDAO;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.data.dao.NotificationsDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class intializes the NotificationsDAO instance according to the database type.
 * Please consider this as a util class. Application should not pass any perameters to this class.
 * This class will return a DAO class to manage notifications according to db type.
 */
public class NotificationStoreInitializer {

    private static Log log = LogFactory.getLog(NotificationStoreInitializer.class);

    /**
     * These are matched as case-sensitive substrings of the driver name, not as exact names.
     */
    private static final String MYSQL = "MySQL";
    private static final String H2 = "H2";
    private static final String DB2 = "DB2";
    private static final String MICROSOFT = "Microsoft";
    private static final String MS_SQL = "MS SQL";
    private static final String POSTGRE = "PostgreSQL";
    private static final String ORACLE = "Oracle";

    public static NotificationsDAO initializeNotificationsDAO() throws EventNotificationException {
        NotificationsDAO notificationsDAO;
        try (Connection connection = com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager
                .getInstance().getDBConnection()) {
            String driverName = connection.getMetaData().getDriverName();
            // The branches are tested in order, and every recognised database gets the same
            // NotificationsDAOImpl built with NotificationSQLStatements. For example, a driver
            // name "H2 JDBC Driver" fails the MySQL test and matches the H2 branch.
            if (driverName.contains(MYSQL)) {
                notificationsDAO = new NotificationsDAOImpl(new NotificationSQLStatements());
            } else if (driverName.contains(H2)) {
                notificationsDAO = new NotificationsDAOImpl(new NotificationSQLStatements());
            } else if (driverName.contains(DB2)) {
                notificationsDAO = new NotificationsDAOImpl(new NotificationSQLStatements());
            } else if (driverName.contains(MS_SQL) || driverName.contains(MICROSOFT)) {
                notificationsDAO = new NotificationsDAOImpl(new NotificationSQLStatements());
            } else if (driverName.contains(POSTGRE)) {
                notificationsDAO = new NotificationsDAOImpl(new NotificationSQLStatements());
            } else if (driverName.contains(ORACLE)) {
                notificationsDAO = new NotificationsDAOImpl(new NotificationSQLStatements());
            } else {
                // Any other driver name, including one that differs only in letter case, ends here
                // with an exception that names the driver.
                throw new EventNotificationException("Unhandled DB driver: " + driverName + " detected");
            }
        } catch (SQLException e) {
            // A failure to get the connection or read its metadata is wrapped, so callers see only
            // EventNotificationException.
            throw new EventNotificationException("Error while getting the database connection : ", e);
        }
        return notificationsDAO;
    }
}
