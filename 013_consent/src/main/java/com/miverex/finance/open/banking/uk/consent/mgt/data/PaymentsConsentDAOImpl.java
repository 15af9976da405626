/*
 * Stores and reads payment consent records over JDBC: initial consent requests, their metadata,
 * the user's authorisation with a debtor account, status changes, uploaded payment files, and
 * idempotency checks on repeated requests. Each data method first takes its SQL text from the
 * PaymentsSQLStatements held in sqlStatements. It then opens its own connection from
 * JDBCPersistenceManager, binds parameters by position and maps rows into model objects through
 * PaymentsUtil. The methods that write turn off auto-commit, take a savepoint before their first
 * write and roll back to it when an SQLException occurs. Every SQLException leaves as a
 * ConsentMgtException. For a repeated consent request, the idempotency check reloads the stored
 * consent through getConsentRequestById.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.PaymentsSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.util.PaymentsUtil;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FIleUploadIdempotencyCheckResult;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentInitiationIdempotencyCheckResult;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.util.OpenBankingConstants;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PaymentStatusEnum;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of PaymentsConsentDAO.
 */
public class PaymentsConsentDAOImpl extends AbstractConsentDAO implements PaymentsConsentDAO {

    private static Log log = LogFactory.getLog(PaymentsConsentDAOImpl.class);
    /**
     * Source of every SQL string used below. The no-argument constructor leaves it null, so it
     * must be assigned before any data method runs. Each of those methods dereferences it before
     * opening a connection.
     */
    protected PaymentsSQLStatements sqlStatements = null;

    /**
     * Leaves sqlStatements null, so a subclass or caller must set the protected field before use.
     */
    public PaymentsConsentDAOImpl() {

        super();
    }

    /**
     * Keeps the given SQL provider. A null argument is accepted here and only fails when a method
     * first asks it for a statement.
     */
    public PaymentsConsentDAOImpl(PaymentsSQLStatements sqlStatements) {

        this.sqlStatements = sqlStatements;
    }

    /**
     * inserts payment consent initiation details into the consent table
     *
     * @param paymentConsentRequest
     * @param clientId
     * @param idempotentKey
     * @param requestedSpecVersion
     * @param status
     * @param paymentMetaData
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public PaymentSetUpResponse storeConsentRequest(PaymentConsentRequest paymentConsentRequest, String clientId,
                                                    String idempotentKey, String requestedSpecVersion, String status,
                                                    Map paymentMetaData)
            throws ConsentMgtException {

        PaymentSetUpResponse paymentSetUpResponse;
        // Only the request, client id and idempotent key are checked. Status, spec version and the
        // metadata map go into the transaction unchecked.
        if (paymentConsentRequest == null) {
            throw new ConsentMgtException("Payment consent request details should be submitted in order to proceed.");
        }
        if (StringUtils.isEmpty(clientId)) {
            throw new ConsentMgtException("Client Id should be submitted in order to proceed.");
        }
        if (StringUtils.isEmpty(idempotentKey)) {
            throw new ConsentMgtException("Idempotent Key should be submitted in order to proceed.");
        }

        // The serialised request is bound as the second insert parameter. checkRetryResource later
        // compares the same PaymentsUtil.toJSON form with the stored REQUEST value to tell a retry
        // from a clash.
        String paymentConsentRequestJSON = PaymentsUtil.toJSON(paymentConsentRequest);
        String consentId = null;
        String storeConsentSql = sqlStatements.storeInitialConsentRequest();
        String getConsentSql = sqlStatements.getInitialConsentRequest();
        // The raw map is treated as String to String without a check. A null map throws
        // NullPointerException at the metadata loop, and a non-String entry throws
        // ClassCastException there, both after the consent row has been inserted but not
        // committed.
        Map<String, String> map = paymentMetaData;

        try (Connection consentConnection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // With auto-commit off, the insert, its read-back and the metadata rows stay
            // uncommitted until the metadata loop commits. The savepoint marks the state before
            // any of them, so a rollback to it discards the consent row too.
            consentConnection.setAutoCommit(false);
            Savepoint initialSavePoint = consentConnection.setSavepoint();

            try (PreparedStatement storePreparedStatement = consentConnection.prepareStatement(storeConsentSql);
                    PreparedStatement getPreparedStatement = consentConnection.prepareStatement(getConsentSql)) {

                // The consent id is made here rather than by the database. The same value keys the
                // insert, the read-back and every metadata row.
                consentId = UUID.randomUUID().toString();
                // A single timestamp fills both the creation and status-update columns (parameters
                // 6 and 7), so a new consent starts with the two equal.
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());

                // The bind positions must follow the placeholder order of
                // storeInitialConsentRequest: id, request JSON, status, client id, idempotent key,
                // two timestamps, spec version.
                storePreparedStatement.setString(1, consentId);
                storePreparedStatement.setString(2, paymentConsentRequestJSON);
                storePreparedStatement.setString(3, status);
                storePreparedStatement.setString(4, clientId);
                storePreparedStatement.setString(5, idempotentKey);
                storePreparedStatement.setTimestamp(6, currentTimestamp);
                storePreparedStatement.setTimestamp(7, currentTimestamp);
                storePreparedStatement.setString(8, requestedSpecVersion);
                storePreparedStatement.executeUpdate();

                // The read-back runs on the same connection inside the open transaction, so it
                // sees the uncommitted row just inserted.
                getPreparedStatement.setString(1, consentId);

                try (ResultSet resultSet = getPreparedStatement.executeQuery()) {

                    if (resultSet.next()) {
                        String id = resultSet.getString("ID");
                        String request = resultSet
                                .getString("REQUEST");
                        Timestamp timestamp = resultSet
                                .getTimestamp("TIMESTAMP");
                        Timestamp statUpdateTimestamp = resultSet
                                .getTimestamp("STATUS_UPDATED_TIMESTAMP");
                        String isValid = resultSet
                                .getString("STATUS");
                        String specVersion = resultSet
                                .getString("SPEC_VERSION");
                        // The client id comes from the argument rather than the row, unlike
                        // getConsentRequestById, which reads CLIENT_ID from the table.
                        paymentSetUpResponse = PaymentsUtil.getPaymentSetUpResponse(id, request, timestamp,
                                PaymentStatusEnum.fromValue(isValid), clientId, statUpdateTimestamp, specVersion);

                        // Each metadata entry is inserted and then checked. An entry that reads
                        // back commits everything so far; one that does not rolls back to the
                        // savepoint taken before the consent insert. For example, with two entries
                        // that both read back, the transaction is committed twice, once after each
                        // entry.
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            if (storeConsentMetadata(consentId, consentConnection, entry.getKey(),
                                    entry.getValue())) {
                                consentConnection.commit();
                            } else {
                                consentConnection.rollback(initialSavePoint);
                            }
                        }
                        // With no metadata, the loop body never runs. This commit is then the only
                        // thing that makes the consent row permanent.
                        if (map.isEmpty()) {
                            consentConnection.commit();
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Stored ID - '%s', REQUEST - '%s', TIMESTAMP - '%s', STATUS - '%s' "
                                            + "and Idempotent Key'%s' - for the query: '%s'",
                                    id, request, timestamp, isValid, idempotentKey, storeConsentSql));
                        }
                    } else {
                        // A missing read-back means the insert did not produce a visible row. The
                        // insert is undone and the caller gets an exception instead of a null
                        // response.
                        consentConnection.rollback(initialSavePoint);
                        throw new ConsentMgtException("Failed to properly persist consent request in database.");
                    }
                } catch (SQLException e) {
                    // Errors while reading or closing the result set, or from the metadata
                    // inserts, undo the work back to the savepoint before being rewrapped.
                    consentConnection.rollback(initialSavePoint);
                    throw new ConsentMgtException(
                            "Error occurred while closing result set, inserting payment consent details.", e);
                }

            } catch (SQLException e) {
                // Covers failures in preparing the statements and in the insert itself, again
                // rolling back to the savepoint first.
                consentConnection.rollback(initialSavePoint);
                throw new ConsentMgtException("Error occurred while insert payments consent initiation details", e);
            }
        } catch (SQLException e) {
            // Also catches an SQLException thrown by one of the rollback calls above, as well as
            // errors opening or closing the connection.
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        // Reached only when the read-back found a row, because the other branch throws, so the
        // response always reflects the stored values.
        return paymentSetUpResponse;
    }

    /**
     * stores meta data entries into consent meta data table
     *
     * @param consentId
     * @param consentConnection
     * @param key
     * @param value
     * @throws ConsentMgtException
     */
    public boolean storeConsentMetadata(String consentId, Connection consentConnection, String key, String value)
            throws ConsentMgtException {
        // Works on the caller's connection and never commits or rolls back. The caller decides the
        // transaction outcome from the returned flag.
        boolean stored = false;
        String consentMetadataStoreURL = sqlStatements.getConsentMetadataMapInsertQuery();
        String consentMetadataGetURL = sqlStatements.getConsentMetadataMapGetQuery();
        try (PreparedStatement storeConsentMetadataPreparedStatement = consentConnection
                .prepareStatement(consentMetadataStoreURL);
                PreparedStatement getConsentMetadataPreparedStatement = consentConnection
                        .prepareStatement(consentMetadataGetURL);) {

            storeConsentMetadataPreparedStatement.setString(1, consentId);
            // The second column is always the fixed value "PISP" for every entry stored through
            // this method.
            storeConsentMetadataPreparedStatement.setString(2, "PISP");
            storeConsentMetadataPreparedStatement.setString(3, key);
            storeConsentMetadataPreparedStatement.setString(4, value);
            storeConsentMetadataPreparedStatement.executeUpdate();
            if (log.isDebugEnabled()) {
                log.debug(String
                        .format("Consent metdadata inserted successfully for consent: %s, key: %s, value: %s. "
                                        + "Trying to get the inserted details for consent: ", consentId, key,
                                value));
            }
            // The read-back is bound by consent id alone, so any existing metadata row for the
            // consent makes the result true, not only the key just inserted.
            getConsentMetadataPreparedStatement.setString(1, consentId);
            try (ResultSet resultSet = getConsentMetadataPreparedStatement.executeQuery();) {

                if (resultSet.next()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Consent metdadata retrieved successfully.");
                    }
                    // A row found means the insert is visible on this connection, even though
                    // nothing has been committed yet.
                    stored = true;
                }
            } catch (SQLException e) {
                throw new ConsentMgtException(
                        "Error occurred while closing result set, inserting payment consent metadata details.", e);
            }

        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while insert payments consent metadata details", e);
        }
        // False only when the read-back returned no rows; SQL failures throw instead of returning
        // false.
        return stored;
    }

    /**
     * retrieves stored consent initial details for a given consent Id
     *
     * @param consentId
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public PaymentSetUpResponse getConsentRequestById(String consentId) throws ConsentMgtException {

        // Stays null when no row matches, so callers receive null for an unknown consent id rather
        // than an exception.
        PaymentSetUpResponse paymentSetUpResponse = null;
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("Consent Id should be submitted in order to proceed.");
        }

        // Uses the same query that storeConsentRequest uses for its read-back, so both build the
        // response from identical columns.
        String sql = sqlStatements.getInitialConsentRequest();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement prepStmt = connection.prepareStatement(sql)) {

                prepStmt.setString(1, consentId);

                try (ResultSet resultSet = prepStmt.executeQuery()) {
                    if (resultSet.next()) {
                        String id = resultSet.getString("ID");
                        String request = resultSet
                                .getString("REQUEST");
                        Timestamp timestamp = resultSet
                                .getTimestamp("TIMESTAMP");
                        Timestamp statUpdateTimestamp = resultSet
                                .getTimestamp("STATUS_UPDATED_TIMESTAMP");
                        String isValid = resultSet
                                .getString("STATUS");
                        String clientId = resultSet
                                .getString("CLIENT_ID");
                        String specVersion = resultSet
                                .getString("SPEC_VERSION");
                        paymentSetUpResponse = PaymentsUtil
                                .getPaymentSetUpResponse(id, request, timestamp, PaymentStatusEnum.fromValue(isValid),
                                        clientId,
                                        statUpdateTimestamp, specVersion);
                        // Commits after the read, before logging. The statement and result set are
                        // still open at that point.
                        connection.commit();
                        if (log.isDebugEnabled()) {
                            log.debug(String
                                    .format("Retrieved ID - '%s', REQUEST - '%s', TIMESTAMP - '%s', STATUS - '%s' for the query: '%s'",
                                            id, request, timestamp, isValid, sql));
                        }
                    } else {
                        // The not-found case is only logged at debug level; the method then
                        // returns null.
                        if (log.isDebugEnabled()) {
                            log.debug(
                                    String.format("No records found in the transaction initiation records with given "
                                            + "ID - '%s'", consentId));
                        }
                    }
                } catch (SQLException e) {
                    throw new ConsentMgtException(
                            "Error occurred while closing result set in payments consent initiation details retrieval.",
                            e);
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while retrieving payments consent initiation details", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        return paymentSetUpResponse;
    }

    /**
     * stores user consent generated Debtor account selection detials into the consent table
     *
     * @param advancedPaymentConsent
     * @throws ConsentMgtException
     */
    @Override
    public AdvancedPaymentConsent storeUserConsent(AdvancedPaymentConsent advancedPaymentConsent)
            throws ConsentMgtException {

        // These locals start null and are filled only if the read-back below finds a row.
        // Otherwise the response is built from nulls and the approval alone.
        String userId = null;
        String consentId = null;
        String debtorAccount = null;
        Timestamp timestamp = null;
        String collectionMethod = null;
        AdvancedPaymentConsent storedAdvancedPaymentConsent;
        // The user id, debtor account and payment id must all be present. Approval and collection
        // method are bound unchecked.
        if (advancedPaymentConsent == null ||
                advancedPaymentConsent.getUserId() == null ||
                advancedPaymentConsent.getDebtorAccount() == null ||
                advancedPaymentConsent.getPaymentId() == null) {
            throw new ConsentMgtException("User consent details should be submitted in order to proceed.");
        }
        // A null, empty or whitespace-only identification such as "  " is replaced by
        // "NOT_SELECTED". This mutates the caller's object, so the caller sees the replacement
        // after the call.
        if (StringUtils.isBlank(advancedPaymentConsent.getDebtorAccount().getIdentification())) {
            advancedPaymentConsent.getDebtorAccount().setIdentification("NOT_SELECTED");
        }

        String sql = sqlStatements.storeUserConsent();
        String storeStatusSql = sqlStatements.updateConsentStatus();
        String getStatusSql = sqlStatements.getUserConsent();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            connection.setAutoCommit(false);
            // The savepoint precedes the status update, so a rollback also reverts the consent
            // status change, not just the user consent insert.
            Savepoint initialSavePoint = connection.setSavepoint();

            try (PreparedStatement prepStmt = connection.prepareStatement(sql);
                    PreparedStatement storeStatusStmt = connection.prepareStatement(storeStatusSql);
                    PreparedStatement getStatusStmt = connection.prepareStatement(getStatusSql);) {

                // One timestamp is shared by the status update and the user consent insert.
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());

                // The status update runs before the user consent insert. It binds the approval as
                // the new status and the payment id as the consent id, in the same status,
                // timestamp, id order that updateConsentStatus uses.
                storeStatusStmt.setString(1, advancedPaymentConsent.getApproval());
                storeStatusStmt.setTimestamp(2, currentTimestamp);
                storeStatusStmt.setString(3, advancedPaymentConsent.getPaymentId());
                storeStatusStmt.executeUpdate();

                // Parameter order for storeUserConsent is user id, payment id, debtor
                // identification, collection method, timestamp.
                prepStmt.setString(1, advancedPaymentConsent.getUserId());
                prepStmt.setString(2, advancedPaymentConsent.getPaymentId());
                prepStmt.setString(3, advancedPaymentConsent.getDebtorAccount().getIdentification());
                prepStmt.setString(4, advancedPaymentConsent.getCollectionMethod());
                prepStmt.setTimestamp(5, currentTimestamp);
                prepStmt.executeUpdate();

                // The read-back is keyed by the payment id, which the insert above stored as the
                // consent id.
                getStatusStmt.setString(1, advancedPaymentConsent.getPaymentId());

                try (ResultSet resultSetStoreUserConsent = getStatusStmt.executeQuery()) {
                    if (resultSetStoreUserConsent.next()) {
                        userId = resultSetStoreUserConsent
                                .getString("USER_ID");
                        consentId = resultSetStoreUserConsent
                                .getString("CONSENT_ID");
                        debtorAccount = resultSetStoreUserConsent
                                .getString("DEBTOR_ACCOUNT");
                        collectionMethod = resultSetStoreUserConsent
                                .getString("COLLECTION_METHOD");
                        timestamp = resultSetStoreUserConsent
                                .getTimestamp("TIMESTAMP");

                        // Runs the status update a second time. The parameters bound before the
                        // first execution remain set on the statement, so the same status,
                        // timestamp and id are written again.
                        storeStatusStmt.executeUpdate();
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s', TIMESTAMP - '%s', "
                                            + "Debtor_account - '%s', Collection_method - '%s' for the query: '%s'",
                                    userId, consentId, timestamp, debtorAccount, collectionMethod, sql));
                            log.debug(String.format(
                                    "Stored Status - '%s', for Consent_Id - '%s'for the query: '%s'",
                                    advancedPaymentConsent.getApproval(), advancedPaymentConsent.getPaymentId(),
                                    sql));
                        }
                    }
                } catch (SQLException e) {
                    // A read failure undoes the status update and the insert together before the
                    // exception is raised.
                    connection.rollback(initialSavePoint);
                    throw new ConsentMgtException("Error occurred while executing transaction to update user consent details. Rollback attempted.", e);
                }

                // Commits whether or not the read-back found a row. The status update and insert
                // are then permanent even if the response fields remain null.
                connection.commit();
                // Combines the values read back from the table with the approval taken from the
                // input, not from the database.
                storedAdvancedPaymentConsent = PaymentsUtil
                        .getAdvancedConsentResponse(userId, consentId, debtorAccount, timestamp, collectionMethod,
                                advancedPaymentConsent.getApproval());
            } catch (SQLException e) {
                // Covers preparation and both writes. Rolling back here keeps the status change
                // and the user consent row together: either both are kept or both are dropped.
                connection.rollback(initialSavePoint);
                throw new ConsentMgtException(
                        "Error occurred while insert payments consent initiation details. Rollback attempted.", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        return storedAdvancedPaymentConsent;
    }

    /**
     * retrieves the user consents for a given consent Id
     *
     * @param consentId
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public AdvancedPaymentConsent getUserConsentById(String consentId) throws ConsentMgtException {

        // Null is returned when no user consent row exists for the id.
        AdvancedPaymentConsent advancedPaymentConsent = null;
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("Client Id should be submitted in order to proceed.");
        }
        // The same getUserConsent query that storeUserConsent uses for its read-back, bound here
        // with the consent id.
        String getConsentSql = sqlStatements.getUserConsent();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement prepStmt = connection.prepareStatement(getConsentSql)) {

                prepStmt.setString(1, consentId);

                try (ResultSet resultSet = prepStmt.executeQuery()) {
                    if (resultSet.next()) {
                        String userId = resultSet.getString("USER_ID");
                        String dbConsentId = resultSet
                                .getString("CONSENT_ID");
                        String debtorAccount = resultSet
                                .getString("DEBTOR_ACCOUNT");
                        Timestamp timestamp = resultSet
                                .getTimestamp("TIMESTAMP");
                        String collectionMethod = resultSet
                                .getString("COLLECTION_METHOD");

                        // Passes null in the last position, where storeUserConsent passes the
                        // approval. This response therefore carries no approval value.
                        advancedPaymentConsent = PaymentsUtil
                                .getUserConsentResponse(userId, dbConsentId, debtorAccount, timestamp, collectionMethod,
                                        null);
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                    "Retrieved USER_ID - '%s', Stored CONSENT_ID - '%s', DEBTOR ACCOUNT - '%s' ,"
                                            + " TIMESTAMP - '%s', COLLECTION_METHOD - '%s' for the query: '%s'",
                                    userId, dbConsentId, debtorAccount, timestamp, collectionMethod, getConsentSql));
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("No consent details found for payment consent Id: " + consentId);
                        }
                    }
                    // Commits on both branches, so a lookup that finds nothing still ends the
                    // transaction the same way.
                    connection.commit();
                } catch (SQLException e) {
                    throw new ConsentMgtException(
                            "Error occurred while closing result set in payments consent initiation details retrieval.",
                            e);
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while retrieving payments consent initiation details", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        return advancedPaymentConsent;
    }

    /**
     * Reuses the initial-consent query as an existence probe. The while loop with break acts as a
     * single if: true once any row is seen, otherwise false.
     */
    @Override
    public boolean isConsentExists(String consentId) throws ConsentMgtException {

        // An empty or null id throws rather than returning false.
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("Consent Id should be submitted in order to proceed.");
        }
        boolean consentExists = false;
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.getInitialConsentRequest();
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, consentId);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        consentExists = true;
                        break;
                    }
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("SQL error occurred while checking the existence of the consent.", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return consentExists;
    }

    /**
     * checks if a given payment consent is retry of the original consent request or not
     *
     * @param paymentConsentRequest
     * @param idempotentKey
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public PaymentInitiationIdempotencyCheckResult checkRetryResource(PaymentConsentRequest paymentConsentRequest,
            String idempotentKey)
            throws ConsentMgtException {

        // Maps consent ID to stored REQUEST for rows whose key matches. As a HashMap it keeps one
        // entry per ID, and its iteration order does not follow the row order.
        Map<String, String> idempotentRequests = new HashMap<>();
        PaymentInitiationIdempotencyCheckResult idempotencyCheckResult = new PaymentInitiationIdempotencyCheckResult();
        // Validation runs after the result objects are created, but before any connection is
        // opened.
        if (StringUtils.isEmpty(idempotentKey) || paymentConsentRequest == null) {
            throw new ConsentMgtException("Impotency related details should be submitted in order to proceed.");
        }

        String sql = sqlStatements.checkIdempotency();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {

            try (PreparedStatement prepStmt = connection.prepareStatement(sql);) {

                // The query selects candidate rows by idempotent key; which rows come back depends
                // on the SQL supplied by sqlStatements.
                prepStmt.setString(1, idempotentKey);
                try (ResultSet resultSet = prepStmt.executeQuery()) {

                    while (resultSet.next()) {
                        String request = resultSet
                                .getString("REQUEST");
                        String id = resultSet.getString("ID");
                        String retrievedIdempotentKey = resultSet
                                .getString("IDEMPOTENT_KEY");
                        // A case-sensitive re-check of the key on each returned row. Rows whose
                        // key differs are logged at debug level but never compared.
                        if (idempotentKey.equals(retrievedIdempotentKey)) {

                            log.warn("An idempotent request has been located in database for last 24 h."
                                    + "Will be checking if fraudulent or a retry.");
                            idempotentRequests.put(id, request);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(String
                                    .format("Retrieved REQUEST - '%s', IDEMPOTENT_KEY - '%s' for the query: '%s'",
                                            request, retrievedIdempotentKey,
                                            sql));
                        }
                    }
                    // No stored request under this key means a fresh request, so the caller gets
                    // NEW and no response.
                    if (idempotentRequests.isEmpty()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Not a retry of same request.");
                        }
                        idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.NEW);
                        idempotencyCheckResult.setPaymentSetUpResponse(null);
                    } else {
                        // Serialised the same way as storeConsentRequest stores it, so both sides
                        // of the comparison have the same JSON form.
                        String receivedRequest = PaymentsUtil.toJSON(paymentConsentRequest);

                        // Only the first stored request is compared against the received one.
                        for (Map.Entry<String, String> entry : idempotentRequests.entrySet()) {

                            // A match with the stored JSON marks a RETRY; any mismatch marks
                            // FRAUDULENT. Either way the loop stops after one entry because both
                            // branches break.
                            if (PaymentsUtil.isJSONSimilar(entry.getValue(), receivedRequest)) {
                                if (log.isDebugEnabled()) {
                                    log.debug(String
                                            .format("A retry attempt detected of the request: '%s' "
                                                    + "with idempotent key: '%s'", receivedRequest, idempotentKey));
                                }
                                idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.RETRY);
                                // The stored consent is reloaded through getConsentRequestById.
                                // That opens a second connection while this method's connection is
                                // still open.
                                idempotencyCheckResult.setPaymentSetUpResponse(getConsentRequestById(entry.getKey()));
                                break;
                            } else {
                                log.warn(String
                                        .format("A possible fraudulent consent request detected with the "
                                                + "request: '%s' with idempotent key: '%s'", receivedRequest,
                                                idempotentKey));
                                // A different request under a reused key yields FRAUDULENT with no
                                // response, leaving the caller to reject it.
                                idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.FRAUDULENT);
                                idempotencyCheckResult.setPaymentSetUpResponse(null);
                                break;
                            }
                        }
                    }
                }

            } catch (SQLException e) {
                // SQL errors from the query and row reading end up here. The IOException branch
                // handles failures raised by PaymentsUtil's JSON handling in the comparison.
                throw new ConsentMgtException(
                        "Error occurred while closing result set in payments consent initiation details " +
                        "retrieval.",
                        e);
            } catch (IOException e) {
                throw new ConsentMgtException(
                        "Error occurred while checking similarity of consent requests in JSON format", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while retrieving payments consent initiation details", e);
        }
        return idempotencyCheckResult;
    }

    /**
     * Search consents by a given user ID.
     *
     * @param limit  the number of records to be returned
     * @param offset the starting index of the returning record
     * @param userId user  ID
     * @return the list of matching consents
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset, String userId)
            throws ConsentMgtException {

        // The user id is checked here; limit and offset pass through unchecked to
        // getComprehensiveConsents.
        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList = new ArrayList<>();
        if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("User Id should be submitted in order to proceed.");
        }
        if (log.isDebugEnabled()) {
            log.debug("Searching consents by user Id : " + userId);
        }
        // The shared helper binds this user id as the first parameter of the query from
        // searchConsentsByUserId.
        String getConsentSearchSql = sqlStatements.searchConsentsByUserId();
        getComprehensiveConsents(userId, comprehensiveConsentDetailsList, getConsentSearchSql, limit,
                offset);
        return comprehensiveConsentDetailsList;
    }

    /**
     * Search consents by a given client ID.
     *
     * @param limit    the number of records to be returned
     * @param offset   the starting index of the returning record
     * @param clientId client ID
     * @return the list of matching consents
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByClientId(Integer limit, Integer offset, String clientId)
            throws ConsentMgtException {

        // Same flow as searchConsentByUserId, but with the client id bound into the query from
        // searchConsentsByClientId.
        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList = new ArrayList<>();
        if (StringUtils.isEmpty(clientId)) {
            throw new ConsentMgtException("Client Id should be submitted in order to proceed.");
        }
        if (log.isDebugEnabled()) {
            log.debug("Searching consents by client Id : " + clientId);
        }
        String getConsentSearchSql = sqlStatements.searchConsentsByClientId();
        getComprehensiveConsents(clientId, comprehensiveConsentDetailsList, getConsentSearchSql, limit, offset);
        return comprehensiveConsentDetailsList;
    }

    /**
     * builds comprehensive consent details from the current row of the given result set
     *
     * @param resultSet
     * @return
     * @throws ConsentMgtException
     */
    protected ComprehensiveConsentDetails getComprehensiveConsentDetails(ResultSet resultSet)
            throws ConsentMgtException, SQLException {

        // Maps the result set's current row only. The caller must have positioned it with next()
        // and keeps ownership of the cursor.
        ComprehensiveConsentDetails comprehensiveConsentDetails = new ComprehensiveConsentDetails();

        // Prefers CONSENT_ID and falls back to ID when that value is null. For example, CONSENT_ID
        // null and ID "abc" gives "abc". Both columns must exist in the query, because getString
        // on an absent column throws SQLException before the fallback runs.
        String id = resultSet.getString("CONSENT_ID");
        if (id == null) {
            id = resultSet.getString("ID");
        }
        String request = resultSet.getString("REQUEST");
        // The initiation timestamp fills both the consent's initiation time and the timestamp
        // inside the nested set-up response.
        Timestamp initiationTimestamp = resultSet
                .getTimestamp("INITIATION_TIMESTAMP");
        Timestamp statusUpdatedTimestamp = resultSet
                .getTimestamp("STATUS_UPDATED_TIMESTAMP");
        String status = resultSet.getString("STATUS");
        String clientId = resultSet.getString("CLIENT_ID");
        String specVersion = resultSet.getString("SPEC_VERSION");

        comprehensiveConsentDetails.setConsentId(id);
        comprehensiveConsentDetails.setInitiationTimestamp(initiationTimestamp);
        comprehensiveConsentDetails.setStatus(status);
        comprehensiveConsentDetails.setClientId(clientId);
        // User binding fields are copied straight from the row. They may be null when the row has
        // no user consent data.
        comprehensiveConsentDetails.setUserId(resultSet.getString("USER_ID"));
        comprehensiveConsentDetails.setConsentGivenTimeStamp(resultSet.getTimestamp("BINDING_TIMESTAMP"));
        comprehensiveConsentDetails.setCollectionMethod(resultSet.getString("COLLECTION_METHOD"));
        comprehensiveConsentDetails.setDebtorAccount(resultSet.getString("DEBTOR_ACCOUNT"));

        // The nested response is built from the same id, status and client id as the outer object,
        // so the two stay consistent.
        PaymentSetUpResponse paymentSetUpResponse = PaymentsUtil
                .getPaymentSetUpResponse(id, request, initiationTimestamp, PaymentStatusEnum.fromValue(status),
                        clientId, statusUpdatedTimestamp, specVersion);
        comprehensiveConsentDetails.setPaymentSetUpResponse(paymentSetUpResponse);
        return comprehensiveConsentDetails;
    }

    /**
     * Retrieve comprehensive details for a given consent pattern search.
     *
     * @param id                                  user or client Id
     * @param comprehensiveConsentDetailsList     list of comprehensive consent details list
     * @param getConsentSearchSql                 query to get search details
     * @param limit                               the number of records to be returned
     * @param offset                              starting index of the returning record
     */
    protected void getComprehensiveConsents(String id,
            List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList, String getConsentSearchSql,
            Integer limit, Integer offset) throws ConsentMgtException {

        // Fills the caller's list in place instead of returning one, so rows are appended to
        // whatever the list already holds.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement prepStmt = connection.prepareStatement(getConsentSearchSql)) {

                // Placeholders are id, limit, offset in that order. A null limit or offset throws
                // NullPointerException when setInt unboxes it.
                prepStmt.setString(1, id);
                prepStmt.setInt(2, limit);
                prepStmt.setInt(3, offset);
                try (ResultSet resultSet = prepStmt.executeQuery()) {
                    while (resultSet.next()) {
                        // A failure partway through leaves the rows already mapped in the caller's
                        // list, even though an exception is thrown.
                        comprehensiveConsentDetailsList.add(getComprehensiveConsentDetails(resultSet));
                    }
                    // Commits after the read, within the result set's try block.
                    connection.commit();
                } catch (SQLException e) {
                    throw new ConsentMgtException(
                            "Error occurred while closing result set in payments consent initiation details retrieval.",
                            e);
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while retrieving payments consent initiation details", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
    }

    /**
     * Get all the unique user IDs in payment consent records.
     *
     * @return list of unique user IDs
     */
    @Override
    public List<String> getUniqueUserIds() throws ConsentMgtException {

        // The list holds the USER_ID of each row in query order, including null values. Any
        // deduplication comes only from the SQL.
        List<String> uniqueUserIds = new ArrayList<>();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.getUniqueUserIds();
            // The statement and result set share one resource list, so the result set closes
            // before the statement, and both close before the connection.
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
                    ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    uniqueUserIds.add(rs.getString("USER_ID"));
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Get unique user Ids and returned %d ", uniqueUserIds.size()));
                }
            } catch (SQLException e) {
                throw new ConsentMgtException(null, e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return uniqueUserIds;
    }

    /**
     * Get all the unique client IDs in payment consent records.
     *
     * @return list of unique client IDs
     */
    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {

        // Same structure as getUniqueUserIds, collecting the CLIENT_ID column instead.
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
            } catch (SQLException e) {
                throw new ConsentMgtException(null, e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return uniqueClinetIds;
    }

    /**
     * Search all the consents of a user for the given set of attributes.
     *
     * @param limit            count needs to be limited to
     * @param offset           point to start retrieving the payment requests
     * @param userId           user Id: User ID needs to be searched
     * @param clientId         client Id: Client ID needs to be searched
     * @param status           status: Status needs to be searched
     * @param fromTimestamp    from Timestamp: Timestamp from which the payment requests needs to be searched
     * @param toTimestamp      to Timestamp:   Timestamp until which the payment requests needs to be searched
     * @param isExcludeExpiredConsents    Flag to indicate if expired consents are excluded
     * @return searched payment requests
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
            String clientId, String status, Timestamp fromTimestamp, Timestamp toTimestamp,
            Boolean isExcludeExpiredConsents) throws ConsentMgtException {

        // Unlike the other search methods, no argument is required; every filter may be absent.
        List<ComprehensiveConsentDetails> lstComprehensiveConsentDetails = new ArrayList<>();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // The flag picks which SQL variant to build, so the parameter layout below must hold
            // for both variants.
            String sql = sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp(isExcludeExpiredConsents);
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                // Each filter is bound to two consecutive placeholders. A blank value is sent as
                // SQL NULL: "  " becomes null through trimToNull, so positions 1 and 2 get NULL. A
                // non-blank value is bound untrimmed: " abc " is sent as " abc ".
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
                // Timestamp filters follow the same pairing. When absent, they are bound as NULL
                // with type DATE rather than TIMESTAMP.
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
                // Limit and offset take the last two positions. As with the other searches, a null
                // value throws NullPointerException on unboxing.
                preparedStatement.setInt(11, limit);
                preparedStatement.setInt(12, offset);

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    // Each row is mapped through getComprehensiveConsentDetails, so this query
                    // must return CONSENT_ID, ID and the other columns that method reads.
                    while (rs.next()) {
                        lstComprehensiveConsentDetails.add(getComprehensiveConsentDetails(rs));
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search payment requests for query '%s', '%s', '%s', '%s', '%s' and no. "
                            + "of rows returned %d ", userId, clientId, status, offset, limit,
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

    /**
     * get the status of a consent for a given consent Id
     *
     * @param consentId
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public String getConsentStatus(String consentId) throws ConsentMgtException {

        // Null is returned when no row matches the id.
        String consentStatus = null;
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("Consent Id should be submitted in order to proceed.");
        }
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.getStatusOfConsent();
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, consentId);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    // Only the first row is read; the break makes the loop act as an if.
                    while (rs.next()) {
                        consentStatus = rs.getString("STATUS");
                        break;
                    }
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("SQL error occurred while getting the status of the consent.", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return consentStatus;
    }

    /**
     * update the status of the consent for a given consent Id
     *
     * @param consentId
     * @param status
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public boolean updateConsentStatus(String consentId, String status) throws ConsentMgtException {

        // Neither the consent id nor the status is checked before binding.
        boolean updated = false;
        String storeStatusSql = sqlStatements.updateConsentStatus();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            connection.setAutoCommit(false);
            Savepoint initialSavePoint = connection.setSavepoint();

            Timestamp currentTimestamp = new Timestamp(new Date().getTime());

            try (PreparedStatement storeStatusStmt = connection.prepareStatement(storeStatusSql);) {

                storeStatusStmt.setString(1, status);
                storeStatusStmt.setTimestamp(2, currentTimestamp);
                storeStatusStmt.setString(3, consentId);
                // The affected row count is ignored, so an unknown consent id still commits and
                // returns true.
                storeStatusStmt.executeUpdate();
                connection.commit();
                // Set only after a successful commit; every failure path throws instead, so the
                // method returns true whenever it returns.
                updated = true;

            } catch (SQLException e) {
                // Rolls back to the savepoint taken before the update, then reports the failure.
                connection.rollback(initialSavePoint);
                throw new ConsentMgtException(
                        "Error occurred while update payments consent status. Rollback attempted.", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        return updated;
    }

    /**
     * inserts a payments file into transaction file table
     *
     * @param consentId
     * @param clientId
     * @param fileParam
     * @param idempotentKey
     * @param status
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public boolean uploadPaymentFile(String consentId, String clientId, String fileParam, String idempotentKey,
            String status)
            throws ConsentMgtException {

        // Stores the file and moves the consent to the given status in one transaction: both
        // succeed or both are rolled back.
        String storeFileSql = sqlStatements.storePaymentFile();
        String updateConsentStatusSql = sqlStatements.updateConsentStatus();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            connection.setAutoCommit(false);
            Savepoint initialSavePoint = connection.setSavepoint();

            try (PreparedStatement storeFilePreparedStatement = connection.prepareStatement(storeFileSql);
                    PreparedStatement updateConsentPreparedStatement = connection
                            .prepareStatement(updateConsentStatusSql);) {

                // The same timestamp marks both the file row and the consent status change.
                Timestamp currentTimestamp = new Timestamp(new Date().getTime());

                storeFilePreparedStatement.setString(1, consentId);
                storeFilePreparedStatement.setString(2, clientId);
                storeFilePreparedStatement.setString(3, fileParam);
                storeFilePreparedStatement.setString(4, idempotentKey);
                storeFilePreparedStatement.setTimestamp(5, currentTimestamp);
                // The file row is bound as consent id, client id, file content, idempotent key,
                // timestamp.
                int noOfRows = storeFilePreparedStatement.executeUpdate();

                updateConsentPreparedStatement.setString(1, status);
                updateConsentPreparedStatement.setTimestamp(2, currentTimestamp);
                updateConsentPreparedStatement.setString(3, consentId);
                int updatedRows = updateConsentPreparedStatement.executeUpdate();

                // Each statement must touch exactly one row. For example, an unknown consent id
                // gives updatedRows 0, so nothing is committed and the file insert is undone too.
                if (noOfRows == 1 && updatedRows == 1) {
                    connection.commit();
                } else {
                    // Thrown inside the try so that the catch below handles it like a driver
                    // error: roll back, then rewrap.
                    throw new SQLException("Error occurred while updating the database.");
                }

            } catch (SQLException e) {
                connection.rollback(initialSavePoint);
                throw new ConsentMgtException(
                        "Error occurred while uploading payment file. Rollback attempted.", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        // Returns true whenever it returns; every failure leaves as an exception.
        return true;
    }

    /**
     * retrieves payment file from transaction file table for a given consent Id
     *
     * @param consentId
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public PaymentFileResponse getPaymentFile(String consentId) throws ConsentMgtException {
        // Null is returned when no file row exists for the consent.
        PaymentFileResponse paymentFileResponse = null;
        String getFileSql = sqlStatements.getPaymentFile();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement prepStmt = connection.prepareStatement(getFileSql)) {

                // The consent id is bound without a check, unlike the other lookups that reject an
                // empty id.
                prepStmt.setString(1, consentId);
                try (ResultSet resultSet = prepStmt.executeQuery()) {
                    if (resultSet.next()) {
                        // TIMESTAMP is read with getString, so its text form follows the JDBC
                        // driver's string conversion rather than a Timestamp object.
                        paymentFileResponse = PaymentsUtil
                                .getPaymentFileResponse(resultSet.getString("CONSENT_ID"),
                                        resultSet.getString("CLIENT_ID"),
                                        resultSet.getString("PAYMENT_FILE"),
                                        resultSet.getString("IDEMPOTENT_KEY"),
                                        resultSet.getString("TIMESTAMP"));
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("No records found in the transaction file table for the  given "
                                    + "Consent ID - '%s'", consentId));
                        }
                    }
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while retrieving data from transaction file table", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        return paymentFileResponse;
    }

    /**
     * checks if a given payment file is retry of the original file uploaded or not
     *
     * @param fileParam
     * @param idempotentKey
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public FIleUploadIdempotencyCheckResult checkRetryFileUpload(String fileParam, String idempotentKey)
            throws ConsentMgtException {
        // Maps consent ID to stored file content for rows with a matching key. As in
        // checkRetryResource, only one entry is ever compared.
        Map<String, String> idempotentRequests = new HashMap<>();
        FIleUploadIdempotencyCheckResult idempotencyCheckResult = new FIleUploadIdempotencyCheckResult();

        String sql = sqlStatements.checkPaymentFileIdempotency();
        // The connection and statement share one resource list, so the single catch below covers
        // opening, querying, reading and closing.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();

            PreparedStatement prepStmt = connection.prepareStatement(sql);)
        {
            // Neither argument is validated. A null fileParam throws NullPointerException once a
            // matching row reaches the comparison.
            prepStmt.setString(1, idempotentKey);
            try (ResultSet resultSet = prepStmt.executeQuery()) {

                while (resultSet.next()) {
                    String request = resultSet
                            .getString("PAYMENT_FILE");
                    String id = resultSet.getString("CONSENT_ID");
                    String retrievedIdempotentKey = resultSet
                            .getString("IDEMPOTENT_KEY");
                    // A case-sensitive re-check of each row's key; non-matching rows are only
                    // logged.
                    if (idempotentKey.equals(retrievedIdempotentKey)) {

                        log.warn("An idempotent request has been located in database for last 24 h."
                                + "Will be checking if fraudulent or a retry.");
                        idempotentRequests.put(id, request);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(String
                                .format("Retrieved REQUEST - '%s', IDEMPOTENT_KEY - '%s' for the query: '%s'",
                                        request, retrievedIdempotentKey, sql));
                    }
                }
                if (idempotentRequests.isEmpty()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Not a retry of same request.");
                    }
                    // No stored file under this key means a new upload, with no response object.
                    idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.NEW);
                    idempotencyCheckResult.setFileUploadResponse(null);
                } else {

                    // Only the first stored file is compared against the received one.
                    for (Map.Entry<String, String> entry : idempotentRequests.entrySet()) {

                        // All whitespace is stripped from both sides before comparing. For
                        // example, "A, B\n" and "A,B" both become "A,B" and count as a retry,
                        // while any other character difference counts as fraudulent.
                        if (fileParam.replaceAll("\\s", "").equals(entry.getValue().replaceAll("\\s", ""))) {
                            if (log.isDebugEnabled()) {
                                log.debug(String
                                        .format("A retry attempt detected of the file: '%s' "
                                                + "with idempotent key: '%s'", fileParam, idempotentKey));
                            }

                            // A retry gets a response whose only value set here is error=false.
                            // The caller can treat the repeat as accepted without storing the file
                            // again.
                            PaymentFileUploadResponse fileUploadResponse = new PaymentFileUploadResponse();
                            fileUploadResponse.setError(false);
                            idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.RETRY);
                            idempotencyCheckResult.setFileUploadResponse(fileUploadResponse);
                            break;
                        } else {
                            log.warn(String
                                    .format("A possible fraudulent payment file detected with the "
                                                    + "file: '%s' with idempotent key: '%s'", fileParam,
                                            idempotentKey));
                            // The same key with different content gives FRAUDULENT and a null
                            // response.
                            idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.FRAUDULENT);
                            idempotencyCheckResult.setFileUploadResponse(null);
                            break;
                        }
                    }
                }
            }

        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while retrieving payment file details", e);
        }
        return idempotencyCheckResult;
    }

    /**
     * retrieves consent Id for a given payment submission url
     *
     * @param paymentSubmissionUrl
     * @return
     * @throws ConsentMgtException
     */
    @Override
    public String getConsentIdFromPaymentSubmissionUrl(String paymentSubmissionUrl)
            throws ConsentMgtException {
        // Null is returned when no row maps the submission URL to a consent.
        String consentId = null;
        String sql = sqlStatements.getConsentIdFromSubmissionUrl();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql);) {
                // The URL is bound as given, with no check or trimming, so lookups depend on an
                // exact match in the SQL.
                preparedStatement.setString(1, paymentSubmissionUrl);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // Only the first matching row is used; any further rows are ignored.
                    if (resultSet.next()) {
                        consentId = resultSet.getString("CONSENT_ID");
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("No records found in the Consent Meta Data table for the "
                                            + "submission url: '%s'", paymentSubmissionUrl));
                        }
                    }
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while retrieving data from Consent Meta data table", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection", e);
        }
        return consentId;
    }
}
