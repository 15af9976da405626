/*
 * Reads and writes UK account-access consents through JDBC. It covers the initiation record
 * created by storeConsentRequest, the per-account user bindings, status changes, revocation of a
 * whole consent or of a single account, and several filtered or paged searches. Each method that
 * runs SQL gets its statement text from the injected AccountsSQLStatements and its connection from
 * JDBCPersistenceManager, and closes both with try-with-resources. The four store and update
 * methods turn off auto-commit, set a savepoint, and roll back to it before wrapping an
 * SQLException in ConsentMgtException. Rows become model objects through AccountsUtil or
 * getComprehensiveConsentDetails. revokeAccountById links the pieces: it asks isConsentRevocable
 * first, moves one binding to history, and calls revokeConsentById when that binding was the last
 * one.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.AccountsSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.util.AccountsUtil;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data Access Layer for Account Consents.
 */
public class AccountsConsentDAOImpl extends AbstractConsentDAO implements AccountsConsentDAO {
    
    /**
     * Class-wide logger; debug messages are guarded by isDebugEnabled, so their String.format work
     * runs only when debug logging is on.
     */
    private static Log log = LogFactory.getLog(AccountsConsentDAOImpl.class);
    /**
     * Source of every SQL string this class runs. Each method asks for the statement text at call
     * time, so the placeholder order bound below must match what AccountsSQLStatements returns. It
     * is protected so a subclass can use the same statements.
     */
    protected AccountsSQLStatements sqlStatements;
    
    /**
     * Stores the given provider as is, with no null check; a null provider fails only when a
     * method first asks it for SQL, as a NullPointerException.
     */
    public AccountsConsentDAOImpl(AccountsSQLStatements sqlStatements) {
        this.sqlStatements = sqlStatements;
    }
    
    /**
     * Looks up the initiation record by ID with the single-placeholder initial-consent query and
     * turns the first matching row into an AccountSetupResponse through AccountsUtil. It returns
     * null rather than throwing when no row matches. An empty or null ID is rejected with
     * BAD_REQUEST before any connection is opened.
     */
    @Override
    public AccountSetupResponse getConsentRequestById(String consentId) throws ConsentMgtException {
        
        AccountSetupResponse accountSetupResponse = null;
        
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to proceed.");
        }
        
        String getInitialSQL = sqlStatements.getInitialConsentRequest();
        
        //Fetch request details based on accounts consent ID provided
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(getInitialSQL)) {
                preparedStatement.setString(1, consentId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // Only the first row is read; any further rows for the same ID are ignored.
                    if (resultSet.next()) {
                        String id = resultSet.getString("ID");
                        String request = resultSet.getString("REQUEST");
                        Timestamp timestamp = resultSet.getTimestamp("CREATED_TIMESTAMP");
                        Timestamp statusUpdatedTimestamp = resultSet.getTimestamp("STATUS_UPDATED_TIMESTAMP");
                        String status = resultSet.getString("STATUS");
                        String clientId = resultSet.getString("CLIENT_ID");
                        String specVerion = resultSet.getString("SPEC_VERSION");
                        
                        // The argument order here (timestamp, status, clientId,
                        // statusUpdatedTimestamp, specVersion) differs from the order the columns
                        // are read above; keep it in step with
                        // AccountsUtil.getAccountSetupResponse when editing.
                        accountSetupResponse = AccountsUtil.getAccountSetupResponse(id, request, timestamp, status,
                                                                                    clientId, statusUpdatedTimestamp, specVerion);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("No records found in the account initiation records with given ID - '%s'", consentId));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Failures while getting the connection, preparing, querying, reading or closing all
            // arrive here, and the wrapped message carries the consent ID.
            throw new ConsentMgtException(String.format("Error occurred while retrieving account consent initiation details for '%s'",consentId), e);
        }
        
        return accountSetupResponse;
    }
    
    /**
     * Marks the consent REVOKED with the current time. Only if that update changed at least one
     * row does it record the revoking user and reason through the revocation statement and then
     * commit. It returns false when no consent row matched, for example an unknown ID, and writes
     * no reason in that case; otherwise it returns true after the commit.
     */
    @Override
    public boolean revokeConsentById(String consentId, String userId, String reason) throws ConsentMgtException {
        
        boolean revoked = false;
        
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to proceed.");
        }
        
        String consentStatusUpdateSQL = sqlStatements.updateConsentStatus();
        String storeRevokeReasonSQL = sqlStatements.storeConsentRevocation();
        // A single timestamp, taken before the connection is opened, is written as the
        // status-update time.
        Timestamp statusUpdatedTimestamp = new Timestamp(new Date().getTime());
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement psUpdateConsentStatus = connection.prepareStatement(consentStatusUpdateSQL);
                 PreparedStatement psInsertRevokeReason = connection.prepareStatement(storeRevokeReasonSQL)) {
                
                // The status-update parameters are status, update time, consent ID;
                // storeUserConsent and updateUserConsent bind the same statement in the same
                // order.
                psUpdateConsentStatus.setString(1, AccountStatusEnum.REVOKED.toString());
                psUpdateConsentStatus.setTimestamp(2, statusUpdatedTimestamp);
                psUpdateConsentStatus.setString(3, consentId);
                
                psInsertRevokeReason.setString(1, consentId);
                psInsertRevokeReason.setString(2, userId);
                psInsertRevokeReason.setString(3, reason);
                
                // The update runs first and its row count gates the insert, so no revocation
                // record is written for a consent that does not exist.
                int updated = psUpdateConsentStatus.executeUpdate();
                if (updated > 0) {
                    psInsertRevokeReason.executeUpdate();
                    // This commit covers both the status update and the reason row.
                    connection.commit();
                } else {
                    log.error("No rows were affected while revoking the consent");
                    // Returning here still closes both statements and the connection; nothing was
                    // changed on this path, so no rollback is issued.
                    return false;
                }
            } catch (SQLException sqlException) {
                // Rolls back this connection before wrapping the error. An SQLException from
                // rollback itself falls to the outer catch and is reported with the
                // connection-error message instead.
                connection.rollback();
                throw new ConsentMgtException(String.format("Error while revoking the consent : '%s'. ",
                                                            consentId), sqlException);
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Successfully revoked the consent with ID - '%s'", consentId));
            }
            // Reached only after the commit, because the no-rows path returns early and the error
            // path throws.
            revoked = true;
        } catch (SQLException e) {
            throw new ConsentMgtException(String.format("Error while getting the connection to revoke the consent : '%s' ",
                                                        consentId), e);
        }
        return revoked;
    }
    
    /**
     * Collects a consent's account bindings. The user-consent query yields one row per bound
     * account, and the account IDs of all rows go into one list. User ID, timestamp and collection
     * method are overwritten on each row, so the last row's values are passed on. Example: rows
     * (u1, acc-A) and (u1, acc-B) give one AdvancedAccountConsent for u1 with accounts [acc-A,
     * acc-B]. It returns null when there are no rows.
     */
    @Override
    public AdvancedAccountConsent getUserConsentById(String consentId) throws ConsentMgtException {
        AdvancedAccountConsent advancedAccountConsent = null;
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to proceed.");
        }
        
        String getUserConsentSQL = sqlStatements.getUserConsent();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement psSelect = connection.prepareStatement(getUserConsentSQL)) {
            psSelect.setString(1, consentId);
            try (ResultSet resultSet = psSelect.executeQuery()) {
                List<String> accountIds = new ArrayList<>();
                String userId = null;
                Timestamp consentTimestamp = null;
                String collectionMethod = null;
                while (resultSet.next()) {
                    userId = resultSet.getString("USER_ID");
                    consentTimestamp = resultSet.getTimestamp("TIMESTAMP");
                    collectionMethod = resultSet.getString("COLLECTION_METHOD");
                    // A null ACCOUNT_ID is added as a null entry, so the list size always equals
                    // the number of rows read.
                    accountIds.add(resultSet.getString("ACCOUNT_ID"));
                }
                // The account list also serves as the "any row found" test, since it gets one
                // entry per row.
                if (accountIds.size() > 0) {
                    advancedAccountConsent = AccountsUtil.getUserConsentResponse(userId, consentId, accountIds,
                                                                                 consentTimestamp, collectionMethod);
                }
            } catch (SQLException sqlException) {
                // This catch covers running the query and reading rows. The outer catch, with the
                // same message, covers getting the connection, preparing the statement and
                // closing.
                throw new ConsentMgtException("Error occurred while retrieving user consent by ID: " + consentId, sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while retrieving user consent by ID: " + consentId, e);
        }
        return advancedAccountConsent;
    }
    
    
    /**
     * Reuses the initial-consent lookup query and reports true when it returns at least one row;
     * no column is read. An empty ID gets BAD_REQUEST.
     */
    @Override
    public boolean isConsentExist(String consentId) throws ConsentMgtException {
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "accountRequestId should be submitted in order to proceed.");
        }
        // This is the same statement that getConsentRequestById uses, so both methods agree on
        // what counts as an existing consent.
        String sql = sqlStatements.getInitialConsentRequest();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, consentId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    return resultSet.next();
                }
            }
        } catch (SQLException e) {
            throw new ConsentMgtException(String.format("SQL error occurred while checking the existence of the consent - '%s' ",
                                                        consentId), e);
        }
    }

    /**
     * Creates a new initiation record under a random UUID with status AWAITINGAUTHORISATION. It
     * then reads the record back in the same transaction and builds the response from the stored
     * row, so the caller sees the values as the database holds them. A null request or an empty
     * client ID is rejected with BAD_REQUEST; specVersion is stored as given, even when null.
     */
    @Override
    public AccountSetupResponse storeConsentRequest(AccountConsentRequest accountConsentRequest, String clientId, String specVersion)
    throws ConsentMgtException {
        
        // Only the reference is checked; the request's content is not validated before it is
        // serialized to JSON.
        if (Objects.isNull(accountConsentRequest)) {
            throw new ConsentMgtException("BAD_REQUEST", "Account consent request details should be submitted in order to proceed.");
        }
        if(StringUtils.isEmpty(clientId)){
            throw new ConsentMgtException("BAD_REQUEST", "Client Id should be submitted in order to proceed.");
        }
        // The consent ID is generated here, not by the database, and the same value keys both the
        // insert and the read-back.
        String accountConsentID = UUID.randomUUID().toString();
        AccountSetupResponse accountSetupResponse;
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // One timestamp is bound as both the created and the status-updated time, so a new
            // record has the two equal.
            Timestamp timestamp = new Timestamp(new Date().getTime());
            String storeInitialConsentRequest = sqlStatements.storeInitialConsentRequest();
            String getInitialConsentRequest = sqlStatements.getInitialConsentRequest();
            // Auto-commit is turned off before the savepoint so that the insert and the read-back
            // form one transaction that rollback(savepoint) can undo.
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();
            // Both statements run on this one connection, so the read-back sees the inserted row
            // before it is committed.
            try (PreparedStatement prepStmt = connection.prepareStatement(storeInitialConsentRequest);
                 PreparedStatement getPrepStmt = connection.prepareStatement(getInitialConsentRequest)) {
                prepStmt.setString(1, accountConsentID);
                // The whole request object is stored as JSON text; getConsentRequestById later
                // passes this REQUEST text back to AccountsUtil.
                prepStmt.setString(2, AccountsUtil.toJSON(accountConsentRequest));
                prepStmt.setString(3, AccountStatusEnum.AWAITINGAUTHORISATION.toString());
                prepStmt.setString(4, clientId);
                prepStmt.setTimestamp(5, timestamp);
                prepStmt.setTimestamp(6, timestamp);
                prepStmt.setString(7, specVersion);
                prepStmt.executeUpdate();
                getPrepStmt.setString(1, accountConsentID);
                try (ResultSet resultSet = getPrepStmt.executeQuery()) {
                    if (resultSet.next()) {
                        String id = resultSet.getString("ID");
                        String request = resultSet.getString("REQUEST");
                        Timestamp createdTimestamp = resultSet.getTimestamp("CREATED_TIMESTAMP");
                        Timestamp statusUpdatedTimestamp = resultSet.getTimestamp("STATUS_UPDATED_TIMESTAMP");
                        String status = resultSet.getString("STATUS");
                        String clientIdResponse = resultSet.getString("CLIENT_ID");
                        String specVer = resultSet.getString("SPEC_VERSION");

                        accountSetupResponse = AccountsUtil.getAccountSetupResponse(id, request, createdTimestamp, status,
                                                                                    clientIdResponse, statusUpdatedTimestamp, specVer);

                        // The commit comes only after the row has been read and the response
                        // built, so any exception raised while doing that occurs before the insert
                        // is committed.
                        connection.commit();

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Retrieved ID - '%s', REQUEST - '%s', TIMESTAMP - '%s' for the query: '%s'",
                                                    id, request, createdTimestamp, storeInitialConsentRequest));
                        }
                    } else {
                        // No row after the insert means the write cannot be confirmed, so the
                        // insert is undone first. The ConsentMgtException thrown here is not an
                        // SQLException, so the catches below do not handle it again.
                        connection.rollback(savepoint);
                        throw new ConsentMgtException("Failed to properly persist consent request in database.");
                    }
                } catch (SQLException sqlException) {
                    // Covers executing the read-back and reading its row; the insert is rolled
                    // back to the savepoint. The resulting ConsentMgtException passes through the
                    // outer catches unchanged.
                    connection.rollback(savepoint);
                    throw new ConsentMgtException("Error occurred while closing result set, inserting account consent details.", sqlException);
                }
            } catch (SQLException sqlException) {
                // Covers preparing the statements and the insert itself. If the rollback call
                // throws, that SQLException goes to the outermost catch.
                connection.rollback(savepoint);
                throw new ConsentMgtException("Error occurred while insert account consents data to the database", sqlException);
            }
        } catch (SQLException e) {
            // Besides close errors, this also receives failures from getting the connection, from
            // setAutoCommit and from setSavepoint.
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return accountSetupResponse;
    }
    
    /**
     * Binds a user's chosen accounts to a consent. For each account ID it sets the consent status
     * to the approval value, inserts one binding row, and reads the bindings back to copy the
     * stored TIMESTAMP onto the passed object, which is then returned. All writes share one
     * transaction that is committed after the loop. The object, its account list, user ID and
     * consent ID must be non-null, or BAD_REQUEST is thrown.
     */
    @Override
    public AdvancedAccountConsent storeUserConsent(AdvancedAccountConsent advancedAccountConsent)
    throws ConsentMgtException {
        if (Objects.nonNull(advancedAccountConsent) && Objects.nonNull(advancedAccountConsent.getAccountIds()) &&
            Objects.nonNull(advancedAccountConsent.getUserId()) && Objects.nonNull(advancedAccountConsent.getAccountConsentID())) {
            try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
                String storeUserConsentSQL = sqlStatements.storeUserConsent();
                String updateConsentStatusSQL = sqlStatements.updateConsentStatus();
                String getUserConsentSQL = sqlStatements.getUserConsent();
                List<String> accountIDs = advancedAccountConsent.getAccountIds();
                // The approval value decides which account IDs are kept. A null, empty or REJECTED
                // approval keeps blank entries, which are then stored as NOT_SELECTED; any other
                // value drops null and "" entries.
                String status = advancedAccountConsent.getApproval();
                connection.setAutoCommit(false);
                Savepoint savepoint = connection.setSavepoint();
                // Example: accounts ["acc-1", "", null]. With approval AUTHORISED, removeAll
                // leaves ["acc-1"] and one binding is written. With REJECTED or no approval, all
                // three stay and the loop writes acc-1, NOT_SELECTED, NOT_SELECTED.
                if (StringUtils.isEmpty(status) || status.equals(AccountStatusEnum.REJECTED.toString())) {
                    //Consent rejected may has null or empty account Id, so accountIds to be saved as NOT_SELECTED
                } else {
                    // removeAll changes the list object returned by getAccountIds and removes only
                    // exact null and "" entries. A whitespace-only ID such as " " survives and
                    // becomes NOT_SELECTED in the loop.
                    accountIDs.removeAll(Arrays.asList(null, ""));
                }
                // All status updates and binding rows written by this call share this one
                // timestamp.
                Timestamp timestamp = new Timestamp(new Date().getTime());
                // With an empty account list the loop never runs: no status update and no binding
                // is written, but the commit still runs and the object is returned unchanged.
                for (String accountID : accountIDs) {
                    //Consent without account select is set to NOT_SELECTED in DB
                    if (StringUtils.isBlank(accountID)) {
                        accountID = "NOT_SELECTED";
                    }
                    // The three statements are prepared again on each pass and closed at the end
                    // of it.
                    try (PreparedStatement prepStmt = connection.prepareStatement(storeUserConsentSQL);
                         PreparedStatement updateStatusStmt = connection.prepareStatement(updateConsentStatusSQL);
                         PreparedStatement getUserConsentSTMT = connection.prepareStatement(getUserConsentSQL)) {
                        // The status update and the read-back run on every pass with the same
                        // values, so for N accounts the consent status is set N times to the same
                        // approval and time.
                        updateStatusStmt.setString(1, advancedAccountConsent.getApproval());
                        updateStatusStmt.setTimestamp(2, timestamp);
                        updateStatusStmt.setString(3, advancedAccountConsent.getAccountConsentID());
                        updateStatusStmt.executeUpdate();
                        // Binding insert parameters are consent ID, account ID, user ID,
                        // collection method, time; storeUserConsentByAccountIDs binds the same
                        // statement in the same order.
                        prepStmt.setString(1, advancedAccountConsent.getAccountConsentID());
                        prepStmt.setString(2, accountID);
                        prepStmt.setString(3, advancedAccountConsent.getUserId());
                        prepStmt.setString(4, advancedAccountConsent.getCollectionMethod());
                        prepStmt.setTimestamp(5, timestamp);
                        prepStmt.executeUpdate();
                        getUserConsentSTMT.setString(1, advancedAccountConsent.getAccountConsentID());
                        try (ResultSet resultSet = getUserConsentSTMT.executeQuery()) {
                            // Only the first returned row is read, and its TIMESTAMP replaces the
                            // object's timestamp on each pass.
                            if (resultSet.next()) {
                                advancedAccountConsent.setTimestamp(resultSet.getTimestamp("TIMESTAMP"));
                                if (log.isDebugEnabled()) {
                                    log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s', TIMESTAMP - '%s', Account Id - '%s', Collection_method - '%s' for the query: '%s'",
                                                            advancedAccountConsent.getUserId(),
                                                            advancedAccountConsent.getAccountConsentID(),
                                                            resultSet.getTimestamp("TIMESTAMP"),
                                                            accountID,
                                                            advancedAccountConsent.getCollectionMethod(),
                                                            storeUserConsentSQL));
                                }
                            }
                        } catch (SQLException sqlException) {
                            // The binding rows and status updates of this pass and of earlier
                            // passes all lie after the savepoint, so they are all undone.
                            connection.rollback(savepoint);
                            throw new ConsentMgtException("Error occurred while executing account consent to update user consent details. Rollback attempted.", sqlException);
                        }
                    } catch (SQLException sqlException) {
                        connection.rollback(savepoint);
                        throw new ConsentMgtException("Error occurred while insert account consents data to the database", sqlException);
                    }
                }
                // Reached only when every pass succeeded; this one commit makes all bindings and
                // status updates visible together.
                connection.commit();
            } catch (SQLException e) {
                // Besides close errors, this also receives failures from getting the connection,
                // setAutoCommit, setSavepoint, the commit, and the rollback calls inside the loop.
                throw new ConsentMgtException("Error occurred while closing the database connection", e);
            }
        } else {
            throw new ConsentMgtException("BAD_REQUEST", "User consent details should be submitted in order to proceed.");
        }
        return advancedAccountConsent;
    }
    
    /**
     * Inserts one binding row per given account ID with a shared timestamp. It does not touch the
     * consent status and does not filter or replace blank IDs. An insert that reports zero
     * affected rows is only logged at debug level, and the loop goes on. It returns true whenever
     * no SQLException occurred. A null list fails with NullPointerException at the loop; an empty
     * list writes no rows but still commits and returns true.
     */
    @Override
    public boolean storeUserConsentByAccountIDs(String consentID, String userID, List<String> accountIDs, String status, String collectionMethod) throws ConsentMgtException {
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String storeUserConsentSQL = sqlStatements.storeUserConsent();
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();
            Timestamp timestamp = new Timestamp(new Date().getTime());
            for (String accountID : accountIDs) {
                try (PreparedStatement prepStmt = connection.prepareStatement(storeUserConsentSQL)) {
                    prepStmt.setString(1, consentID);
                    prepStmt.setString(2, accountID);
                    prepStmt.setString(3, userID);
                    prepStmt.setString(4, collectionMethod);
                    prepStmt.setTimestamp(5, timestamp);
                    boolean result = prepStmt.executeUpdate() > 0;
                    if (result) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s', Account Id - '%s', Collection_method - '%s' for the query: '%s'",
                                                    userID, consentID, accountID, collectionMethod, storeUserConsentSQL));
                        }
                    } else if (log.isDebugEnabled()) {
                        log.debug("Failed to store account consent data to the the consent database for the Consent ID:" + consentID);
                    }
                } catch (SQLException sqlException) {
                    // Rows inserted on earlier passes lie after the savepoint too, so a failure on
                    // any account undoes the whole batch.
                    connection.rollback(savepoint);
                    throw new ConsentMgtException("Error occurred while insert account consents data to the database", sqlException);
                }
                
            }
            connection.commit();
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return true;
    }
    
    /**
     * Changes only the consent's status, never its bindings. For each account ID that survives the
     * same filtering as in storeUserConsent, it updates the status and copies the first binding
     * row's TIMESTAMP onto the object. No binding rows are inserted here, so the account IDs
     * affect only the number of passes and the debug log. It has the same non-null preconditions
     * and BAD_REQUEST error as storeUserConsent, and one commit after the loop.
     */
    @Override
    public AdvancedAccountConsent updateUserConsent(AdvancedAccountConsent advancedAccountConsent)
    throws ConsentMgtException {
        if (Objects.nonNull(advancedAccountConsent) && Objects.nonNull(advancedAccountConsent.getAccountIds()) &&
            Objects.nonNull(advancedAccountConsent.getUserId()) && Objects.nonNull(advancedAccountConsent.getAccountConsentID())) {
            try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
                String updateConsentStatusSQL = sqlStatements.updateConsentStatus();
                String getUserConsentSQL = sqlStatements.getUserConsent();
                List<String> accountIDs = advancedAccountConsent.getAccountIds();
                // The approval is captured before the loop, so the filtering below uses the value
                // as passed in, even if the loop later replaces an empty one with AUTHORISED.
                String status = advancedAccountConsent.getApproval();
                connection.setAutoCommit(false);
                Savepoint savepoint = connection.setSavepoint();
                if (StringUtils.isEmpty(status) || status.equals(AccountStatusEnum.REJECTED.toString())) {
                    //Consent rejected may has null or empty account Id, so they are kept
                } else {
                    accountIDs.removeAll(Arrays.asList(null, ""));
                }
                Timestamp timestamp = new Timestamp(new Date().getTime());
                // When the list is empty or fully filtered, the loop does not run, so the status
                // is not updated and an empty approval stays empty on the returned object.
                for (String accountID : accountIDs) {
                    try (PreparedStatement updateStatusStmt = connection.prepareStatement(updateConsentStatusSQL);
                         PreparedStatement getUserConsentSTMT = connection.prepareStatement(getUserConsentSQL)) {
                        // An empty approval defaults to AUTHORISED, both in the database and on
                        // the returned object. Because the object is updated on the first pass,
                        // later passes take the else branch with AUTHORISED.
                        if (StringUtils.isEmpty(advancedAccountConsent.getApproval())) {
                            updateStatusStmt.setString(1, AccountStatusEnum.AUTHORISED.toString());
                            advancedAccountConsent.setApproval(AccountStatusEnum.AUTHORISED.toString());
                        } else {
                            updateStatusStmt.setString(1, advancedAccountConsent.getApproval());
                        }
                        updateStatusStmt.setTimestamp(2, timestamp);
                        updateStatusStmt.setString(3, advancedAccountConsent.getAccountConsentID());
                        getUserConsentSTMT.setString(1, advancedAccountConsent.getAccountConsentID());
                        // The update runs before the read-back on the same connection; only the
                        // TIMESTAMP column of the first binding row is taken from the read-back.
                        updateStatusStmt.executeUpdate();
                        try (ResultSet resultSet = getUserConsentSTMT.executeQuery()) {
                            if (resultSet.next()) {
                                advancedAccountConsent.setTimestamp(resultSet.getTimestamp("TIMESTAMP"));
                                if (log.isDebugEnabled()) {
                                    log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s', TIMESTAMP - '%s', Account Id - '%s', Collection_method - '%s' for the query: '%s'",
                                                            advancedAccountConsent.getUserId(),
                                                            advancedAccountConsent.getAccountConsentID(),
                                                            resultSet.getTimestamp("TIMESTAMP"),
                                                            accountID,
                                                            advancedAccountConsent.getCollectionMethod(),
                                                            updateConsentStatusSQL));
                                }
                            }
                        } catch (SQLException sqlException) {
                            connection.rollback(savepoint);
                            throw new ConsentMgtException("Error occurred while executing account consent to update user consent details. Rollback attempted.", sqlException);
                        }
                    } catch (SQLException sqlException) {
                        // Status updates from earlier passes are rolled back to the savepoint as
                        // well.
                        connection.rollback(savepoint);
                        throw new ConsentMgtException("Error occurred while insert account consents data to the database", sqlException);
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while closing the database connection", e);
            }
        } else {
            throw new ConsentMgtException("BAD_REQUEST", "User consent details should be submitted in order to proceed.");
        }
        return advancedAccountConsent;
    }
    
    /**
     * Pages through one user's consents by passing the user-ID search statement to
     * getComprehensiveConsents, with limit and offset bound as given. It returns an empty list
     * when nothing matches; an empty user ID gets BAD_REQUEST.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset, String userId)
    throws ConsentMgtException {
        List<ComprehensiveConsentDetails> consents = new ArrayList<>();
        if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("BAD_REQUEST", "User Id should be submitted in order to proceed.");
        }
        if (log.isDebugEnabled()) {
            log.debug("Searching consents by user Id : " + userId);
        }
        String getPaymentInitSQL;
        getPaymentInitSQL = sqlStatements.searchConsentsByUserId();
        getComprehensiveConsents(userId, consents, getPaymentInitSQL, limit, offset);
        return consents;
    }
    
    /**
     * Maps the current row of a search result to ComprehensiveConsentDetails without moving the
     * cursor, so callers call next() first. The row must carry the initiation columns and the
     * binding columns read below; reading a column the statement did not select throws
     * SQLException, so every search statement used with this method must select all of them.
     */
    protected ComprehensiveConsentDetails getComprehensiveConsentDetails(ResultSet resultSet)
    throws ConsentMgtException, SQLException {
        
        ComprehensiveConsentDetails comprehensiveConsentDetails = new ComprehensiveConsentDetails();
        
        String id;
        // The binding's consent ID is preferred when present, and whichever ID is chosen also keys
        // the AccountSetupResponse built below.
        id = resultSet.getString("CONSENT_ID");
        // Fall back to the ID column when CONSENT_ID is not set
        if(id == null){
            id = resultSet.getString("ID");
        }

        String request = resultSet.getString("REQUEST");
        Timestamp timestamp = resultSet.getTimestamp("INITIATION_TIMESTAMP");
        Timestamp statusUpdatedTimestamp = resultSet.getTimestamp("STATUS_UPDATED_TIMESTAMP");
        String status = resultSet.getString("STATUS");
        String clientId = resultSet.getString("CLIENT_ID");
        String specVersion = resultSet.getString("SPEC_VERSION");
        
        
        comprehensiveConsentDetails.setConsentId(id);
        comprehensiveConsentDetails.setInitiationTimestamp(timestamp);
        comprehensiveConsentDetails.setStatus(status);
        comprehensiveConsentDetails.setClientId(clientId);
        
        comprehensiveConsentDetails.setUserId(resultSet.getString("USER_ID"));
        comprehensiveConsentDetails.setConsentGivenTimeStamp(resultSet.getTimestamp("BINDING_TIMESTAMP"));
        comprehensiveConsentDetails.setCollectionMethod(resultSet.getString("COLLECTION_METHOD"));
        // Each result row becomes its own entry, so this is the account bound in this particular
        // row.
        comprehensiveConsentDetails.setDebtorAccount(resultSet.getString("ACCOUNT_ID"));
        
        // Adding info from initial request to the response
        AccountSetupResponse response = AccountsUtil.getAccountSetupResponse(id, request, timestamp, status,
                                                                             clientId, statusUpdatedTimestamp, specVersion);
        // The full AccountSetupResponse is built only to parse the stored request; just its
        // account response data is kept, while ID, status and client come straight from the row.
        comprehensiveConsentDetails.setAccountResponseData(response.getAccountResponseData());
        
        return comprehensiveConsentDetails;
    }
    
    /**
     * Runs a paged search whose statement takes the filter value, then limit, then offset, and
     * appends one entry per row to the caller's list instead of returning a new one. setInt
     * unboxes limit and offset, so a null value raises NullPointerException. If mapping fails
     * partway, the entries already appended stay in the caller's list while the exception
     * propagates.
     */
    protected void getComprehensiveConsents(String id, List<ComprehensiveConsentDetails> consentDetailsList,
                                            String getPaymentInitSQL, Integer limit, Integer offset)
    throws ConsentMgtException {
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement prepStmt = connection.prepareStatement(getPaymentInitSQL)) {
                prepStmt.setString(1, id);
                prepStmt.setInt(2, limit);
                prepStmt.setInt(3, offset);
                try (ResultSet resultSet = prepStmt.executeQuery()) {
                    while (resultSet.next()) {
                        consentDetailsList.add(getComprehensiveConsentDetails(resultSet));
                    }
                    // An SQLException from this commit is reported through the result-set catch
                    // just below.
                    connection.commit();
                } catch (SQLException sqlException) {
                    throw new ConsentMgtException("Error occurred while closing result set in payments consent initiation " +
                                                  "details retrieval.", sqlException);
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException("Error occurred while retrieving payments consent initiation " +
                                              "details", sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
    }
    
    /**
     * Chooses between the single-latest and multiple-latest statements and binds user ID, client
     * ID and status in that order, with no validation of the arguments. The Boolean flag is
     * unboxed in the if, so null raises NullPointerException once the connection is open. Every
     * returned row becomes one entry.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchLatestConsentByUserIdAndClientIdAndStatus(String userId,
                                                                                             String clientId,
                                                                                             String status,
                                                                                             Boolean
                                                                                                     isMultipleConsents)
    throws ConsentMgtException {
        
        String sql;
        List<ComprehensiveConsentDetails> lstComprehensiveConsentDetails = new ArrayList<>();
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            
            // The statement is chosen after the connection is opened, but fetching the SQL text
            // does not itself use the connection.
            if (isMultipleConsents) {
                // fetch latest multiple consents related to a userId, client and status
                sql = sqlStatements.searchLatestMultipleConsentsByUserIdClientidStatus();
            } else {
                // fetch latest a consent related to a userId, client and status
                sql = sqlStatements.searchLatestConsentByUserIdClientidStatus();
            }
            
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, userId);
                preparedStatement.setString(2, clientId);
                preparedStatement.setString(3, status);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        lstComprehensiveConsentDetails.add(getComprehensiveConsentDetails(rs));
                    }
                }
                
                // The count logged is the number of result rows mapped, and the user ID is the
                // only search value shown.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search account requests for query '%s' and no. of accounts returned %d ",
                                            userId, lstComprehensiveConsentDetails.size()));
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException("SQL error occurred while searching the consents based on user id, client id ans status", sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        
        return lstComprehensiveConsentDetails;
    }
    
    /**
     * Follows the same flow as the search above, using one fixed statement with a fourth
     * parameter, the consent ID. All four values are bound unchecked, and every returned row
     * becomes one entry.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchAllConsentsByUserIdClientIdStatusConsentID(String userId,
                                                                                              String clientId,
                                                                                              String status,
                                                                                              String consentID)
    throws ConsentMgtException {
        
        String sql;
        List<ComprehensiveConsentDetails> consents = new ArrayList<>();
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            sql = sqlStatements.searchAllConsentsByUserIdClientIdStatusConsentID();
            
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, userId);
                preparedStatement.setString(2, clientId);
                preparedStatement.setString(3, status);
                preparedStatement.setString(4, consentID);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        consents.add(getComprehensiveConsentDetails(rs));
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search account requests for query '%s' and '%s' ", userId, consentID));
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException("SQL error occurred while searching the consents based on user id, client id ans status", sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return consents;
    }
    
    /**
     * Mirrors searchConsentByUserId for a client: it validates the client ID and passes it as the
     * single filter value, with limit and offset, to getComprehensiveConsents.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByClientId(Integer limit, Integer offset, String clientId)
    throws ConsentMgtException {
        List<ComprehensiveConsentDetails> consents = new ArrayList<>();
        if (StringUtils.isEmpty(clientId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Client Id should be submitted in order to proceed.");
        }
        if (log.isDebugEnabled()) {
            log.debug("Searching consents by client Id : " + clientId);
        }
        String getPaymentInitSQL;
        getPaymentInitSQL = sqlStatements.searchConsentsByClientId();
        getComprehensiveConsents(clientId, consents, getPaymentInitSQL, limit, offset);
        return consents;
    }
    
    /**
     * Runs a statement with no parameters and collects the USER_ID of every row in query order.
     * The code itself removes no duplicates, and null values are added as null entries.
     */
    @Override
    public List<String> getUniqueUserIds() throws ConsentMgtException {
        List<String> uniqueUserIds = new ArrayList<>();
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.getUniqueUserIds();
            
            // The result set is opened in the resource list, so it closes before the statement,
            // and both close before the connection.
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
                 ResultSet rs = preparedStatement.executeQuery();
            ) {
                while (rs.next()) {
                    uniqueUserIds.add(rs.getString("USER_ID"));
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Get unique user Ids and returned %d ", uniqueUserIds.size()));
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException(null, sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return uniqueUserIds;
    }
    
    /**
     * Works the same way as getUniqueUserIds, but reads the CLIENT_ID column through the
     * unique-client statement.
     */
    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {
        List<String> uniqueClinetIds = new ArrayList<>();
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.getUniqueClientIds();
            
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
                 ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    uniqueClinetIds.add(rs.getString("CLIENT_ID"));
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Get unique client Ids and returned %d ", uniqueClinetIds.size()));
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException(null, sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return uniqueClinetIds;
    }
    
    /**
     * Builds a filtered, paged search in which user, client, status, from-time and to-time are
     * each optional. Each filter is bound to two consecutive placeholders (1–2, 3–4, 5–6, 7–8,
     * 9–10), followed by limit at 11 and offset at 12, so the statement must use that layout. An
     * absent filter puts SQL NULL in both of its slots.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                            String clientId, String status, Timestamp fromTimestamp,
                                                            Timestamp toTimestamp, Boolean isExcludeExpiredConsents)
    throws ConsentMgtException {
        
        String sql;
        List<ComprehensiveConsentDetails> lstComprehensiveConsentDetails = new ArrayList<>();
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // The exclude-expired flag only selects the statement text; it is not bound as a
            // parameter.
            sql = sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp(isExcludeExpiredConsents);
            
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                // trimToNull treats blank text as absent: a userId of "  " binds NULL to both
                // slots, while " u1 " is bound untrimmed as " u1 ".
                if (StringUtils.trimToNull(userId) != null) {
                    preparedStatement.setString(1, userId);
                    preparedStatement.setString(2, userId);
                } else {
                    preparedStatement.setNull(1, Types.VARCHAR);
                    preparedStatement.setNull(2, Types.VARCHAR);
                }
                if (StringUtils.trimToNull(clientId) != null) {
                    preparedStatement.setString(3, clientId);
                    preparedStatement.setString(4, clientId);
                } else {
                    preparedStatement.setNull(3, Types.VARCHAR);
                    preparedStatement.setNull(4, Types.VARCHAR);
                }
                if (StringUtils.trimToNull(status) != null) {
                    preparedStatement.setString(5, status);
                    preparedStatement.setString(6, status);
                } else {
                    preparedStatement.setNull(5, Types.VARCHAR);
                    preparedStatement.setNull(6, Types.VARCHAR);
                }
                // Timestamps have no blank form, so only null counts as absent. Absent timestamps
                // are bound as NULL typed DATE, while absent string filters use VARCHAR.
                if (fromTimestamp != null) {
                    preparedStatement.setTimestamp(7, fromTimestamp);
                    preparedStatement.setTimestamp(8, fromTimestamp);
                } else {
                    preparedStatement.setNull(7, Types.DATE);
                    preparedStatement.setNull(8, Types.DATE);
                }
                if (toTimestamp != null) {
                    preparedStatement.setTimestamp(9, toTimestamp);
                    preparedStatement.setTimestamp(10, toTimestamp);
                } else {
                    preparedStatement.setNull(9, Types.DATE);
                    preparedStatement.setNull(10, Types.DATE);
                }
                // limit and offset are unboxed here, so null for either raises
                // NullPointerException after the filters are bound.
                preparedStatement.setInt(11, limit);
                preparedStatement.setInt(12, offset);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        lstComprehensiveConsentDetails.add(getComprehensiveConsentDetails(rs));
                    }
                }
                
                if (log.isDebugEnabled()) {
                    // Offset is logged before limit in this message.
                    log.debug(String.format("Search account requests for query '%s', '%s', '%s', '%s', '%s' " +
                                            "and no. of rows returned %d ", userId, clientId, status,
                                            offset, limit, lstComprehensiveConsentDetails.size()));
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException("Error occurred while querying the database", sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return lstComprehensiveConsentDetails;
    }
    
    /**
     * Returns the STATUS of the first row for the consent, or null when there is no row. A null
     * result therefore means either an unknown consent or a stored null status. An empty ID gets
     * BAD_REQUEST.
     */
    @Override
    public String getConsentStatus(String consentId) throws ConsentMgtException {
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "accountRequestId should be submitted in order to proceed.");
        }
        String sql = sqlStatements.getStatusOfConsent();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, consentId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        return resultSet.getString("STATUS");
                    }
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException(String.format("SQL error occurred while getting the status of the consent - '%s' ", consentId), sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        // Reached only when the query returned no row.
        return null;
    }
    
    /**
     * Removes one account from a consent. It copies that binding into historical data, deletes it,
     * and, if it was the consent's only binding, revokes the whole consent through
     * revokeConsentById. It returns false without deleting anything when the copy affects no row,
     * for example when the account is not bound to the consent. An empty consent ID is rejected by
     * isConsentRevocable with BAD_REQUEST before any write.
     */
    @Override
    public boolean revokeAccountById(String consentId, String userId, String accountId, String reason) throws ConsentMgtException {
        // Default reason used when the given reason is null or empty; it reaches the database only
        // if the whole consent is revoked.
        String REASON = "Consent revoked by the system";
        boolean revoked = false;
        
        if (reason != null && !reason.isEmpty()) {
            REASON = reason;
        }
        
        boolean revocable;
        
        // Check revocability of the consent
        revocable = isConsentRevocable(consentId);
        
        String selectAndInsertAccountBinding = sqlStatements.insertBindingIntoHistoricalData();
        String removeAccountBinding = sqlStatements.removeAccountBinding();
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // With auto-commit off, the historical copy and the delete are committed or rolled
            // back together.
            connection.setAutoCommit(false);
            
            try (PreparedStatement insertHistoricData = connection.prepareStatement(selectAndInsertAccountBinding);
                 PreparedStatement removeAccount = connection.prepareStatement(removeAccountBinding)
            ) {
                insertHistoricData.setString(1, consentId);
                insertHistoricData.setString(2, accountId);
                
                removeAccount.setString(1, consentId);
                removeAccount.setString(2, accountId);
                
                // The copy runs first and the delete only after it has affected rows, so a binding
                // is not removed without being archived.
                int updated = insertHistoricData.executeUpdate();
                if (updated > 0) {
                    int removed = removeAccount.executeUpdate();
                    // If the delete affects no row, the historical copy is still committed and the
                    // method returns true.
                    if (removed > 0) {
                        // revokeConsentById gets its connection through its own getDBConnection
                        // call and commits there, before the commit below. Its ConsentMgtException
                        // is not an SQLException, so it propagates without passing through the
                        // rollback in the catch below.
                        if (revocable) {
                            // If this was the only account in the bindings,
                            // revoke the consent (which sets the status to revoked)
                            revokeConsentById(consentId, userId, REASON);
                        }
                    }
                    connection.commit();
                } else {
                    log.error("No rows were affected while revoking the account");
                    // Nothing was written on this path; try-with-resources closes the statements
                    // and the connection without a commit or rollback.
                    return false;
                }
            } catch (SQLException sqlException) {
                // Undoes the copy and the delete if either failed; an SQLException from rollback
                // itself goes to the outer catch.
                connection.rollback();
                throw new ConsentMgtException(String.format("Error while revoking the account : '%s'. ",
                                                            consentId), sqlException);
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Successfully revoked the consent with ID - '%s'", consentId));
            }
            // The result is true both when only the account was removed and when the whole consent
            // was also revoked; the debug message above says consent in both cases.
            revoked = true;
        } catch (SQLException e) {
            throw new ConsentMgtException(String.format("Error while getting the connection to revoke the consent : '%s' ",
                                                        consentId), e);
        }
        
        return revoked;
    }
    
    /**
     * Counts the rows the revocability statement returns for the consent and reports true only for
     * exactly one. Zero rows, whether from no bindings or an unknown ID, gives false, and so do
     * two or more rows. An empty ID gets BAD_REQUEST.
     */
    @Override
    public boolean isConsentRevocable(String consentId) throws ConsentMgtException {
        boolean revocable = false;
        
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "consentID should be submitted in order to proceed.");
        }
        
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Fetch the accounts associated with the consentId
            String sql = sqlStatements.getRevocabilityOfConsent();
            
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, consentId);
                
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // The count comes from stepping through the whole result set; no column value
                    // is read.
                    int rows_found = 0;
                    while (resultSet.next()) {
                        rows_found++;
                    }
                    if (rows_found == 1) {
                        // there are no other accounts associated with the same consent hence, this consent is revocable
                        revocable = true;
                    }
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException(String.format("SQL error occurred while getting the revocable status of the consent - '%s' ", consentId), sqlException);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return revocable;
    }
}
