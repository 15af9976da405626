/*
 * Stores and reads Berlin Group account consents over JDBC, running statements from an injected
 * AccountsSQLStatements on connections taken from JDBCPersistenceManager. Creation refuses an
 * X-Request-ID repeated within the configured interval, inserts the consent, access map and
 * frequency rows in one transaction, then reads the consent back for its status. Status changes,
 * PSU approval or rejection and recurring-consent expiry pass through validateAndGetCurrentStatus
 * before the status is updated and, for some statuses, a history row is added. Several methods
 * first compare the caller's TPP unique ID with the stored one on a separate connection.
 * Multi-step writes turn auto-commit off and roll back to a savepoint taken at the start when an
 * SQLException occurs.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data;

import com.miverex.finance.open.banking.common.config.berlin.BerlinSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.ConsentUnknownException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsSQLStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.util.AccountsUtil;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Links;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PermissionEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of Data Access Layer for Account Consents.
 */
public class AccountsConsentDAOImpl implements AccountsConsentDAO, ConsentDAO {

    /**
     * Shared by all instances; every debug call below is guarded by isDebugEnabled, so the
     * String.format work is skipped when debug logging is off.
     */
    private static Log log = LogFactory.getLog(AccountsConsentDAOImpl.class);
    /**
     * Singleton configuration shared by all instances; storeConsentRequest takes the
     * duplicate-check interval from it, and isXRequestIdDuplicate parses that value with
     * Integer.parseInt, so a non-numeric setting fails with NumberFormatException before the
     * duplicate query runs.
     */
    private static BerlinSpecConfigParser parser = BerlinSpecConfigParser.getInstance();

    /**
     * Source of every SQL string this class runs. The positions at which each method binds
     * parameters must match the placeholder order of the matching statement, so a statement change
     * and its binding code have to change together.
     */
    protected AccountsSQLStatements sqlStatements;

    /**
     * Callers must pass a non-null statement set, because every database method calls it without a
     * check.
     */
    public AccountsConsentDAOImpl(final AccountsSQLStatements sqlStatements) {
        this.sqlStatements = sqlStatements;
    }

    /**
     * Store the given Account Consent Request and user ID with thier respective client Ids to the data source.
     *
     * @param accountConsentRequest Request that has to be inserted to the database
     * @return Consent Response after inserting into the data source
     */
    @Override
    public AccountConsentResponse storeConsentRequest(final AccountConsentRequest accountConsentRequest)
            throws ConsentMgtException {

        // The duplicate check runs on its own connection before the insert transaction starts, so
        // a repeated X-Request-ID inside the configured window is refused before a consent ID is
        // made or any row is written.
        if (isXRequestIdDuplicate(accountConsentRequest.getXRequestId(),
                parser.getTimeIntervalForDuplicateCheck())) {
            // Only a refusal: nothing has been stored at this point.
            throw new ConsentMgtException("Duplicate X-Request-ID for Account consent creation ");
        }
        // A fresh random UUID becomes the consent ID and is the key shared by the consent row, the
        // access map row and the frequency row inserted below.
        String consentId = UUID.randomUUID().toString();
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Auto-commit is turned off so the three inserts form one transaction, and the
            // savepoint is taken before any of them, so rolling back to it removes whatever part
            // of the consent was already written.
            con.setAutoCommit(false);
            Savepoint savepoint = con.setSavepoint();
            try {
                // All three inserts use this one connection and are committed together; an
                // SQLException from any of them reaches the catch below, which rolls back so no
                // partial consent remains.
                storeAccountConsent(con, consentId, accountConsentRequest);
                storeConsentAccessMap(con, consentId, accountConsentRequest);
                storeFrequencyPerConsent(con, consentId, accountConsentRequest);
                con.commit();
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Account consent request is saved in the database from client id: '%s'.",
                            accountConsentRequest.getTPPUniqueId()));
                }
            } catch (SQLException e) {
                // If the rollback itself throws, that SQLException escapes to the outer catch and
                // is reported as a connection error instead of the insert failure.
                con.rollback(savepoint);
                throw new ConsentMgtException(
                        String.format("Error occurred while insert account consents data from " +
                                "client id '%s'to the database", accountConsentRequest.getTPPUniqueId()), e);
            }
        } catch (SQLException e) {
            // SQLExceptions from getting the connection, switching auto-commit, taking the
            // savepoint, rolling back or closing all end here with the same message.
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }

        // The response is built after the transaction has committed and its connection has closed;
        // the status is not assumed but read back from the stored row.
        AccountConsentResponse accountConsentResponse = new AccountConsentResponse();
        accountConsentResponse.setConsentId(consentId);
        // The read-back goes through getAccountConsentById, so it repeats the TPP ownership check
        // on another connection and then reads the row written with RECEIVED by
        // storeAccountConsent.
        AccountResource accountResource = this.getAccountConsentById(new AccountConsentIdentifier(consentId,
                accountConsentRequest.getTPPUniqueId(), accountConsentRequest.getPSUId()));
        accountConsentResponse.setConsentStatus(accountResource.getConsentStatus());
        return accountConsentResponse;
    }

    /**
     * Get an Account Consent Request from the data source.
     *
     * @param accountConsentIdentifier Account Consent Identifier
     * @return Consent resource after getting from the data source
     */
    @Override
    public AccountResource getAccountConsentById(final AccountConsentIdentifier
                                                         accountConsentIdentifier) throws ConsentMgtException {

        // A TPP mismatch is not thrown but returned as an AccountResource flagged by
        // getTPPMismatchErrorResponse, so callers must check its error flag before using other
        // fields. The ownership check runs on its own connection before the consent row is read.
        if (!isTPPUniqueIDIdentical(accountConsentIdentifier.getConsentId(), accountConsentIdentifier.
                getTPPUniqueId())) {
            return getTPPMismatchErrorResponse();
        }
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Only the first row returned is used; no row at all leads to ConsentUnknownException.
            String sql = sqlStatements.getAccountConsentById();
            try (PreparedStatement getAccountConsentByID = con.prepareStatement(sql)) {
                // The consent ID is the only parameter of this statement.
                getAccountConsentByID.setString(1, accountConsentIdentifier.getConsentId());
                try (ResultSet rs = getAccountConsentByID.executeQuery()) {
                    if (rs.next()) {
                        AccountResource accountResource = new AccountResource();
                        accountResource.setTPPUniqueId(rs.getString("TPP_UNIQUE_ID"));
                        accountResource.setPSUId(rs.getString("PSU_ID"));
                        // Consent status and transaction status are both built from the one
                        // CONSENT_STATUS column, so in a resource built here they always agree.
                        accountResource.setConsentStatus(ConsentStatusEnum
                                .fromValue(rs.getString("CONSENT_STATUS")));
                        accountResource.setTransactionStatus(ConsentStatusEnum
                                .fromValue(rs.getString("CONSENT_STATUS")));
                        // The status update time becomes the last action date in the format
                        // AccountsUtil.getFormattedDate produces.
                        accountResource.setLastActionDate(AccountsUtil.getFormattedDate(
                                rs.getTimestamp("CONSENT_STATUS_UPDATE_DATETIME")));
                        accountResource.setAccessCount(rs.getInt("ACCESS_COUNT"));
                        // Reads back the access JSON and permission text written by
                        // storeConsentAccessMap.
                        accountResource.setAccountConsent(AccountsUtil.fromJSONtoAccountAccess(
                                rs.getString("ACCOUNT_CONSENT")));
                        accountResource.setPermission(PermissionEnum.
                                fromValue(rs.getString("ACCOUNT_PERMISSIONS")));
                        // Links are left empty; this layer fills in no link values.
                        accountResource.setLinks(new Links());
                        return accountResource;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("No records found in the account initiation records with given " +
                                            "ID - '%s'",
                                    accountConsentIdentifier.getConsentId()));
                        }
                        // Reached only when the query returns no row for the consent ID; the debug
                        // line above records which ID was asked for.
                        throw new ConsentUnknownException("Unknown Consent-id.");
                    }
                }
            } catch (SQLException e) {
                // Wraps failures from preparing, running or reading the query; failures from the
                // connection itself are caught by the outer block with their own message.
                throw new ConsentMgtException(
                        String.format("Error occurred while retrieving account consent initiation details of id " +
                                "'%s'", accountConsentIdentifier.getConsentId()), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }

    /**
     * Get collection of Account Consent Requests based on given search parametrs.
     *
     * @param limit         The number of requests to be returned
     * @param offset        Request will start from this offset
     * @param psuId         search by PSU id
     * @param tppUniqueId   search by TPP unique id
     * @param status        search by the status of a consent
     * @param fromTimestamp search within the given from timestamp
     * @param toTimestamp   search within the given to timestamp
     * @return List of Account Consent Requests which holds the given search parametrs
     */
    @Override
    public List<AccountResource> searchConsents(final Integer limit, final Integer offset, final String psuId,
                                                final String tppUniqueId, final String status,
                                                final Timestamp fromTimestamp,
                                                final Timestamp toTimestamp) throws ConsentMgtException {

        // Each filter is bound to two consecutive placeholders with the same value, or to two SQL
        // NULLs when absent, so the search statement is expected to take twelve parameters in this
        // order: PSU, TPP, status, from, to, then limit and offset.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sqlStatements.
                    searchConsentsByUserIdClientIdStatusFromToTimestamp())) {

                // trimToNull treats null, empty and whitespace-only values as absent, but a
                // present value is bound untrimmed: "  " becomes two NULLs while " P1 " is bound
                // as " P1 ".
                if (StringUtils.trimToNull(psuId) != null) {
                    preparedStatement.setString(1, psuId);
                    preparedStatement.setString(2, psuId);
                } else {
                    preparedStatement.setNull(1, java.sql.Types.VARCHAR);
                    preparedStatement.setNull(2, java.sql.Types.VARCHAR);
                }
                if (StringUtils.trimToNull(tppUniqueId) != null) {
                    preparedStatement.setString(3, tppUniqueId);
                    preparedStatement.setString(4, tppUniqueId);
                } else {
                    preparedStatement.setNull(3, java.sql.Types.VARCHAR);
                    preparedStatement.setNull(4, java.sql.Types.VARCHAR);
                }
                if (StringUtils.trimToNull(status) != null) {
                    preparedStatement.setString(5, status);
                    preparedStatement.setString(6, status);
                } else {
                    preparedStatement.setNull(5, java.sql.Types.VARCHAR);
                    preparedStatement.setNull(6, java.sql.Types.VARCHAR);
                }
                // A missing timestamp is bound as NULL with SQL type DATE, while a present one
                // goes in through setTimestamp.
                if (fromTimestamp != null) {
                    preparedStatement.setTimestamp(7, fromTimestamp);
                    preparedStatement.setTimestamp(8, fromTimestamp);
                } else {
                    preparedStatement.setNull(7, java.sql.Types.DATE);
                    preparedStatement.setNull(8, java.sql.Types.DATE);
                }
                if (toTimestamp != null) {
                    preparedStatement.setTimestamp(9, toTimestamp);
                    preparedStatement.setTimestamp(10, toTimestamp);
                } else {
                    preparedStatement.setNull(9, java.sql.Types.DATE);
                    preparedStatement.setNull(10, java.sql.Types.DATE);
                }
                // limit and offset are unboxed by setInt, so a null for either throws
                // NullPointerException before the query runs; no default is applied here.
                preparedStatement.setInt(11, limit);
                preparedStatement.setInt(12, offset);
                List<AccountResource> accountResources = new ArrayList<>();

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        // Each row becomes one resource through AccountsUtil.getAccountsResource;
                        // CONSENT_STATUS is passed twice so consent and transaction status come
                        // from the same value, as in getAccountConsentById.
                        accountResources.add(AccountsUtil.getAccountsResource(
                                resultSet.getString("ACCOUNT_CONSENT"),
                                resultSet.getString("TPP_UNIQUE_ID"),
                                resultSet.getString("PSU_ID"),
                                resultSet.getTimestamp("CONSENT_STATUS_UPDATE_DATETIME"),
                                resultSet.getString("CONSENT_STATUS"),
                                resultSet.getString("CONSENT_STATUS"),
                                new Links(),
                                resultSet.getInt("ACCESS_COUNT"),
                                resultSet.getString("ACCOUNT_PERMISSIONS"),
                                resultSet.getString("CONSENT_ID")));
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search account requests for query '%s', '%s', '%s', '%s', '%s' and " +
                                    "no. of rows returned %d ", psuId, tppUniqueId, status, offset, limit,
                            accountResources.size()));
                }
                // An empty list means no consent matched the filters and is not treated as an
                // error.
                return accountResources;
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }
        } catch (SQLException e) {
            // Failures to get or close the connection land here, all reported with the closing
            // message.
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
    }

    /**
     * Get an Account Consent Request's current transaction status from the data source.
     *
     * @param accountConsentIdentifier Consent Identifier
     * @return Consent resource after getting from the data source
     */
    @Override
    public AccountResource getAccountConsentStatusById(final AccountConsentIdentifier
                                                               accountConsentIdentifier) throws ConsentMgtException {

        // Same ownership check as getAccountConsentById: a mismatch comes back as the flagged
        // error resource, not as an exception.
        if (!isTPPUniqueIDIdentical(accountConsentIdentifier.getConsentId(), accountConsentIdentifier.
                getTPPUniqueId())) {
            return getTPPMismatchErrorResponse();
        }
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Uses the transaction-status statement, a different query from the one
            // getAccountConsentById runs.
            String sql = sqlStatements.getAccountTransactionStatusById();
            try (PreparedStatement getAccountTransactionStatusByID = con.prepareStatement(sql)) {
                getAccountTransactionStatusByID.setString(1, accountConsentIdentifier.getConsentId());
                try (ResultSet rs = getAccountTransactionStatusByID.executeQuery()) {
                    if (rs.next()) {
                        // Only TPP ID, PSU ID and transaction status are filled; consent status,
                        // dates, access data and permissions are never set here.
                        AccountResource accountResource = new AccountResource();
                        accountResource.setTPPUniqueId(rs.getString("TPP_UNIQUE_ID"));
                        accountResource.setPSUId(rs.getString("PSU_ID"));
                        accountResource.setTransactionStatus(ConsentStatusEnum
                                .fromValue(rs.getString("CONSENT_STATUS")));
                        return accountResource;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("No records found in the account initiation records with given " +
                                            "ID - '%s'",
                                    accountConsentIdentifier.getConsentId()));
                        }
                        // No row for the consent ID means the consent is unknown.
                        throw new ConsentUnknownException("Unknown Consent-id.");
                    }
                }
            } catch (SQLException e) {
                throw new ConsentMgtException(
                        String.format("Error occurred while retrieving account consent status details of id" +
                                " '%s'",
                                accountConsentIdentifier.getConsentId()), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }

    /**
     * Update the transaction status of a consent in the data source.
     * @param consentId     Consent-ID to be updated
     * @param actionBy      Updating action initiated client id
     * @param reason        Reason for updating status
     * @param newStatus     New status that transaction to be updated
     * @param revokedByTPP  Boolean TRUE if revoked by TPP
     */
    @Override
    public void updateConsentStatusById(final String consentId, final String actionBy, final String reason,
                                        final ConsentStatusEnum newStatus,
                                        final boolean revokedByTPP) throws ConsentMgtException {

        // The TPP check always runs because it is the left operand, but it only blocks the update
        // when revokedByTPP is true. For a consent owned by "T1", actionBy "T2" is refused when
        // revokedByTPP is true and accepted when it is false.
        if (!isTPPUniqueIDIdentical(consentId, actionBy) && revokedByTPP) {
            throw new ConsentMgtException(String.format("TPP-Unique-ID %s is not matching with the consent ID",
                    actionBy));
        }
        // The status update and its history row share this connection and commit together.
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            con.setAutoCommit(false);
            Savepoint savepoint = con.setSavepoint();
            try {
                // Validation reads the current status on this transaction's connection before
                // writing. A ConsentMgtException from it is not an SQLException, so it bypasses
                // the rollback catch and leaves the method while nothing has been written yet.
                ConsentStatusEnum currentStatus = validateAndGetCurrentStatus(con, consentId, newStatus);

                // updating current status of consent
                updateConsentStatus(con, consentId, newStatus);
                // storing consent status in status history table
                if (ConsentStatusEnum.REJECTED.equals(newStatus) ||
                        ConsentStatusEnum.REVOKED.equals(newStatus) ||
                        ConsentStatusEnum.TERMINATED.equals(newStatus)) {
                    // Only REJECTED, REVOKED and TERMINATED leave a history row; any other target
                    // status, such as EXPIRED set by expireOldRecurringConsents, changes only the
                    // current status.
                    storeConsentStatusHistory(con, consentId, actionBy, reason, newStatus, currentStatus);
                }
                con.commit();
                // currentStatus cannot be null here, because validateAndGetCurrentStatus throws
                // instead of returning an unrecognised status.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Consent status of consent id '%s' is updated from '%s' to '%s'.",
                            consentId, currentStatus.toString(), newStatus.toString()));
                }
            } catch (SQLException e) {
                // Undoes the status update and, when it was written, the history row.
                con.rollback(savepoint);
                throw new ConsentMgtException(
                        String.format("Error occurred while updating account consent status details of id" +
                                " '%s'", consentId), e);
            }
        } catch (SQLException e) {
            // Reached for failures getting, configuring, rolling back or closing the connection.
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }

    /**
     * Add User with whom the consent given.
     *
     * @param userAccountConsent @UserAccountConsent Object.
     */
    @Override
    public void addUserConsent(final UserAccountConsent userAccountConsent) throws ConsentMgtException {

        // Unlike updateConsentStatusById, the ownership check here is unconditional and a mismatch
        // throws.
        String tppUniqueId = userAccountConsent.getTPPUniqueId();
        String consentId = userAccountConsent.getConsentId();
        if (!isTPPUniqueIDIdentical(consentId, tppUniqueId)) {
            throw new ConsentMgtException(String.format("The TPP-UNIQUE-ID header: '%s' is different to that " +
                    "of stored.", tppUniqueId));
        }
        ConsentStatusEnum newStatus = userAccountConsent.getStatus();
        String reason;
        // Only REJECTED gets the rejection text; any other status gets the approval text. For user
        // "U1", REJECTED gives "Consent Rejected by user U1".
        if (ConsentStatusEnum.REJECTED.equals(newStatus)) {
            reason = "Consent Rejected by user " + userAccountConsent.getUserId();
        } else {
            reason = "Consent Approved by user " + userAccountConsent.getUserId();
        }
        // Status change, history, user binding and frequency update all run on this connection and
        // commit together.
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            con.setAutoCommit(false);
            Savepoint savepoint = con.setSavepoint();
            try {
                // Five steps in one transaction: validate, set the status, always write a history
                // row with the TPP ID as actor, store the user binding even on rejection, then
                // delete or update the frequency row. An SQLException from any write rolls back to
                // the savepoint, so a status change never stays without its history and binding.
                ConsentStatusEnum currentStatus = validateAndGetCurrentStatus(con, consentId, newStatus);
                // updating current status of consent
                this.updateConsentStatus(con, consentId, newStatus);
                //storing consent status in status history table
                this.storeConsentStatusHistory(con, consentId, tppUniqueId, reason, newStatus, currentStatus);
                //store consent and user data in consent and user binding table with IBANS
                this.addConsentUserBinding(con, consentId, userAccountConsent.getUserId(), userAccountConsent);
                //updating the frequency per day information for recurring consents
                this.updateFrequencyPerConsent(con, consentId, newStatus, userAccountConsent.getUserId());

                // The single commit for all four writes.
                con.commit();
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Consent added by '%s' for consent id '%s' .", tppUniqueId, consentId));
                }
            } catch (SQLException e) {
                // Removes every write made since the savepoint.
                con.rollback(savepoint);
                throw new ConsentMgtException(
                        String.format("Error occurred while adding user consent for id" +
                                " '%s'", userAccountConsent.getConsentId()), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }

    /**
     * Extract access list (List of IBANs) from the database using the consent-id.
     *
     * @param consentId  ConsentId
     * @param tppUniqueId TPP-Unique-ID
     * @return @UserAccountConsent Object.
     */
    @Override
    public UserAccountConsent getListOfAccessAccounts(final String consentId,
                                                      final String tppUniqueId) throws ConsentMgtException {

        // A mismatch throws here, where the read methods above return a flagged error resource
        // instead.
        if (!isTPPUniqueIDIdentical(consentId, tppUniqueId)) {
            throw new ConsentMgtException(String.format("TPP-Unique-ID mis match"));
        }
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // A read only, yet run in the same pattern as the write methods: auto-commit off, a
            // savepoint, then commit.
            con.setAutoCommit(false);
            Savepoint savepoint = con.setSavepoint();
            try {
                // Null when the consent has no binding row, for example before addUserConsent has
                // stored one; the null is passed straight back to the caller.
                UserAccountConsent listOfAccounts = getAccessAccountsLists(con, consentId);
                con.commit();
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Account lists are extracted for TPP-Unique-ID '%s' for consent id '%s' .",
                            tppUniqueId, consentId));
                }
                return listOfAccounts;
            } catch (SQLException e) {
                con.rollback(savepoint);
                throw new ConsentMgtException(
                        String.format("Error occurred while extracting Account lists for " +
                                        "TPP-Unique-ID '%s' for consent id '%s'.",
                                tppUniqueId, consentId), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }

    /**
     * Insert the account consent record with RECEIVED status.
     *
     * @param con                   {@link Connection}
     * @param consentId             ConsentId to be stored
     * @param accountConsentRequest {@link AccountConsentRequest}
     */
    private void storeAccountConsent(final Connection con, final String consentId,
                                     final AccountConsentRequest accountConsentRequest) throws SQLException {

        // The X-Request-ID, consent ID, PSU and corporate identity fields and the TPP unique ID
        // are bound in this fixed order.
        String consentSql = sqlStatements.storeAccountConsent();
        try (PreparedStatement consentStmt = con.prepareStatement(consentSql)) {
            consentStmt.setString(1, accountConsentRequest.getXRequestId());
            consentStmt.setString(2, consentId);
            consentStmt.setString(3, accountConsentRequest.getPSUId());
            consentStmt.setString(4, accountConsentRequest.getPSUIdType());
            consentStmt.setString(5, accountConsentRequest.getPSUCorporateId());
            consentStmt.setString(6, accountConsentRequest.getPSUCorporateIdType());
            // The starting status is always RECEIVED, whatever the request holds; later changes go
            // through updateConsentStatus.
            consentStmt.setString(7, ConsentStatusEnum.RECEIVED.toString());
            consentStmt.setString(8, accountConsentRequest.getTPPUniqueId());
            consentStmt.executeUpdate();
        }
    }

    /**
     * Insert the requested account access and permissions of the consent.
     *
     * @param con                   {@link Connection}
     * @param consentId             ConsentId to be stored
     * @param accountConsentRequest {@link AccountConsentRequest}
     */
    private void storeConsentAccessMap(final Connection con, final String consentId,
                                       final AccountConsentRequest accountConsentRequest) throws SQLException {

        String consentAccessMapSql = sqlStatements.storeAccountConsentAccessMap();
        try (PreparedStatement consentAccessMapStmt = con.prepareStatement(consentAccessMapSql)) {
            consentAccessMapStmt.setString(1, consentId);
            // Account access is stored as JSON through AccountsUtil.toJSON and the permissions in
            // toString form; getAccountConsentById reads them back with fromJSONtoAccountAccess
            // and PermissionEnum.fromValue, so these forms must stay compatible.
            consentAccessMapStmt.setString(2, AccountsUtil.toJSON(accountConsentRequest.getAccountConsent()));
            consentAccessMapStmt.setString(3, accountConsentRequest.getPermissions().toString());
            consentAccessMapStmt.executeUpdate();
        }
    }

    /**
     * Insert the frequency per day of the consent into the CONSENT_FREQUENCY table.
     *
     * @param consentId   ConsentID to be stored.
     * @param accountConsentRequest   {@link AccountConsentRequest}
     */
    private void storeFrequencyPerConsent(final Connection con, final String consentId,
                                          final AccountConsentRequest accountConsentRequest) throws SQLException {

        // The frequency row pairs the TPP ID and consent ID with the requested per-day frequency;
        // addUserConsent later deletes it on rejection or updates it with the user ID.
        String query = sqlStatements.storeFrequencyPerConsent();
        try (PreparedStatement statement = con.prepareStatement(query)) {
            statement.setString(1, accountConsentRequest.getTPPUniqueId());
            statement.setString(2, consentId);
            statement.setInt(3, accountConsentRequest.getAccountConsent().getFrequencyPerDay());
            statement.executeUpdate();
        }
    }

    /**
     * Update the entries in CONSENT_FREQUENCY table with approved account access.
     *
     * @param con       {@link Connection}
     * @param consentId ConsentId to be added
     * @param status    Status of the PSU approval
     * @param userId    UserID to be extracted.
     */
    private void updateFrequencyPerConsent(final Connection con, final String consentId,
                                           final ConsentStatusEnum status,
                                           final String userId) throws SQLException {

        // REJECTED removes the consent's frequency row by consent ID; any other status binds the
        // user ID first and the consent ID second to the update.
        if (ConsentStatusEnum.REJECTED.equals(status)) {
            try (PreparedStatement statement =
                         con.prepareStatement(sqlStatements.deleteFrequencyPerConsentOnConsentRejection())) {
                statement.setString(1, consentId);
                statement.executeUpdate();
            }
        } else {
            try (PreparedStatement statement = con.prepareStatement(sqlStatements.updateFrequencyPerConsent())) {
                statement.setString(1, userId);
                statement.setString(2, consentId);
                statement.executeUpdate();
            }
        }
    }

    /**
     * Insert the consent and user data in consent and user binding table with IBANS.
     *
     * @param consentId          ConsentId to be added
     * @param con                {@link Connection}
     * @param userAccountConsent {@link UserAccountConsent}
     * @param userId             UserId to be extracted.
     */
    private void addConsentUserBinding(final Connection con, final String consentId,
                                       final String userId,
                                       final UserAccountConsent userAccountConsent) throws SQLException {

        // Writes one binding row per call, holding the consent ID, user ID and the three IBAN
        // lists.
        String storeConsentUserBinding = sqlStatements.storeConsentUserBinding();

        try (PreparedStatement storeUserStmt = con.prepareStatement(storeConsentUserBinding)) {
            storeUserStmt.setString(1, consentId);
            storeUserStmt.setString(2, userId);
            // The lists are stored in their toString form and read back by
            // getListOfStringsFromString, which strips brackets and splits on commas and spaces. The two
            // formats must stay in step.
            storeUserStmt.setString(3, userAccountConsent.getAccountsIBANS().toString());
            storeUserStmt.setString(4, userAccountConsent.getBalancesIBANS().toString());
            storeUserStmt.setString(5, userAccountConsent.getTransactionsIBANS().toString());
            storeUserStmt.executeUpdate();
        }
    }

    /**
     * Extract access list (List of IBANs) from the database using the consent-id.
     *
     * @param connection {@link Connection}
     * @param consentId  ConsentId to be extracted.
     * @return @UserAccountConsent Object.
     */
    private UserAccountConsent getAccessAccountsLists(final Connection connection,
                                                      final String consentId) throws SQLException {

        // Stays null unless a row is found, so a missing binding row is reported as null, not as
        // an empty object.
        String getAccessAccountsLists = sqlStatements.getAccessAccountsLists();
        UserAccountConsent accountLists = null;

        try (PreparedStatement getAccountsLists = connection.prepareStatement(getAccessAccountsLists)) {
            getAccountsLists.setString(1, consentId);
            try (ResultSet resultSet = getAccountsLists.executeQuery()) {
                // Only the first matching row is read.
                if (resultSet.next()) {
                    accountLists = new UserAccountConsent();
                    accountLists.setAccountsIBANS(getListOfStringsFromString(resultSet.getString("ACCOUNTS")));
                    accountLists.setBalancesIBANS(getListOfStringsFromString(resultSet.getString("BALANCES")));
                    accountLists.setTransactionsIBANS(getListOfStringsFromString(resultSet.getString("TRANSACTIONS")));
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Account lists are extracted for consent id '%s' .", consentId));
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("No entry found in the BG_ACCOUNT_USER_BINDING for consent id '%s' .",
                                consentId));
                    }
                }
            }
        }
        return accountLists;
    }

    /**
     * Get Lists of IBANS from string.
     *
     * @param stringListOfAccounts String list of IBANS
     * @return List of IBANs
     */
    private List<String> getListOfStringsFromString(final String stringListOfAccounts) {

        // Each pass strips one leading "[" and one trailing "]", so the two passes remove up to
        // two layers. Splitting on commas and spaces reads the List.toString form back:
        // "[DE01, DE02]" gives ["DE01", "DE02"] and "[]" gives an empty list. A null column value
        // throws NullPointerException.
        String replace = stringListOfAccounts.replaceAll("^\\[|]$", "").replaceAll("^\\[|]$", "");
        // StringUtils.split treats each character of ", " as a separator and drops empty tokens,
        // so "DE01,DE02" and "DE01 , DE02" both give two entries, and an entry holding a space or
        // comma would be split apart. Arrays.asList is fixed-size; copying it into an ArrayList
        // gives callers a list they can add to.
        List<String> listOfAccounts = new ArrayList<>(Arrays.asList(StringUtils.split(replace, ", ")));
        return listOfAccounts;
    }

    /**
     * Insert the consent status history to the consent status history table.
     *
     * @param connection    {@link Connection}
     * @param consentId     ConsentId to be updated
     * @param actionBy      Client id
     * @param reason        Reason for consent status update
     * @param newStatus     {@link ConsentStatusEnum}
     * @param currentStatus {@link ConsentStatusEnum}
     */
    private void storeConsentStatusHistory(final Connection connection, final String consentId,
                                           final String actionBy, final String reason,
                                           final ConsentStatusEnum newStatus,
                                           final ConsentStatusEnum currentStatus) throws SQLException {

        // Binding order is current status, new status, actor, consent ID, reason, so the consent
        // ID is the fourth parameter. currentStatus must not be null, since toString is called on
        // it.
        String addConsentStatusHistory = sqlStatements.addConsentStatusHistory();
        try (PreparedStatement consentHistoryStmt =
                     connection.prepareStatement(addConsentStatusHistory)) {
            consentHistoryStmt.setString(1, currentStatus.toString());
            consentHistoryStmt.setString(2, newStatus.toString());
            consentHistoryStmt.setString(3, actionBy);
            consentHistoryStmt.setString(4, consentId);
            consentHistoryStmt.setString(5, reason);
            consentHistoryStmt.executeUpdate();
        }
    }

    /**
     * Update the status of consent.
     *
     * @param connection {@link Connection}
     * @param consentId  ConsentId to be updated
     * @param newStatus  {@link ConsentStatusEnum}
     */
    private void updateConsentStatus(final Connection connection, final String consentId,
                                     final ConsentStatusEnum newStatus) throws SQLException {

        // Callers run validateAndGetCurrentStatus first on the same connection, which has already
        // confirmed that the row exists.
        String updateConsentStatus = sqlStatements.updateConsentStatus();
        try (PreparedStatement updateStmt =
                     connection.prepareStatement(updateConsentStatus)) {
            updateStmt.setString(1, newStatus.toString());
            updateStmt.setString(2, consentId);
            updateStmt.executeUpdate();
        }
    }

    /**
     * Validate the status data and return the current status from the data source.
     *
     * @param connection  {@link Connection}
     * @param consentId   ConsentId to be updated
     * @param newStatus   {@link ConsentStatusEnum}
     * @return @ConsentStatusEnum Object.
     */
    private ConsentStatusEnum validateAndGetCurrentStatus(Connection connection, final String consentId,
                                                          final ConsentStatusEnum newStatus) throws SQLException,
            ConsentMgtException {

        // Runs on the caller's connection so the read belongs to the same transaction as the
        // update that follows.
        String currentConsentStatus = sqlStatements.getAccountConsentStatusById();
        ConsentStatusEnum currentStatus;

        try (PreparedStatement getConsentStmt =
                     connection.prepareStatement(currentConsentStatus)) {
            getConsentStmt.setString(1, consentId);
            try (ResultSet rs = getConsentStmt.executeQuery()) {
                // Checks run in order and the first failure throws: an unrecognised stored value,
                // a new status equal to the current one, then a current REVOKED status. RECEIVED
                // to RECEIVED fails the second check; REVOKED to any other status fails the third.
                if (rs.next()) {
                    //validate consent status
                    String currentStatusString = rs.getString("CONSENT_STATUS");
                    if ((currentStatus = ConsentStatusEnum.fromValue(currentStatusString)) == null) {
                        // Consent Status does not match a predefined status in ConsentStatusEnum
                        if (log.isDebugEnabled()) {
                            log.debug(String.
                                    format("Invalid consent status '%s' was registered for " +
                                                    "consent id  - '%s'",
                                            currentStatusString, consentId));
                        }
                        throw new ConsentMgtException(String.
                                format("Invalid consent status '%s' was registered for " +
                                                "consent id  - '%s'",
                                        currentStatusString, consentId));
                    }
                    // newStatus must not be null, because equals is called on it.
                    if (newStatus.equals(currentStatus)) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.
                                    format("%s is already in %s state",
                                            consentId, currentStatus));
                        }
                        throw new ConsentMgtException(String.
                                format("%s is already in %s state",
                                        consentId, currentStatus));
                    }
                    // Any change out of REVOKED is refused, whatever the target status.
                    if (currentStatus == ConsentStatusEnum.REVOKED) {
                        // Consent is in Revoked
                        if (log.isDebugEnabled()) {
                            log.debug(String.
                                    format("Consent with consent ID %s  is in Rejected state." +
                                            " Therefore cannot approve the request", consentId));
                        }
                        throw new ConsentMgtException(String.
                                format("Consent with consent ID %s  is in Rejected state." +
                                        " Therefore cannot approve the request", consentId));
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("No records found in the account initiation records with given " +
                                "ID - '%s'", consentId));
                    }
                    // No row for the ID means the consent is unknown; this is thrown before any
                    // write.
                    throw new ConsentUnknownException("Unknown Consent-id.");
                }
            }
        }
        // Only reached with a recognised status that differs from newStatus and is not REVOKED.
        return currentStatus;
    }

    /**
     * Check whether the given TPP-Unique-ID matches the one stored for the consent.
     *
     * @param consentId   ConsentId to be checked
     * @param tppUniqueID TPP-Unique-ID
     * @return True or False based on the validation with Unique ID and Consent ID
     */
    private boolean isTPPUniqueIDIdentical(final String consentId,
                                           final String tppUniqueID) throws ConsentMgtException {

        // The statement binds consent ID then TPP ID and returns a RESULT column; the IDs count as
        // matching only when the first row has RESULT 1.
        final String getTPPUniqueID = sqlStatements.getMatchingTPPUniqueID();

        // Runs on its own connection, apart from any transaction the caller holds.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement getStatement = connection.prepareStatement(getTPPUniqueID)) {
                getStatement.setString(1, consentId);
                getStatement.setString(2, tppUniqueID);
                try (ResultSet resultSet = getStatement.executeQuery()) {
                    // A RESULT other than 1 returns false here, and zero rows falls through to the
                    // final false, so both count as a mismatch.
                    if (resultSet.next()) {
                        if (resultSet.getInt("RESULT") == 1) {
                            if (log.isDebugEnabled()) {
                                log.debug(String.format("The TPP-UNIQUE-ID header: '%s' is identical to that of " +
                                        "stored.", tppUniqueID));
                            }
                            return true;
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug(String.format("The TPP-UNIQUE-ID header: '%s' is not identical to that of " +
                                        "stored.", tppUniqueID));
                            }
                            return false;
                        }
                    }
                } catch (SQLException e) {
                    // Covers failures from running the query as well as from reading or closing
                    // its result.
                    throw new ConsentMgtException("Error occurred while closing result set in account " +
                            "consent TPP-UNIQUE-ID retrieval for TPP-UNIQUE_ID: " + tppUniqueID, e);
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while retrieving TPP-UNIQUE-ID of the Consent-ID "
                        + consentId + ".", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        // Reached only when the query returns no row.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Failed to match TPP-Unique-ID: %s and Consent-ID: %s", tppUniqueID,
                    consentId));
        }
        return false;
    }

    /**
     * Check and validate X-Request-ID within x minutes.
     *
     * @param xRequestId   X-Request_ID to be checked
     * @param timeInterval Time interval to check the duplicateness of the message
     * @return True or False based on the duplicateness
     */
    private boolean isXRequestIdDuplicate(final String xRequestId,
                                          final String timeInterval) throws ConsentMgtException {

        // Any returned row marks the ID as a duplicate; the row's contents are never read.
        final String getDuplicateXRequestIds = sqlStatements.getDuplicateXRequestIds();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement getStatement = connection.prepareStatement(getDuplicateXRequestIds)) {
                getStatement.setString(1, xRequestId);
                // The configured interval is parsed to an int and bound as the second parameter;
                // the error message below reads it as minutes, so "5" binds 5.
                getStatement.setInt(2, Integer.parseInt(timeInterval));
                try (ResultSet resultSet = getStatement.executeQuery()) {
                    if (resultSet.next()) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("The X-Request-ID: '%s' is duplicate.",
                                    xRequestId));
                        }
                        return true;
                    }
                } catch (SQLException e) {
                    throw new ConsentMgtException("Error occurred while closing result set in account " +
                            "consent X-Request-ID retrieval for X-Request-ID: " + xRequestId, e);
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while retrieving X-Request-IDs of the " +
                        "last " + timeInterval + " minutes.", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        // No row means the X-Request-ID was not seen within the interval.
        return false;
    }

    /**
     * Expires every recurring consent the query returns for the given TPP and PSU, then deletes
     * that TPP and PSU's frequency rows. Each expiry goes through updateConsentStatusById with
     * revokedByTPP true, which checks ownership and commits on its own connection; only the
     * frequency delete belongs to this method's transaction, so a rollback here does not undo
     * expiries already committed. EXPIRED is not among the statuses that write history, so no
     * history row is added.
     */
    @Override
    public void expireOldRecurringConsents(String psuId, String tppUniqueId) throws ConsentMgtException {

        String getConsentIds = sqlStatements.getConsentIdsOfPSU();
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            con.setAutoCommit(false);
            Savepoint savepoint = con.setSavepoint();
            try {
                try (PreparedStatement getConsentIdsStatement = con.prepareStatement(getConsentIds)) {
                    // This statement takes the TPP ID first and the PSU ID second.
                    getConsentIdsStatement.setString(1, tppUniqueId);
                    getConsentIdsStatement.setString(2, psuId);

                    try (ResultSet rs = getConsentIdsStatement.executeQuery()) {
                        while (rs.next()) {
                            String consentId = rs.getString("CONSENT_ID");
                            // Non-recurring rows are skipped. A ConsentMgtException from any
                            // expiry, such as for a consent already EXPIRED or REVOKED, leaves the
                            // loop and the method without committing the delete.
                            if (rs.getBoolean("RECURRING_INDICATOR")) {
                                String reason = "New recurring consent approved by the PSU";
                                boolean revokedByTPP = true;
                                updateConsentStatusById(consentId, tppUniqueId, reason,
                                        ConsentStatusEnum.EXPIRED, revokedByTPP);
                            }
                        }
                    }

                    //removing the frequency per day information of the expired recurring consents
                    this.deleteExpiredFrequencyPerConsent(con, psuId, tppUniqueId);
                    // Commits only the frequency delete made on this connection.
                    con.commit();
                }
            } catch (SQLException e) {
                con.rollback(savepoint);
                throw new ConsentMgtException("Error occurred while trying to expire old recurring consents "
                        + "of psu " + psuId, e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
    }

    /**
     * Delete the entries in CONSENT_FREQUENCY table for the expired recurring consents of the PSU.
     *
     * @param con         {@link Connection}
     * @param userId      PSU id whose entries are deleted
     * @param tppUniqueId client who initiated the expiration
     */
    private void deleteExpiredFrequencyPerConsent(final Connection con, final String userId,
                                                  final String tppUniqueId) throws SQLException {

        // The method takes the user ID before the TPP ID, but binds the TPP ID first, the same
        // order getConsentIdsOfPSU uses.
        String deleteFrequencyPerConsent = sqlStatements.deleteFrequencyPerConsentOnRecurringConsent();
        try (PreparedStatement statement = con.prepareStatement(deleteFrequencyPerConsent)) {
            statement.setString(1, tppUniqueId);
            statement.setString(2, userId);
            statement.executeUpdate();
        }
    }

    /**
     * Not supported for account consents.
     *
     * @return always null
     */
    @Override
    public List<String> getUniqueUserIds() {
        // Callers receive null, not an empty list.
        return null;
    }

    /**
     * Get account resource for TPP_UNIQUE_ID mis-match.
     *
     * @return Account resource flagged with the mis-match error
     */
    private AccountResource getTPPMismatchErrorResponse() {

        // Only the error flag and message are set; every other field keeps the value a new
        // AccountResource has.
        AccountResource responseBody = new AccountResource();
        responseBody.setErrorStatus(true);
        responseBody.setErrorMessage("TPP-UNIQUE-ID mis-match");
        if (log.isDebugEnabled()) {
            log.debug("Received TPP-UNIQUE-ID does not match with the stored TPP-UNIQUE-ID");
        }
        return responseBody;
    }

    /**
     * Get list of ids store in the database.
     *
     * @return Unique client Ids
     */
    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {

        // Stays empty when the query returns no rows; one entry is added per row, so any repeats
        // depend on the query.
        List<String> uniqueClinetIds = new ArrayList<>();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String query = sqlStatements.getUniqueClientIds();
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        uniqueClinetIds.add(resultSet.getString("TPP_UNIQUE_ID"));
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Get unique client Ids and returned %d ",
                            uniqueClinetIds.size()));
                }
            } catch (SQLException e) {
                // A query failure is logged and reported as ConsentMgtException.
                log.error("Error occurred while retrieving data from database", e);
                throw new ConsentMgtException("Error occurred while retrieving unique client ids", e);
            }
        } catch (SQLException e) {
            // Failures getting or closing the connection are logged and wrapped with the closing
            // message.
            log.error("Error Occured While Closing Database", e);
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return uniqueClinetIds;
    }

    /**
     *  Gets an Account Resource Status and the corresponding PSU Id for the given consent ID.
     *
     * @param consentId Consent ID of the resource
     * @return Returns an AccountResource POJO, containing the resource status and the PSU Id.
     */
    @Override
    public AccountResource getAccountResourcesForConsentRevocation(String consentId) throws ConsentMgtException {

        // Created before the query, so it is returned even when no row matches, without any setter
        // below having been called; when several rows match, the loop leaves the values of the
        // last one.
        AccountResource accountResource = new AccountResource();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String query = sqlStatements.getAccountResourcesForConsentRevocation();
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.setString(1, consentId);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        // Unlike getAccountConsentById, this read does no TPP ownership check and
                        // throws no ConsentUnknownException for a missing ID.
                        accountResource.setConsentStatus(ConsentStatusEnum.
                                fromValue(resultSet.getString("CONSENT_STATUS")));
                        accountResource.setPSUId(resultSet.getString("PSU_ID"));
                    }
                }
            } catch (SQLException e) {
                // A query failure is logged and reported as ConsentMgtException.
                log.error("Error occurred while retrieving data from database", e);
                throw new ConsentMgtException("Error occurred while retrieving account resource for " +
                        "consent revocation of id '" + consentId + "'", e);
            }
        } catch (SQLException e) {
            log.error("Error Occured While Closing Database", e);
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return accountResource;
    }
}
