/*
 * Reads and writes multiple-authorization records for a consent: a header row holding status,
 * client, selected account, required approval count and expiry, plus one row per user whose
 * approval is tracked. Each public method opens its own connection from JDBCPersistenceManager and
 * takes its SQL text from the injected MultipleAuthorizationSQLStatements, binding parameters by
 * position, so each method's binding order must match its statement. Write methods turn off
 * auto-commit, commit explicitly and roll back on failure, while the header read pulls the user
 * rows through a private helper on the same open connection. SQLExceptions raised in these methods
 * are rethrown wrapped in OpenBankingException.
 */
package com.miverex.finance.open.banking.multiple.authorization.mgmt.data;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.data.constants.MultipleAuthorizationSQLStatements;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationUser;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationStatusEnum;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data access class for multiple authorization data.
 * This class is responsible for creating and managing the JDBC connection.
 */
public class MultipleAuthorizationDAO {

    private static Log log = LogFactory.getLog(MultipleAuthorizationDAO.class);

    /**
     * Supplies every SQL string used here; the positional parameters set below must follow the
     * placeholder order of these statements.
     */
    protected MultipleAuthorizationSQLStatements sqlStatements;

    public MultipleAuthorizationDAO(MultipleAuthorizationSQLStatements sqlStatements) {
        this.sqlStatements = sqlStatements;
    }

    /**
     * Returns the header and its users for a consent, or null when no header row matches.
     */
    public MultipleAuthorizationData getMultipleAuthorizationData(String consentId) throws OpenBankingException {
        MultipleAuthorizationData multipleAuthorizationData = null;
        // A null or empty consent id is rejected before any connection is opened.
        if (StringUtils.isEmpty(consentId)) {
            throw new OpenBankingException("Consent Id should be submitted in order to proceed.");
        }
        String selectMultipleAuthorizationsQuery = sqlStatements.getMultiAuthorizationData();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement psSelect = connection.prepareStatement(selectMultipleAuthorizationsQuery)) {

            psSelect.setString(1, consentId);
            try (ResultSet rs = psSelect.executeQuery()) {
                String clientId = null;
                int authorizationId = 0;
                String selectedAccount = null;
                String status = null;
                Timestamp createdTimestamp = null;
                Timestamp statusUpdatedTimestamp = null;
                int noOfTotalAuthorizations = 0;
                Timestamp expireTime = null;
                // If several rows match, each one overwrites the locals, so the last row returned
                // wins; with no rows, authorizationId stays 0.
                while (rs.next()) {
                    clientId = rs.getString("CLIENT_ID");
                    selectedAccount = rs.getString("SELECTED_ACCOUNT");
                    createdTimestamp = rs.getTimestamp("CREATED_TIMESTAMP");
                    statusUpdatedTimestamp = rs.getTimestamp("STATUS_UPDATED_TIMESTAMP");
                    noOfTotalAuthorizations = rs.getInt(
                            "NUMBER_OF_TOTAL_AUTHORIZATIONS");
                    expireTime = rs.getTimestamp("AUTHORIZATION_EXPIRY_DATE");
                    status = rs.getString("STATUS");
                    authorizationId = rs.getInt("ID");
                }
                // An ID of 0 is treated as not found, so the caller gets null rather than a partly
                // filled object.
                if (authorizationId > 0) {
                    multipleAuthorizationData = new MultipleAuthorizationData();
                    multipleAuthorizationData.setAuthorizationId(authorizationId);
                    multipleAuthorizationData.setConsentId(consentId);
                    multipleAuthorizationData.setNumberOfFullAuthorizedUsers(noOfTotalAuthorizations);
                    // Each SQL timestamp is turned into a plain Date through its epoch
                    // milliseconds.
                    multipleAuthorizationData.setAuthorizationExpiryTime(new Date(expireTime.getTime()));
                    multipleAuthorizationData.setStatus(status);
                    multipleAuthorizationData.setClientId(clientId);
                    multipleAuthorizationData.setCreatedTimestamp(new Date(createdTimestamp.getTime()));
                    multipleAuthorizationData.setUpdatedTimestamp(new Date(statusUpdatedTimestamp.getTime()));
                    multipleAuthorizationData.setSelectedAccount(selectedAccount);

                    // This must run inside the outer try, because the connection it reuses is
                    // closed when that block ends.
                    Map<String, MultipleAuthorizationUser> users
                            = getMultipleAuthorizationUserData(connection, authorizationId);
                    if (users != null) {
                        multipleAuthorizationData.setUsers(users);
                    }
                }
            } catch (SQLException e) {
                throw new OpenBankingException("Error occurred while retrieving multi authorization data per " +
                        "consent: " + consentId, e);
            }
        } catch (SQLException e) {
            throw new OpenBankingException("Error occurred while retrieving multi authorization data per consent: " +
                    consentId, e);
        }
        return multipleAuthorizationData;
    }

    /**
     * Builds a map keyed by user id for one authorization on the caller's connection, which it
     * neither commits nor closes; returns null for a non-positive id and an empty map when there
     * are no user rows.
     */
    private Map<String, MultipleAuthorizationUser> getMultipleAuthorizationUserData(Connection connection, int authId)
            throws OpenBankingException {
        if (authId > 0) {
            Map<String, MultipleAuthorizationUser> users = new HashMap<>();
            String selectMultipleAuthorizationsQuery = sqlStatements.getMultiAuthorizationUserData();
            try (PreparedStatement psSelect = connection.prepareStatement(selectMultipleAuthorizationsQuery)) {

                psSelect.setInt(1, authId);
                try (ResultSet rs = psSelect.executeQuery()) {
                    String userId = null;
                    Timestamp createdTimestamp = null;
                    String status = null;
                    while (rs.next()) {
                        userId = rs.getString("USER_ID");
                        createdTimestamp = rs.getTimestamp(
                                "CREATED_TIMESTAMP");
                        status = rs.getString("STATUS");
                        MultipleAuthorizationUser user = new MultipleAuthorizationUser();
                        user.setStatus(status);
                        user.setUserId(userId);
                        user.setAuthorizationId(authId);
                        // The timestamp is kept as its toString text, and a null column becomes
                        // the string "null".
                        user.setCreatedTimestamp(String.valueOf(createdTimestamp));
                        // Rows with the same user id replace one another, so the map keeps the
                        // last one.
                        users.put(userId, user);
                    }
                    return users;
                } catch (SQLException e) {
                    throw new OpenBankingException("Error occurred while retrieving multi authorization user data " +
                            "per auth id: " + authId, e);
                }
            } catch (SQLException e) {
                throw new OpenBankingException("Error occurred while retrieving multi authorization data per auth " +
                        "id: " + authId, e);
            }
        }
        return null;
    }

    /**
     * Inserts the header with status AWAITING_FURTHER_AUTHORISATION and then each user as PENDING,
     * and returns the generated header ID, or 0 if the driver returns no key.
     */
    public int storeMultipleAuthorizationData(MultipleAuthorizationData data) throws OpenBankingException {
        if (data == null) {
            throw new OpenBankingException("Multi Authorization details should be submitted in order to proceed.");
        }
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // One timestamp is reused for the header's created and updated columns and for every
            // user's created column, so they all match exactly.
            Timestamp currentTimestamp = new Timestamp(new Date().getTime());
            String sql = sqlStatements.storeMultiAuthorizationData();
            int authId = 0;
            //setting auto commit false
            connection.setAutoCommit(false);
            // Naming the ID column lets getGeneratedKeys return the new header key, which each
            // user row is bound to.
            try (PreparedStatement prepStmt = connection.prepareStatement(sql, new String[]{"ID"})) {
                prepStmt.setString(1, MultipleAuthorizationStatusEnum.AWAITING_FURTHER_AUTHORISATION.toString());
                prepStmt.setString(2, data.getConsentId());
                prepStmt.setString(3, data.getClientId());
                prepStmt.setString(4, data.getSelectedAccount());
                prepStmt.setInt(5, data.getNumberOfFullAuthorizedUsers());
                // The expiry time must be set on the data, since its milliseconds are read
                // directly.
                prepStmt.setTimestamp(6, new Timestamp(data.getAuthorizationExpiryTime().getTime()));
                prepStmt.setTimestamp(7, currentTimestamp);
                prepStmt.setTimestamp(8, currentTimestamp);
                prepStmt.executeUpdate();
                ResultSet rs = prepStmt.getGeneratedKeys();
                if (rs.next()) {
                    authId = rs.getInt(1);
                }
                // The header is committed here only when there are no users to write; otherwise it is
                // committed together with the user batch.
                if (data.getUsers() == null || data.getUsers().isEmpty()) {
                    connection.commit();
                }

                // An empty non-null map reaches this block after the commit above, but its loop
                // adds nothing and no second commit happens.
                if (data.getUsers() != null) {
                    String usersSql = sqlStatements.storeMultiAuthorizationUsers();
                    int i = 0;
                    try (PreparedStatement usrPrepStmt = connection.prepareStatement(usersSql)) {
                        for (MultipleAuthorizationUser user : data.getUsers().values()) {
                            usrPrepStmt.setInt(1, authId);
                            usrPrepStmt.setString(2, user.getUserId());
                            usrPrepStmt.setString(3, MultipleAuthorizationUserStatusEnum.PENDING.toString());
                            usrPrepStmt.setTimestamp(4, currentTimestamp);
                            usrPrepStmt.addBatch();
                            i++;
                            // The batch runs and commits only after the last user is added; with 3
                            // users, this happens when i reaches 3, and that single commit also
                            // covers the header insert.
                            if (i == data.getUsers().size()) {
                                usrPrepStmt.executeBatch();
                                connection.commit();
                            }
                        }
                    } catch (SQLException e) {
                        // This is wrapped as OpenBankingException, so it does not reach the
                        // rollback in the outer catch and is rolled back here.
                        connection.rollback();
                        throw new OpenBankingException("Error occurred while insert multiple authorization " +
                                "user data to the database", e);
                    }
                }

            } catch (SQLException e) {
                //exception is thrown for the caller.
                connection.rollback();
                throw new OpenBankingException("Error occurred while insert account consents data to the database",
                        e);
            }
            // The ID is returned only after a commit, or after an exception has already left the
            // method.
            return authId;
        } catch (SQLException e) {
            // Besides closing, this also catches failures from opening the connection, turning off
            // auto-commit and the rollback calls above.
            throw new OpenBankingException("Error occurred while closing the database connection", e);
        }

    }

    /**
     * Sets one user's status, matched by authorization id and user id, and commits; it returns
     * true whenever the statement runs, even if no row matched.
     */
    public boolean updateMultipleAuthorizationUserStatus(MultipleAuthorizationUser user) throws OpenBankingException {
        if (user == null) {
            throw new OpenBankingException("Multi Authorization User details should be submitted in order to proceed.");
        }
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.updateMultiAuthorizationUserStatus();
            //setting auto commit false
            connection.setAutoCommit(false);
            // The savepoint is taken just before the update, so a failure undoes only this
            // statement.
            Savepoint savepoint = connection.setSavepoint();
            try (PreparedStatement prepStmt = connection.prepareStatement(sql)) {
                prepStmt.setString(1, user.getStatus());
                prepStmt.setInt(2, user.getAuthorizationId());
                prepStmt.setString(3, user.getUserId());
                prepStmt.executeUpdate();
                connection.commit();
                return true;
            } catch (SQLException e) {
                //exception is thrown for the caller.
                connection.rollback(savepoint);
                throw new OpenBankingException("Error occurred while updating multiple authorization user " +
                        "data to the database", e);
            }
        } catch (SQLException e) {
            // This also catches failures from getting the connection, setting the savepoint or
            // rolling back to it.
            throw new OpenBankingException("Error occurred while closing the database connection", e);
        }
    }

    /**
     * Sets the header status for a consent and sets its status-updated time to now, committing at
     * once; it returns true even if no row was updated.
     */
    public boolean updateMultipleAuthorizationStatus(String consentId, String status) throws OpenBankingException {
        // Only a null status is rejected, so an empty status string passes, while the consent id
        // must be non-empty.
        if (StringUtils.isEmpty(consentId) || status == null) {
            throw new OpenBankingException("Multi Authorization details should be submitted in order to proceed.");
        }
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            Timestamp currentTimestamp = new Timestamp(new Date().getTime());
            String sql = sqlStatements.updateMultiAuthorizationStatus();
            //setting auto commit false
            connection.setAutoCommit(false);
            // As in the user update, rollback returns only to this point, just before the update
            // runs.
            Savepoint savepoint = connection.setSavepoint();
            try (PreparedStatement prepStmt = connection.prepareStatement(sql)) {
                prepStmt.setString(1, status);
                prepStmt.setTimestamp(2, currentTimestamp);
                prepStmt.setString(3, consentId);
                prepStmt.executeUpdate();
                connection.commit();
                return true;
            } catch (SQLException e) {
                //exception is thrown for the caller.
                connection.rollback(savepoint);
                throw new OpenBankingException("Error occurred while updating multiple authorization data to the " +
                        "database", e);
            }
        } catch (SQLException e) {
            throw new OpenBankingException("Error occurred while closing the database connection", e);
        }
    }

    /**
     * Returns true only when every user row for the authorization has status APPROVED; a
     * non-positive id and an authorization with no user rows both give true.
     */
    public boolean isAllUsersAuthorized(int authId) throws OpenBankingException {
        boolean isAllUserAuthorized = false;
        if (authId > 0) {
            String selectUserStatusQuery = sqlStatements.getStatusOfUsers();
            try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
                 PreparedStatement psSelect = connection.prepareStatement(selectUserStatusQuery)) {
                psSelect.setInt(1, authId);
                try (ResultSet rs = psSelect.executeQuery()) {

                    String status = null;
                    String user = null;
                    // Any user whose status is not approved makes the whole authorization incomplete.
                    while (rs.next()) {
                        status = rs.getString("STATUS");
                        user = rs.getString("USER_ID");
                        // With the constant on the left, a null status counts as not approved
                        // instead of throwing.
                        if (!MultipleAuthorizationUserStatusEnum.APPROVED.toString().equals(status)) {
                            if (log.isDebugEnabled()) {
                                log.debug("User " + user + "has rejected his/her authorization.");
                            }
                            return isAllUserAuthorized;
                        }
                    }
                    // This is reached only when the loop ends without an early return, including
                    // when there are no rows at all.
                    isAllUserAuthorized = true;
                } catch (SQLException e) {
                    throw new OpenBankingException(
                            "Error occurred while retrieving multi authorization user data per auth " +
                                    "id: " + authId, e);
                }
            } catch (SQLException e) {
                throw new OpenBankingException("Error occurred while retrieving multi authorization data per auth " +
                        "id: " + authId, e);
            }
        } else {
            // No query runs for a non-positive id; the result is true at once.
            isAllUserAuthorized = true;
        }
        return isAllUserAuthorized;
    }

    public boolean deleteMultipleAuthorizationUserStatus(MultipleAuthorizationUser user) throws OpenBankingException {
        return true;
    }
}
