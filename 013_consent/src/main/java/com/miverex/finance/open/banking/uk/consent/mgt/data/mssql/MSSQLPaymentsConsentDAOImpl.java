/*
 * Stores and queries payment consents through JDBC, taking every SQL string from the
 * PaymentsSQLStatements object passed to the superclass. The write methods open a connection from
 * the shared persistence manager, turn off auto-commit, take a savepoint and bind parameters by
 * position. The three store methods run their inserts with executeQuery and read back the row each
 * returns. storeUserConsent and uploadPaymentFile roll back to the savepoint on failure.
 * storeConsentMetadata opens no connection of its own and runs inside the caller's transaction;
 * storeConsentRequest uses it to write each metadata entry for a new consent. The search methods
 * bind optional filters and paging values and map each row through inherited helpers.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.mssql;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.PaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.PaymentsSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.util.PaymentsUtil;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PaymentStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the MSSql data access layer implementation for payments.
 */
public class MSSQLPaymentsConsentDAOImpl extends PaymentsConsentDAOImpl {

    /**
     * Shared logger; every debug message below is guarded by isDebugEnabled, so the String.format
     * calls run only when debug logging is on.
     */
    private static Log log = LogFactory.getLog(MSSQLPaymentsConsentDAOImpl.class);

    /**
     * The sqlStatements used by every method below come from the superclass, which receives this
     * provider here.
     */
    public MSSQLPaymentsConsentDAOImpl(PaymentsSQLStatements sqlStatements) {
        super(sqlStatements);
    }

    /**
     * Inserts a new payment consent with a freshly generated random UUID as its id and the request
     * serialised to JSON. It then stores each metadata entry against that id. The
     * PaymentSetUpResponse is built from the row the insert hands back, except for clientId, which
     * comes from the argument.
     */
    @Override
    public PaymentSetUpResponse storeConsentRequest(PaymentConsentRequest paymentConsentRequest, String clientId,
                                                    String idempotentKey, String requestedSpecVersion,
                                                    String status, Map paymentMetaData) throws ConsentMgtException {

        // Validation happens before any connection is opened, and empty strings count as missing
        // for the client id and idempotent key; status, spec version and metadata are not checked
        // here.
        if (paymentConsentRequest == null) {
            throw new ConsentMgtException("Payment consent request details should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(clientId)) {
            throw new ConsentMgtException("Client Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(idempotentKey)) {
            throw new ConsentMgtException("Idempotent Key should be submitted in order to proceed.");
        }

        String paymentConsentRequestJSON = PaymentsUtil.toJSON(paymentConsentRequest);

        String storeConsentSql = sqlStatements.storeInitialConsentRequest();

        try(Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // With auto-commit off, the insert and the metadata rows share one transaction that
            // this method commits explicitly; the savepoint marks the state before the insert.
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();
            try(PreparedStatement prepStmt = connection.prepareStatement(storeConsentSql)) {
                // The creation and status-updated timestamps get the same instant, so a new
                // consent shows no gap between them.
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());
                prepStmt.setString(1, UUID.randomUUID().toString());
                prepStmt.setString(2, paymentConsentRequestJSON);
                prepStmt.setString(3, status);
                prepStmt.setString(4, clientId);
                prepStmt.setString(5, idempotentKey);
                prepStmt.setTimestamp(6, currentTimestamp);
                prepStmt.setTimestamp(7, currentTimestamp);
                prepStmt.setString(8, requestedSpecVersion);
                // The insert is run with executeQuery because it is expected to return the stored
                // row; reading ID, STATUS and the other columns from it makes the response reflect
                // what the database kept.
                try(ResultSet resultSet = prepStmt.executeQuery()) {
                    if (resultSet.next()) {
                        String id = resultSet.getString("ID");
                        String request = resultSet.getString("REQUEST");
                        Timestamp timestamp = resultSet.getTimestamp("TIMESTAMP");
                        Timestamp statusUpdatedTimestamp = resultSet.getTimestamp("STATUS_UPDATED_TIMESTAMP");
                        String isValid = resultSet.getString("STATUS");
                        String specVersion = resultSet.getString("SPEC_VERSION");
                        PaymentSetUpResponse paymentSetUpResponse =
                                PaymentsUtil.getPaymentSetUpResponse(id, request, timestamp,
                                        PaymentStatusEnum.fromValue(isValid), clientId, statusUpdatedTimestamp,
                                        specVersion);
                        // The metadata map is cast unchecked, so every key and value must be a
                        // String or iteration fails with ClassCastException. Each entry is
                        // committed as soon as storeConsentMetadata reports it readable, and a
                        // false result rolls back to the savepoint taken before the insert.
                        for (Map.Entry<String, String> entry : ((Map<String, String>) paymentMetaData).entrySet()) {
                            if (storeConsentMetadata(
                                    id, connection, entry.getKey(), entry.getValue())) {
                                connection.commit();
                            } else {
                                connection.rollback(savepoint);
                            }
                        }
                        // When the map is empty the loop never runs, and this commit is what
                        // persists the consent row; it also covers work done after the last
                        // per-entry commit.
                        connection.commit();

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Stored ID - '%s', REQUEST - '%s', TIMESTAMP - '%s', "
                                            + "STATUS - '%s' and Idempotent Key'%s' - for the query: '%s'",
                                    id, request, timestamp, isValid, idempotentKey, storeConsentSql));
                        }
                        return paymentSetUpResponse;
                    }
                    // This is reached only when the insert returns no row, and nothing has been
                    // committed on this path.
                    throw new ConsentMgtException("Failed to properly persist consent request in database.");
                } catch (SQLException sqlException) {
                    // SQLExceptions from executing the insert, reading its columns or committing
                    // are wrapped here, and this path does not roll back.
                    throw new ConsentMgtException("Error occurred while closing result set, inserting payment " +
                            "consent details.", sqlException);
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException("Error occurred while insert payments consent initiation details",
                        sqlException);
            }
        } catch (SQLException sqlException) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    sqlException);
        }
    }

    /**
     * Records a user's authorisation of a payment consent and returns a response built from the
     * inserted row plus the approval. It inserts the user, consent id, debtor account
     * identification and collection method, then sets the consent status to the approval value.
     * Both steps run in one transaction.
     */
    @Override
    public AdvancedPaymentConsent storeUserConsent(AdvancedPaymentConsent advancedPaymentConsent)
            throws ConsentMgtException {

        // These hold the inserted row's values outside the result-set block so the response can be
        // built after the set is closed; they stay null if the insert returns no row.
        String userId = null;
        String consentId = null;
        String debtorAccount = null;
        Timestamp timestamp = null;
        String collectionMethod = null;
        // Only the consent object, user id and debtor account are checked; the payment id,
        // collection method and approval are bound as given.
        if (advancedPaymentConsent == null || advancedPaymentConsent.getUserId() == null ||
                advancedPaymentConsent.getDebtorAccount() == null ) {
            throw new ConsentMgtException("User consent details should be submitted in order to proceed.");
        }

        String sql = sqlStatements.storeUserConsent();
        String storeStatusSql = sqlStatements.updateConsentStatus();
        String approval = advancedPaymentConsent.getApproval();

        try(Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();
            try (PreparedStatement prepStmt = connection.prepareStatement(sql);
                 PreparedStatement storeStatusStmt = connection.prepareStatement(storeStatusSql)) {
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());
                prepStmt.setString(1, advancedPaymentConsent.getUserId());
                prepStmt.setString(2, advancedPaymentConsent.getPaymentId());
                prepStmt.setString(3, advancedPaymentConsent.getDebtorAccount().getIdentification());
                prepStmt.setString(4, advancedPaymentConsent.getCollectionMethod());
                prepStmt.setTimestamp(5, currentTimestamp);
                // The status update is bound now but runs only after the insert has returned its
                // row; it uses the same timestamp and takes the payment id as its key.
                storeStatusStmt.setString(1,advancedPaymentConsent.getApproval());
                storeStatusStmt.setTimestamp(2,currentTimestamp);
                storeStatusStmt.setString(3,advancedPaymentConsent.getPaymentId());
                try (ResultSet resultSetStoreUserConsent = prepStmt.executeQuery()) {
                    // If no row comes back, the status update is skipped and the transaction is
                    // still committed. The returned response is then built from null values apart
                    // from the approval.
                    if (resultSetStoreUserConsent.next()) {
                        userId = resultSetStoreUserConsent.getString("USER_ID");
                        consentId = resultSetStoreUserConsent.getString("CONSENT_ID");
                        debtorAccount = resultSetStoreUserConsent.getString("DEBTOR_ACCOUNT");
                        collectionMethod = resultSetStoreUserConsent.getString("COLLECTION_METHOD");
                        timestamp = resultSetStoreUserConsent.getTimestamp("TIMESTAMP");

                        // execute updateConsentStatus query
                        storeStatusStmt.executeUpdate();

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s', TIMESTAMP - '%s', "
                                            + "Debtor_account - '%s', Collection_method - '%s' for the query: '%s'",
                                    userId, consentId, timestamp, debtorAccount, collectionMethod, sql));
                            log.debug(String.format("Stored Status - '%s', for Consent_Id - '%s'for the "
                                    + "query: '%s'", advancedPaymentConsent.getApproval(),
                                    advancedPaymentConsent.getPaymentId(), sql));
                        }
                    }
                } catch (SQLException sqlException) {
                    // If either statement fails here, rolling back to the savepoint undoes the
                    // user-consent insert, so it cannot persist without the status change.
                    connection.rollback(savepoint);
                    throw new ConsentMgtException("Error occurred while executing transaction to update user " +
                            "consent details. Rollback attempted.",
                            sqlException);
                }
                // One commit makes the insert and the status update visible together.
                connection.commit();
                return PaymentsUtil.getAdvancedConsentResponse(userId, consentId,
                        debtorAccount, timestamp, collectionMethod, approval);
            } catch (SQLException sqlException) {
                // This catches SQLExceptions from preparing or binding the statements and from the
                // commit itself, again rolling back to the savepoint first.
                connection.rollback(savepoint);
                throw new ConsentMgtException("Error occurred while insert payments consent initiation details. " +
                        "Rollback attempted.", sqlException);
            }
        } catch (SQLException sqlException) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    sqlException);
        }
    }

    /**
     * Rejects an empty user id, then lets the inherited getComprehensiveConsents run the user-id
     * search and fill the list passed in. That helper takes offset before limit, the reverse of
     * this method's parameter order.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset, String userId)
            throws ConsentMgtException {
        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList = new ArrayList<>();
        if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("User Id should be submitted in order to proceed.");
        }

        if (log.isDebugEnabled()) {
            log.debug("Searching consents by user Id : " + userId);
        }

        String getConsentSearchSql = sqlStatements.searchConsentsByUserId();
        getComprehensiveConsents(userId, comprehensiveConsentDetailsList, getConsentSearchSql, offset,limit);
        return comprehensiveConsentDetailsList;
    }

    /**
     * Same flow as the user-id search, but it validates the client id and runs the client-id query
     * through the inherited helper, passing offset before limit.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByClientId(Integer limit, Integer offset, String clientId)
            throws ConsentMgtException {
        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList = new ArrayList<>();
        if (StringUtils.isEmpty(clientId)) {
            throw new ConsentMgtException("Client Id should be submitted in order to proceed.");
        }

        if (log.isDebugEnabled()) {
            log.debug("Searching consents by client Id : " + clientId);
        }

        String getConsentSearchSql = sqlStatements.searchConsentsByClientId();
        getComprehensiveConsents(clientId, comprehensiveConsentDetailsList, getConsentSearchSql, offset,limit);
        return comprehensiveConsentDetailsList;
    }

    /**
     * Searches consents by user id, client id, status and a time range, each of which may be left
     * out. The expiry flag chooses which SQL variant the statement provider returns. Results are
     * paged by offset and limit.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                            String clientId, String status,
                                                            Timestamp fromTimestamp, Timestamp toTimestamp,
                                                            Boolean isExcludeExpiredConsents)
            throws ConsentMgtException {

        List<ComprehensiveConsentDetails> lstComprehensiveConsentDetails = new ArrayList<>();

        try(Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp(isExcludeExpiredConsents);

            try(PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                // Each filter fills two adjacent placeholders with the same value, or SQL NULL in
                // both when absent. Whitespace-only strings count as absent, yet a non-blank value
                // is bound untrimmed, so ' u1' keeps its leading space.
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
                // Missing timestamps are bound as NULL of type DATE, while present ones go in as
                // full timestamps.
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

                // Offset and limit are unboxed for setInt, so both must be non-null; they fill the
                // last two placeholders, offset first.
                preparedStatement.setInt(11, offset);
                preparedStatement.setInt(12, limit);

                try(ResultSet rs = preparedStatement.executeQuery()) {
                    // Each row is mapped by the inherited getComprehensiveConsentDetails, and a
                    // query with no matches yields an empty list rather than an exception.
                    while (rs.next()) {
                        lstComprehensiveConsentDetails.add(getComprehensiveConsentDetails(rs));
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search payment requests for query '%s', '%s', '%s', '%s', '%s' and "
                                    + "no. of rows returned %d ",
                            userId, clientId, status, offset, limit, lstComprehensiveConsentDetails.size()));
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }
        } catch (SQLException sqlException) {
            throw new ConsentMgtException("Error occurred while closing the database connection",
                    sqlException);
        }
        return lstComprehensiveConsentDetails;
    }

    /**
     * Inserts one key/value pair for a consent under the fixed type PISP on the caller's
     * connection, then reads that consent's metadata back. It returns true when at least one
     * metadata row is found and false when none is. It neither commits nor rolls back, leaving the
     * transaction to the caller.
     */
    @Override
    public boolean storeConsentMetadata(String consentId, Connection connection, String key, String value)
            throws ConsentMgtException{

        String metadataStoreURL = sqlStatements.getConsentMetadataMapInsertQuery();
        String metadataGetURL = sqlStatements.getConsentMetadataMapGetQuery();
        try(PreparedStatement storeConsentMetadataPreparedStatement = connection.prepareStatement(metadataStoreURL)) {

            try(PreparedStatement getConsentMetadataPreparedStatement = connection.prepareStatement(metadataGetURL)) {

                storeConsentMetadataPreparedStatement.setString(1, consentId);
                storeConsentMetadataPreparedStatement.setString(2, "PISP");
                storeConsentMetadataPreparedStatement.setString(3, key);
                storeConsentMetadataPreparedStatement.setString(4, value);

                // The insert must return a row; an empty result is treated as a failed insert and
                // raised as ConsentMgtException rather than returned as false.
                try(ResultSet insetResultSet = storeConsentMetadataPreparedStatement.executeQuery()) {
                    if (!insetResultSet.next()) {
                        throw new ConsentMgtException("Empty result obtained from inserting to payment consent " +
                                "metadata details.");
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Consent metdadata inserted successfully for consent: %s, key: %s, " +
                            "value: %s. Trying to get the inserted details for consent: ",consentId, key, value));
                }

                // Only the consent id is bound for the read, so an earlier metadata row for the
                // same consent also makes this return true, not just the entry just inserted.
                getConsentMetadataPreparedStatement.setString(1, consentId);
                try (ResultSet resultSet = getConsentMetadataPreparedStatement.executeQuery()) {
                    if (resultSet.next()) {

                        if (log.isDebugEnabled()) {
                            log.debug("Consent metdadata retrieved successfully.");
                        }

                        return true;
                    }
                } catch (SQLException sqlException) {
                    throw new ConsentMgtException("Error occurred while closing result set, inserting payment " +
                            "consent metadata details.", sqlException);
                }
            }
        } catch (SQLException sqlException) {
            throw new ConsentMgtException("Error occurred while insert payments consent metadata details",
                    sqlException);
        }
        // This is reached only when the read-back returns no row.
        return false;
    }

    /**
     * Stores an uploaded payment file for a consent and sets the consent's status in one
     * transaction. It returns true once that transaction commits. Each failure is raised as
     * ConsentMgtException, so false is never returned.
     */
    @Override
    public boolean uploadPaymentFile (String consentId, String clientId, String fileParam,
                                       String idempotentKey, String status) throws ConsentMgtException {
        String storeFileSql = sqlStatements.storePaymentFile();
        try(Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();
            try (PreparedStatement storeFilePreparedStatement = connection.prepareStatement(storeFileSql);
                    PreparedStatement updateConsentPreparedStatement = connection
                            .prepareStatement(sqlStatements.updateConsentStatus())) {
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());
                storeFilePreparedStatement.setString(1, consentId);
                storeFilePreparedStatement.setString(2, clientId);
                storeFilePreparedStatement.setString(3, fileParam);
                storeFilePreparedStatement.setString(4, idempotentKey);
                storeFilePreparedStatement.setTimestamp(5, currentTimestamp);
                // execute returns true only when the first result is a result set, so an insert
                // that reports an update count gives false here.
                boolean result = storeFilePreparedStatement.execute();
                // The status update runs on this connection, so it is committed or rolled back
                // together with the file insert.
                updateConsentPreparedStatement.setString(1, status);
                updateConsentPreparedStatement.setTimestamp(2, currentTimestamp);
                updateConsentPreparedStatement.setString(3, consentId);
                int noOfRows = updateConsentPreparedStatement.executeUpdate();

                // The method fails only when both checks fail. For example, the insert yields no
                // result set (false) and the status update matches 0 rows because the consent id
                // is unknown. A 0-row update alone still commits.
                if (!result && noOfRows == 0) {
                    throw new SQLException("Error occurred while updating the database.");
                }

                connection.commit();
            } catch (SQLException sqlException) {
                // Rolling back to the savepoint taken before the insert discards both the file row
                // and the status change.
                connection.rollback(savepoint);
                throw new ConsentMgtException("Error occurred while uploading payment file. Rollback attempted.",
                        sqlException);
            }
        } catch (SQLException sqlException) {
            throw new ConsentMgtException("Error occurred while closing the database connection",
                    sqlException);
        }
        return true;
    }

}
