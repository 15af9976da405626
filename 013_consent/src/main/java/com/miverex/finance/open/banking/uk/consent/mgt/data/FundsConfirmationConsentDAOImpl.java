/*
 * Stores and reads funds-confirmation consents over JDBC, taking every SQL string from an injected
 * FundsConfirmationSQLStatements object and binding parameters to it by position. Each public
 * method obtains its own connection from JDBCPersistenceManager, runs its statements, and turns
 * rows into model objects through FundsConfirmationUtil or getComprehensiveConsentDetails. The
 * multi-statement writes in storeConsentRequest, updateConsentRequest and updateConsentStatus turn
 * off auto-commit, set a savepoint, roll back to it on SQL failure and commit at the end. Methods
 * that check their input throw ConsentMgtException with "BAD_REQUEST" before opening a connection,
 * and SQLExceptions are wrapped in ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.FundsConfirmationSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.util.FundsConfirmationUtil;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.util.FundsConfirmationStatusEnum;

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
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-call state in fields: each method opens and closes its own connection, and the only
 * fields are the logger and the statement provider.
 */
public class FundsConfirmationConsentDAOImpl  implements FundsConfirmationConsentDAO {
    private static Log log = LogFactory.getLog(FundsConfirmationConsentDAOImpl.class);
    /**
     * Supplies every SQL string used below; the positional parameter order bound in each method
     * has to match the placeholders in the statement it returns.
     */
    protected FundsConfirmationSQLStatements sqlStatements;


    /**
     * The provider is stored without a check, so a null argument only surfaces as a
     * NullPointerException at the first method call.
     */
    public FundsConfirmationConsentDAOImpl(FundsConfirmationSQLStatements sqlStatements) {
        this.sqlStatements = sqlStatements;
    }

    /**
     * Each filter placeholder appears twice in the search statement, so every value is bound to
     * two consecutive positions: user 1-2, client 3-4, status 5-6, from 7-8, to 10. Limit goes to
     * 11 and offset to 12. The flag only selects which statement text is used, not any bound
     * value.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId, String clientId, String status, Timestamp fromTimestamp, Timestamp toTimestamp, Boolean isExcludeExpiredConsents) throws ConsentMgtException {
        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsLst = new ArrayList<>();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp(isExcludeExpiredConsents);

            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

                // trimToNull turns null, "" and whitespace-only input such as "  " into null,
                // which is then bound as SQL NULL; a non-blank value is bound untrimmed, so " u1 "
                // stays " u1 ".
                if (StringUtils.trimToNull(userId) != null) {
                    preparedStatement.setString(1, userId);
                    preparedStatement.setString(2, userId);
                }
                else {
                    preparedStatement.setNull(1, Types.VARCHAR);
                    preparedStatement.setNull(2, Types.VARCHAR);
                }

                if (StringUtils.trimToNull(clientId) != null) {
                    preparedStatement.setString(3, clientId);
                    preparedStatement.setString(4, clientId);
                }
                else {
                    preparedStatement.setNull(3, Types.VARCHAR);
                    preparedStatement.setNull(4, Types.VARCHAR);
                }

                if (StringUtils.trimToNull(status) != null) {
                    preparedStatement.setString(5, status);
                    preparedStatement.setString(6, status);
                }
                else {
                    preparedStatement.setNull(5, Types.VARCHAR);
                    preparedStatement.setNull(6, Types.VARCHAR);
                }

                if (fromTimestamp != null) {
                    preparedStatement.setTimestamp(7, fromTimestamp);
                    preparedStatement.setTimestamp(8, fromTimestamp);
                }
                else {
                    // A missing timestamp is bound as a NULL of type DATE, while a present one
                    // goes in through setTimestamp.
                    preparedStatement.setNull(7, Types.DATE);
                    preparedStatement.setNull(8, Types.DATE);
                }

                if (toTimestamp != null) {
                    preparedStatement.setTimestamp(9, toTimestamp);
                    preparedStatement.setTimestamp(10, toTimestamp);
                }
                else {
                    preparedStatement.setNull(9, Types.DATE);
                    preparedStatement.setNull(10, Types.DATE);
                }

                // Both values are unboxed here, so a null limit or offset throws
                // NullPointerException, which is not wrapped in ConsentMgtException.
                preparedStatement.setInt(11, limit);
                preparedStatement.setInt(12, offset);

                // Rows are added in the order the query returns them; no match leaves the list
                // empty rather than null.
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        ComprehensiveConsentDetails comprehensiveConsentDetails = getComprehensiveConsentDetails(rs);
                        comprehensiveConsentDetailsLst.add(comprehensiveConsentDetails);
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search account requests for query '%s', '%s', '%s', '%s', '%s' and no. of rows returned %d ",
                            userId, clientId, status, offset, limit, comprehensiveConsentDetailsLst.size()));
                }
            } catch (SQLException e) {
                // Catches failures from preparing, binding, executing or mapping rows; a
                // ConsentMgtException thrown while mapping is not an SQLException and passes
                // through unchanged.
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }
        } catch (SQLException e) {
            // Reached when obtaining or closing the connection throws.
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return comprehensiveConsentDetailsLst;
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset, String userId) throws ConsentMgtException {
        return null;
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsentByClientId(Integer limit, Integer offset, String clientId) throws ConsentMgtException {
        return null;
    }

    @Override
    public List<String> getUniqueUserIds() throws ConsentMgtException {
        return null;
    }

    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {
        return null;
    }

    /**
     * Get the comprehensive consent details using the result set.
     * @param resultSet Result set
     * @return Comprehensive consent details
     * @throws ConsentMgtException Consent management exception
     * @throws SQLException        SQL exception
     */
    protected ComprehensiveConsentDetails getComprehensiveConsentDetails(ResultSet resultSet)
            throws ConsentMgtException, SQLException {
        // The result set must carry every column named below, since JDBC throws SQLException for
        // an unknown column label. The id comes from CONSENT_ID and falls back to ID when that
        // column is SQL NULL. That one value is used both as the consent id and as the id of the
        // rebuilt setup response.
        ComprehensiveConsentDetails consent = new ComprehensiveConsentDetails();

        String id = resultSet.getString("CONSENT_ID");
        if (id == null) {
            id = resultSet.getString("ID");
        }
        String request = resultSet.getString("REQUEST");
        Timestamp initiationTimestamp = resultSet.getTimestamp("INITIATION_TIMESTAMP");
        Timestamp statusUpdatedTimestamp = resultSet.getTimestamp("STATUS_UPDATED_TIMESTAMP");
        String status = resultSet.getString("STATUS");
        String clientId = resultSet.getString("CLIENT_ID");
        String specVersion = resultSet.getString("SPEC_VERSION");
        consent.setConsentId(id);
        consent.setInitiationTimestamp(initiationTimestamp);
        consent.setStatus(status);
        consent.setClientId(clientId);

        // Binding columns are copied as read, so SQL NULLs become null fields on the consent.
        consent.setUserId(resultSet.getString("USER_ID"));
        consent.setConsentGivenTimeStamp(resultSet.getTimestamp("BINDING_TIMESTAMP"));
        consent.setCollectionMethod(resultSet.getString("COLLECTION_METHOD"));
        consent.setDebtorAccount(resultSet.getString("ACCOUNT_ID"));

        // Rebuilds the setup response from the stored request JSON plus row metadata; this path
        // passes INITIATION_TIMESTAMP, whereas the single-consent reads pass CREATED_TIMESTAMP.
        FundsConfirmationSetupResponse response = FundsConfirmationUtil.
                getFundsConfirmationSetupResponse(id, request, initiationTimestamp, status, clientId,
                        statusUpdatedTimestamp, specVersion);

        // Only the data part of the rebuilt response is kept on the consent.
        consent.setFundsConfirmationResponseData(response.getData());

        return consent;
    }

    /**
     * Inserts a new consent with a random UUID as its id, status AWAITINGAUTHORISATION and equal
     * created and updated times. It then reads the row back in the same transaction and builds the
     * response from what was stored. The commit only happens once that read-back finds the row.
     * requestedSpecVersion is not checked and is stored as given.
     */
    @Override
    public FundsConfirmationSetupResponse storeConsentRequest(FundsConfirmationConsentRequest consentRequest, String clientId, String requestedSpecVersion) throws ConsentMgtException {
        if (consentRequest == null) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "Funds Confirmation consent request details should be submitted in order to proceed.");
        }

        // isEmpty rejects null and "" but lets a whitespace-only id such as "  " through.
        if (StringUtils.isEmpty(clientId)) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "Client Id should be submitted in order to proceed.");
        }

        FundsConfirmationSetupResponse setupResponse;
        // The id is generated here rather than by the database so the same value can drive the
        // read-back query.
        String consentId = UUID.randomUUID().toString();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {

            // One timestamp feeds both created and status-updated columns, so a fresh consent has
            // identical values in both.
            Timestamp currentTimestamp = new Timestamp((new Date()).getTime());

            String sql = sqlStatements.storeInitialConsentRequest();
            String getSQL = sqlStatements.getInitialConsent();

            // Auto-commit is off so the insert stays uncommitted until the read-back succeeds; the
            // savepoint marks the state to return to if it does not.
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();

            try (PreparedStatement prepStmt = connection.prepareStatement(sql);
                 PreparedStatement getPrepStmt = connection.prepareStatement(getSQL)) {

                prepStmt.setString(1, consentId);
                // The request is stored as JSON; every read path parses this REQUEST text back
                // through FundsConfirmationUtil.
                prepStmt.setString(2, FundsConfirmationUtil.toJSON(consentRequest));
                prepStmt.setString(3, FundsConfirmationStatusEnum.AWAITINGAUTHORISATION.toString());
                prepStmt.setString(4, clientId);
                prepStmt.setTimestamp(5, currentTimestamp); // created
                prepStmt.setTimestamp(6, currentTimestamp); // updated
                prepStmt.setString(7, requestedSpecVersion);

                // The update count is not checked here; a missing row is instead caught by the
                // read-back below.
                prepStmt.executeUpdate();

                getPrepStmt.setString(1, consentId);

                try (ResultSet rs = getPrepStmt.executeQuery()) {
                    if (rs.next()) {
                        String id = rs.getString("ID");
                        String request = rs.getString("REQUEST");
                        Timestamp createTimestamp = rs.getTimestamp("CREATED_TIMESTAMP");
                        Timestamp statUpdateTimestamp = rs.getTimestamp("STATUS_UPDATED_TIMESTAMP");
                        String status = rs.getString("STATUS");
                        String responseClientID = rs.getString("CLIENT_ID");
                        // The spec version passed on is the argument just stored rather than the
                        // SPEC_VERSION column, so the two match for this row.
                        setupResponse = FundsConfirmationUtil.getFundsConfirmationSetupResponse(id, request,
                                createTimestamp, status, responseClientID, statUpdateTimestamp, requestedSpecVersion);
                        connection.commit();
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Retrieved ID - '%s', REQUEST - '%s', TIMESTAMP - '%s' for the query: '%s'", id, request, createTimestamp, sql));
                        }
                    }
                    else {
                        // This ConsentMgtException is not an SQLException, so the catch blocks
                        // below let it through to the caller after the insert is undone.
                        connection.rollback(savepoint);
                        throw new ConsentMgtException("Failed to properly persist consent request in database.");
                    }
                } catch (SQLException e) {
                    // Any read-back failure undoes the insert before wrapping the error.
                    connection.rollback(savepoint);
                    throw new ConsentMgtException("Error occurred while closing result set, " +
                            "inserting funds confirmation consent details.", e);
                }

            } catch (SQLException e) {
                // Covers failures while preparing, binding or running the insert, and also the
                // failure path above after its own rollback. If a rollback itself throws, that
                // SQLException is wrapped by the outer catch instead.
                connection.rollback(savepoint);
                throw new ConsentMgtException("Error occurred while insert funds confirmation consents data to the database", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        // Only reached after the commit branch, so setupResponse is always assigned here.
        return setupResponse;
    }

    /**
     * Reads one consent through the same statement storeConsentRequest uses for its read-back,
     * taking the spec version from the row. No matching row yields null rather than an exception,
     * so callers must check for null.
     */
    @Override
    public FundsConfirmationSetupResponse getConsentRequestByConsentId(String consentId) throws ConsentMgtException {
        String initialConsentRequest = sqlStatements.getInitialConsent();
        // The check runs after fetching the SQL text but before any connection is opened.
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "Consent Id should be submitted in order to proceed.");
        }
        FundsConfirmationSetupResponse setupResponse = null;

        // Connection and statement share one try, so the single catch below covers opening,
        // preparing, executing and closing.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(initialConsentRequest)) {
            preparedStatement.setString(1, consentId);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (rs.next()) {
                    String id = rs.getString("ID");
                    String request = rs.getString("REQUEST");
                    Timestamp createTimestamp = rs.getTimestamp("CREATED_TIMESTAMP");
                    Timestamp statUpdateTimestamp = rs.getTimestamp("STATUS_UPDATED_TIMESTAMP");
                    String status = rs.getString("STATUS");
                    String clientId = rs.getString("CLIENT_ID");
                    String specVersion = rs.getString("SPEC_VERSION");
                    setupResponse = FundsConfirmationUtil.getFundsConfirmationSetupResponse(id, request,
                            createTimestamp, status, clientId, statUpdateTimestamp, specVersion);
                }
                else if (log.isDebugEnabled()) {
                    log.debug(String.format("No funds confirmation records found with ID - '%s'", consentId));
                }
            }
        } catch (SQLException e) {
            throw new ConsentMgtException(String.format("Error occurred while retrieving funds confirmation consent details for '%s'", consentId), e);
        }

        return setupResponse;
    }

    /**
     * Sets the consent's status to REVOKED with the current time, then writes a revocation record
     * holding the consent id, client id and reason. The record is written only when the status
     * update changed at least one row. Returns false without writing a record when no row matched.
     * clientId and reason are not checked and are bound as given, null included.
     */
    @Override
    public boolean revokeConsentByConsentId(String consentId, String clientId, String reason) throws ConsentMgtException {

        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "Consent Id should be submitted in order to proceed.");
        }

        String updateConsentStatus = sqlStatements.updateConsentStatus();
        String insertRevocationDetails = sqlStatements.storeConsentRevocation();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement updateConsentStatusPs = connection.prepareStatement(updateConsentStatus);
                 PreparedStatement insertRevocationDetailsPs = connection.prepareStatement(insertRevocationDetails)) {

                // The status statement takes status, update time and consent id in that order; the
                // two update methods below bind it the same way.
                updateConsentStatusPs.setString(1, FundsConfirmationStatusEnum.REVOKED.toString());
                updateConsentStatusPs.setTimestamp(2, new Timestamp((new Date()).getTime()));
                updateConsentStatusPs.setString(3, consentId);

                insertRevocationDetailsPs.setString(1, consentId);
                insertRevocationDetailsPs.setString(2, clientId);
                insertRevocationDetailsPs.setString(3, reason);

                int rows = updateConsentStatusPs.executeUpdate();

                // An unknown consent id changes zero rows, so no revocation record is written for
                // it and the caller gets false rather than an exception.
                if (rows > 0) {
                    insertRevocationDetailsPs.executeUpdate();
                    connection.commit();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Successfully revoked the consent associated with ID - '%s'", consentId));
                    }
                    return true;
                }
                else {
                    log.error("No rows were affected during consent revocation.");
                    return false;
                }

            } catch (SQLException e) {
                // Reached when preparing, binding or running either statement fails.
                connection.rollback();
                throw new ConsentMgtException(String.format("Error while revoking consent : '%s'. ", consentId), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException(String.format("Connection error while revoking consent : '%s' ", consentId), e);
        }

    }

    /**
     * Reuses the initial-consent query and only tests whether a row comes back; the row's contents
     * are ignored, and an unknown id gives false.
     */
    @Override
    public boolean isExistingConsent(String consentId) throws ConsentMgtException {
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "consent Id should be submitted in order to proceed.");
        }
        boolean result = false;
        String sql = sqlStatements.getInitialConsent();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            preparedStatement.setString(1, consentId);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (rs.next()) {
                    result = true;
                }
            }
        }
        catch (SQLException e) {
            throw new ConsentMgtException(String.format("SQL error occurred while checking the existence of the consent - '%s' ", consentId), e);
        }

        return result;
    }

    /**
     * Returns the STATUS column of the first matching row, or null when there is none. A row whose
     * STATUS is SQL NULL also gives null, so the two cases look the same to the caller.
     */
    @Override
    public String getConsentStatus(String consentId) throws ConsentMgtException {
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "Consent Id should be submitted to proceed.");
        }
        String status = null;

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.getConsentStatus();

            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, consentId);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        status = rs.getString("STATUS");
                    }
                }
            } catch (SQLException e) {
                throw new ConsentMgtException(String.format("SQL error occurred while getting status of consent - '%s' ", consentId), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }

        return status;
    }

    /**
     * Inserts a binding row (consent id, account id, user id, collection method, time), sets the
     * consent's status to the approval value, and reads the binding back to copy its TIMESTAMP
     * onto the argument. All three steps run in one transaction. Returns the same object it was
     * given, changed in place. Only nulls are rejected, so empty ids pass the check.
     * collectionMethod is not checked and is bound as given.
     */
    @Override
    public AdvancedFundsConfirmationConsent updateConsentRequest(AdvancedFundsConfirmationConsent consentUpdateRequest) throws ConsentMgtException {
        if (consentUpdateRequest == null || consentUpdateRequest.getAccountId() == null ||
                consentUpdateRequest.getUserId() == null || consentUpdateRequest.getConsentId() == null) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "User consent details should be submitted to proceed.");
        }

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Auto-commit is off so the binding insert and status update commit together; the
            // savepoint is the point both are undone to.
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();

            String accountId = consentUpdateRequest.getAccountId();

            String storeUserConsentSQL = sqlStatements.storeUserConsentRequest();
            String updateConsentStatusSQL = sqlStatements.updateConsentStatus();
            String getAdvancedConsentSQL = sqlStatements.getUserConsent();

            try (PreparedStatement bindConsentStmt = connection.prepareStatement(storeUserConsentSQL);
                 PreparedStatement updateConsentStatusStmt = connection.prepareStatement(updateConsentStatusSQL);
                 PreparedStatement getAdvancedConsentStmt = connection.prepareStatement(getAdvancedConsentSQL)) {

                bindConsentStmt.setString(1, consentUpdateRequest.getConsentId());
                bindConsentStmt.setString(2, accountId);
                bindConsentStmt.setString(3, consentUpdateRequest.getUserId());
                bindConsentStmt.setString(4, consentUpdateRequest.getCollectionMethod());

                // One timestamp is shared by the binding row and the status update so both record
                // the same moment.
                Timestamp currentTimestamp = new Timestamp((new Date()).getTime());

                bindConsentStmt.setTimestamp(5, currentTimestamp);
                bindConsentStmt.executeUpdate();

                // The approval string is written verbatim as the consent status, with no check
                // against the status enum.
                updateConsentStatusStmt.setString(1, consentUpdateRequest.getApproval());
                updateConsentStatusStmt.setTimestamp(2, currentTimestamp);
                updateConsentStatusStmt.setString(3, consentUpdateRequest.getConsentId());
                updateConsentStatusStmt.executeUpdate();

                getAdvancedConsentStmt.setString(1, consentUpdateRequest.getConsentId());

                // When no binding row comes back, the argument keeps whatever timestamp it already
                // had and the transaction still commits.
                try (ResultSet resultSet = getAdvancedConsentStmt.executeQuery()) {
                    if (resultSet.next()) {
                        consentUpdateRequest.setTimestamp(resultSet.getTimestamp("TIMESTAMP"));
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s', TIMESTAMP - '%s', " +
                                            "Account Id - '%s', Collection_method - '%s' for the query: '%s'",
                                    consentUpdateRequest.getUserId(), consentUpdateRequest.getConsentId(),
                                    resultSet.getTimestamp("TIMESTAMP"), accountId,
                                    consentUpdateRequest.getCollectionMethod(), storeUserConsentSQL));
                        }
                    }
                }
                catch (SQLException e) {
                    // A read-back failure undoes both the binding insert and the status update.
                    connection.rollback(savepoint);
                    throw new ConsentMgtException("Error occurred while executing update on funds confirmation user consent. Rollback attempted.", e);
                }

            } catch (SQLException e) {
                // Covers failures in preparing, binding or running the insert or the update, and
                // the read-back path after its rollback. If a rollback throws, the outer catch
                // wraps that error.
                connection.rollback(savepoint);
                throw new ConsentMgtException("Error occurred while updating funds confirmation user consents data to the database", e);
            }
            // Reached only when no SQLException occurred, because every inner failure path throws
            // before this point.
            connection.commit();

        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }

        return consentUpdateRequest;
    }

    /**
     * Same transaction as updateConsentRequest without the binding insert: it writes the approval
     * as the status, then copies the binding row's TIMESTAMP back onto the argument. Account id
     * and user id must still be non-null even though only the consent id and approval reach the
     * database. The account id is used only in the debug message.
     */
    @Override
    public AdvancedFundsConfirmationConsent updateConsentStatus(AdvancedFundsConfirmationConsent consentUpdateRequest) throws ConsentMgtException {
        if (consentUpdateRequest == null || consentUpdateRequest.getAccountId() == null ||
                consentUpdateRequest.getUserId() == null || consentUpdateRequest.getConsentId() == null) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "User consent details should be submitted to proceed.");
        }

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // start of the transaction
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();

            String accountId = consentUpdateRequest.getAccountId();

            String updateConsentStatusSQL = sqlStatements.updateConsentStatus();
            String getAdvancedConsentSQL = sqlStatements.getUserConsent();

            try (PreparedStatement updateConsentStatusStmt = connection.prepareStatement(updateConsentStatusSQL);
                 PreparedStatement getAdvancedConsentStmt = connection.prepareStatement(getAdvancedConsentSQL)) {

                Timestamp currentTimestamp = new Timestamp((new Date()).getTime());

                updateConsentStatusStmt.setString(1, consentUpdateRequest.getApproval());
                updateConsentStatusStmt.setTimestamp(2, currentTimestamp);
                updateConsentStatusStmt.setString(3, consentUpdateRequest.getConsentId());
                updateConsentStatusStmt.executeUpdate();

                getAdvancedConsentStmt.setString(1, consentUpdateRequest.getConsentId());

                // Without a binding row for this consent the timestamp stays unchanged and the
                // status update is still committed.
                try (ResultSet resultSet = getAdvancedConsentStmt.executeQuery()) {
                    if (resultSet.next()) {
                        consentUpdateRequest.setTimestamp(resultSet.getTimestamp("TIMESTAMP"));
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s', TIMESTAMP - '%s', " +
                                            "Account Id - '%s', Collection_method - '%s' for the query: '%s'",
                                    consentUpdateRequest.getUserId(), consentUpdateRequest.getConsentId(),
                                    resultSet.getTimestamp("TIMESTAMP"), accountId,
                                    consentUpdateRequest.getCollectionMethod(), updateConsentStatusSQL));
                        }
                    }
                }
                catch (SQLException e) {
                    // A read-back failure undoes the status update.
                    connection.rollback(savepoint);
                    throw new ConsentMgtException("Error occurred while executing update on funds confirmation user consent. Rollback attempted.", e);
                }

            } catch (SQLException e) {
                // Covers failures in preparing, binding or running the update, and the read-back
                // path after its rollback.
                connection.rollback(savepoint);
                throw new ConsentMgtException("Error occurred while updating funds confirmation user consents data to the database", e);
            }
            connection.commit();

        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }

        return consentUpdateRequest;
    }

    /**
     * Reads the binding row for a consent and builds the result from it; no row gives null rather
     * than an exception. The consent id passed to the builder is the argument itself, not a column
     * value.
     */
    @Override
    public AdvancedFundsConfirmationConsent getUserConsentByConsentId(String consentId) throws ConsentMgtException {
        String statement = sqlStatements.getUserConsent();
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "Consent Id should be submitted in order to proceed.");
        }
        AdvancedFundsConfirmationConsent consent = null;
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(statement)) {
            preparedStatement.setString(1, consentId);

            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (rs.next()) {
                    String userId = rs.getString("USER_ID");
                    Timestamp timestamp = rs.getTimestamp("TIMESTAMP");
                    String collectionMethod = rs.getString("COLLECTION_METHOD");
                    String accountId = rs.getString("ACCOUNT_ID");
                    consent = FundsConfirmationUtil.getUserConsentResponse(
                            userId, consentId, accountId, timestamp, collectionMethod);
                } else if (log.isDebugEnabled()) {
                    log.debug(String.format("No funds confirmation consent binding records found with ID - '%s'", consentId));
                }
            } catch (SQLException e) {
                // Covers failures while executing the query or reading its columns.
                throw new ConsentMgtException("Error occurred while retrieving user consent by ID: " + consentId, e);
            }
        } catch (SQLException e) {
            // Covers failures while obtaining the connection, preparing the statement or closing
            // either.
            throw new ConsentMgtException("Error occurred while retrieving user consent by ID: " + consentId, e);
        }
        return consent;
    }
}
