/*
 * Persists and searches account consents through JDBC connections from JDBCPersistenceManager,
 * using statement text from the AccountsSQLStatements held by the parent class.
 * storeConsentRequest inserts a new consent under a random UUID and builds its response from the
 * row the statement returns. storeUserConsent binds the consent to each chosen account and updates
 * its status inside one transaction guarded by a savepoint. The search methods validate input and
 * either delegate to the inherited getComprehensiveConsents or bind a filtered query and map rows
 * with getComprehensiveConsentDetails. SQLExceptions raised here are wrapped in
 * ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.mssql;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.AccountsConsentDAOImpl;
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
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements methods in AccountsConsentDAOImpl for MSSQL.
 */
public class MSSQLAccountsConsentDAOImpl extends AccountsConsentDAOImpl {

    private static Log log = LogFactory.getLog(MSSQLAccountsConsentDAOImpl.class);

    public MSSQLAccountsConsentDAOImpl(AccountsSQLStatements sqlStatements) {
        super(sqlStatements);
    }

    @Override
    public AccountSetupResponse storeConsentRequest(AccountConsentRequest accountConsentRequest,
                                                    String clientId, String specVersion) throws ConsentMgtException {


        // Both checks run before a connection is opened, so invalid input costs no database work.
        if (accountConsentRequest == null) {
            throw new ConsentMgtException("Account consent request details should be submitted in order to proceed.");
        }

        if (StringUtils.isEmpty(clientId)) {
            throw new ConsentMgtException("Client Id should be submitted in order to proceed.");
        }

        // The ID is generated in Java, so it is known before the insert and bound as the first
        // parameter.
        String consentId = UUID.randomUUID().toString();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // One instant fills both parameters 5 and 6, so the two stored times of a new consent
            // start equal.
            Timestamp currentTimestamp = new Timestamp(new Date().getTime());
            String sql = sqlStatements.storeInitialConsentRequest();

            try (PreparedStatement prepStmt = connection.prepareStatement(sql)) {

                prepStmt.setString(1, consentId);
                prepStmt.setString(2, AccountsUtil.toJSON(accountConsentRequest));
                // New consents always start as AWAITINGAUTHORISATION; storeUserConsent later sets
                // the status from the approval.
                prepStmt.setString(3, AccountStatusEnum.AWAITINGAUTHORISATION.toString());
                prepStmt.setString(4, clientId);
                prepStmt.setTimestamp(5, currentTimestamp);
                prepStmt.setTimestamp(6, currentTimestamp);
                prepStmt.setString(7, specVersion);

                // The insert runs through executeQuery and its result set is read, so the
                // statement text must return the inserted row. An empty result is treated as a
                // failed persist.
                try (ResultSet resultSet = prepStmt.executeQuery()) {

                    if (resultSet.next()) {

                        String id = resultSet.getString("ID");
                        String request = resultSet.getString("REQUEST");
                        Timestamp timestamp = resultSet.getTimestamp("CREATED_TIMESTAMP");
                        Timestamp statuUpdatedTimestamp = resultSet.getTimestamp("STATUS_UPDATED_TIMESTAMP");
                        String status = resultSet.getString("STATUS");
                        String specVer = resultSet.getString("SPEC_VERSION");

                        AccountSetupResponse accountSetupResponse = AccountsUtil.getAccountSetupResponse(id,
                                request, timestamp, status, clientId, statuUpdatedTimestamp, specVer);
                        // Commit happens only after the response object is built from the returned
                        // row.
                        connection.commit();

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Retrieved ID - '%s', REQUEST - '%s', TIMESTAMP - '%s' for " +
                                    "the query: '%s'", id, request, timestamp, sql));
                        }
                        return accountSetupResponse;
                    } else {

                        throw new ConsentMgtException("Failed to properly persist consent request in database.");
                    }
                } catch (SQLException e) {

                    // A ConsentMgtException thrown inside the try passes through these catches,
                    // which wrap only SQLException. The three levels differ just in message:
                    // result-set, statement and connection failures.
                    throw new ConsentMgtException("Error occurred while closing result set, inserting " +
                            "payment consent details.", e);
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while insert account consents data to the " +
                        "database", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection",
                    e);
        }
    }

    @Override
    public AdvancedAccountConsent storeUserConsent(AdvancedAccountConsent advancedAccountConsent)
            throws ConsentMgtException {

        // Account IDs, user ID and consent ID are required; approval and collection method may be
        // null.
        if (advancedAccountConsent == null || advancedAccountConsent.getAccountIds() == null
                || advancedAccountConsent.getUserId() == null
                || advancedAccountConsent.getAccountConsentID() == null) {
            throw new ConsentMgtException("User consent details should be submitted in order to proceed.");
        }

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {

            String sql = sqlStatements.storeUserConsent();
            String storeStatusSql = sqlStatements.updateConsentStatus();
            List<String> accountIds = advancedAccountConsent.getAccountIds();
            String status = advancedAccountConsent.getApproval();

            // Auto-commit is off so every binding insert and status update in the loop lands in
            // the single commit after it, or is undone by rolling back to the savepoint.
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();

            // Blanks are dropped only for a non-empty, non-rejected status, using the status read
            // before the loop. With IDs [a1, "", null], a set approval other than REJECTED leaves
            // [a1]. REJECTED or an empty status keeps all three entries and stores three binding
            // rows, even though an empty status later becomes AUTHORISED.
            if (!StringUtils.isEmpty(status) && !status.equals(AccountStatusEnum.REJECTED.toString())) {
                accountIds.removeAll(Arrays.asList(null, ""));
            }

            // One timestamp is shared by every account row and by the status update.
            Timestamp currentTimestamp = new Timestamp(new Date().getTime());
            for (String anAccountId : accountIds) {
                // Both statements are prepared afresh for each account. The status update reruns
                // per account with the same values, so the final status is one value however many
                // accounts there are.
                try (PreparedStatement prepStmt = connection.prepareStatement(sql);
                     PreparedStatement storeStatusStmt = connection.prepareStatement(storeStatusSql)) {

                    prepStmt.setString(1, advancedAccountConsent.getAccountConsentID());
                    prepStmt.setString(2, anAccountId);
                    prepStmt.setString(3, advancedAccountConsent.getUserId());
                    prepStmt.setString(4, advancedAccountConsent.getCollectionMethod());
                    prepStmt.setTimestamp(5, currentTimestamp);

                    // An empty approval means authorised. The first pass writes AUTHORISED into
                    // the object, so later passes and the returned object see that value.
                    if (StringUtils.isEmpty(advancedAccountConsent.getApproval())) {
                        storeStatusStmt.setString(1, AccountStatusEnum.AUTHORISED.toString());
                        // Set the same on updated object.
                        advancedAccountConsent.setApproval(AccountStatusEnum.AUTHORISED.toString());
                    } else {
                        storeStatusStmt.setString(1, advancedAccountConsent.getApproval());
                    }

                    storeStatusStmt.setTimestamp(2, currentTimestamp);
                    storeStatusStmt.setString(3, advancedAccountConsent.getAccountConsentID());

                    // The binding insert also runs through executeQuery. The stored TIMESTAMP is
                    // copied back and the status updated only when a row comes back. With no
                    // returned row, neither happens and no error is raised.
                    try (ResultSet resultSetStoreUserConsent = prepStmt.executeQuery()) {

                        if (resultSetStoreUserConsent.next()) {

                            advancedAccountConsent.setTimestamp(resultSetStoreUserConsent.getTimestamp("TIMESTAMP"));

                            storeStatusStmt.executeUpdate();

                            if (log.isDebugEnabled()) {
                                log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s', " +
                                                "TIMESTAMP - '%s', Account Id - '%s', Collection_method - '%s' for " +
                                                "the query: '%s'",
                                        advancedAccountConsent.getUserId(),
                                        advancedAccountConsent.getAccountConsentID(),
                                        resultSetStoreUserConsent.getTimestamp("TIMESTAMP"),
                                        anAccountId,
                                        advancedAccountConsent.getCollectionMethod(),
                                        sql));
                            }
                        }
                    } catch (SQLException e) {

                        // Rolling back to the savepoint undoes the bindings and status updates
                        // already written for earlier accounts in this call.
                        connection.rollback(savepoint);

                        throw new ConsentMgtException("Error occurred while executing account consent to update user" +
                                " consent details. Rollback attempted.", e);
                    }
                } catch (SQLException e) {
                    connection.rollback(savepoint);
                    throw new ConsentMgtException("Error occurred while insert account consents data to the " +
                            "database", e);
                }
            }
            // Reached only when every account succeeded; with an empty account list nothing is
            // written, but the commit still runs.
            connection.commit();
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection",
                    e);
        }

        return advancedAccountConsent;
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsentByClientId(Integer limit, Integer offset,
                                                                     String clientId) throws ConsentMgtException {

        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList = new ArrayList<>();

        // Validation runs before any query; getComprehensiveConsents fills the list created above
        // in place.
        if (StringUtils.isEmpty(clientId)) {
            throw new ConsentMgtException("Client Id should be submitted in order to proceed.");
        }

        if (log.isDebugEnabled()) {
            log.debug("Searching consents by client Id : " + clientId);
        }

        String getConsentSearchSql = sqlStatements.searchConsentsByClientId();

        // Offset is passed before limit, the reverse of this method's own parameter order.
        getComprehensiveConsents(clientId, comprehensiveConsentDetailsList, getConsentSearchSql,
                offset, limit);

        return comprehensiveConsentDetailsList;
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset,
                                                                   String userId) throws ConsentMgtException {

        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList = new ArrayList<>();

        if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("User Id should be submitted in order to proceed.");
        }

        if (log.isDebugEnabled()) {
            log.debug("Searching consents by user Id : " + userId);
        }

        String getConsentSearchSql = sqlStatements.searchConsentsByUserId();

        // Same flow as searchConsentByClientId, with the user ID as the single filter value.
        getComprehensiveConsents(userId, comprehensiveConsentDetailsList, getConsentSearchSql,
                offset, limit);

        return comprehensiveConsentDetailsList;
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                            String clientId, String status,
                                                            Timestamp fromTimestamp, Timestamp toTimestamp,
                                                            Boolean isExcludeExpiredConsents)
            throws ConsentMgtException {

        List<ComprehensiveConsentDetails> lstComprehensiveConsentDetails = new ArrayList<>();

        // Unlike the two searches above, this method binds the query itself. Each filter fills two
        // consecutive placeholders in the order user, client, status, from, to, followed by offset
        // at 11 and limit at 12.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {

            // isExcludeExpiredConsents is passed straight to the statement builder, which decides
            // whether an expiry condition is added.
            String sql = sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp(isExcludeExpiredConsents);

            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

                // User ID.
                if (StringUtils.trimToNull(userId) != null) {
                    // trimToNull treats whitespace-only input as absent, so a user ID of "  "
                    // binds SQL NULL to both placeholders. A real value is bound as given, without
                    // trimming.
                    preparedStatement.setString(1, userId);
                    preparedStatement.setString(2, userId);
                } else {
                    preparedStatement.setNull(1, Types.VARCHAR);
                    preparedStatement.setNull(2, Types.VARCHAR);
                }

                // Client ID.
                if (StringUtils.trimToNull(clientId) != null) {
                    preparedStatement.setString(3, clientId);
                    preparedStatement.setString(4, clientId);
                } else {
                    preparedStatement.setNull(3, Types.VARCHAR);
                    preparedStatement.setNull(4, Types.VARCHAR);
                }

                // Status.
                if (StringUtils.trimToNull(status) != null) {
                    preparedStatement.setString(5, status);
                    preparedStatement.setString(6, status);
                } else {
                    preparedStatement.setNull(5, Types.VARCHAR);
                    preparedStatement.setNull(6, Types.VARCHAR);
                }

                // From Timestamp.
                if (fromTimestamp != null) {
                    preparedStatement.setTimestamp(7, fromTimestamp);
                    preparedStatement.setTimestamp(8, fromTimestamp);
                } else {
                    // Missing timestamps are bound as NULL of type DATE, although present ones are
                    // set with setTimestamp.
                    preparedStatement.setNull(7, Types.DATE);
                    preparedStatement.setNull(8, Types.DATE);
                }

                // To Timestamp.
                if (toTimestamp != null) {
                    preparedStatement.setTimestamp(9, toTimestamp);
                    preparedStatement.setTimestamp(10, toTimestamp);
                } else {
                    preparedStatement.setNull(9, Types.DATE);
                    preparedStatement.setNull(10, Types.DATE);
                }

                // setInt unboxes offset and limit, so both must be non-null.
                preparedStatement.setInt(11, offset);
                preparedStatement.setInt(12, limit);

                // Each row is mapped by the inherited getComprehensiveConsentDetails; no matches
                // gives an empty list, not an error.
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        lstComprehensiveConsentDetails.add(getComprehensiveConsentDetails(rs));
                    }
                }

                // The debug line reports offset and limit but not the timestamp filters.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search account requests for query '%s', '%s', '%s', '%s', '%s' and no. " +
                                    "of rows returned %d ", userId, clientId, status, offset, limit,
                            lstComprehensiveConsentDetails.size()));
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }

        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }

        return lstComprehensiveConsentDetails;
    }
}
