/*
 * Oracle-specific data access for payment consents. It runs filtered, paged consent searches and
 * decides whether a payment file upload under an idempotency key is new, a retry or a mismatched
 * reuse. All SQL text comes from the statement set passed to the constructor, and rows are mapped
 * by helpers inherited from PaymentsConsentDAOImpl. Each method takes its own connection from
 * JDBCPersistenceManager and closes it through try-with-resources. SQL failures surface as
 * ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.oracle;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.PaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.PaymentsOracleSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FIleUploadIdempotencyCheckResult;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.util.OpenBankingConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Overrides only the search and file-idempotency operations; everything else is inherited
 * unchanged from PaymentsConsentDAOImpl.
 */
public class OraclePaymentsConsentDAOImpl extends PaymentsConsentDAOImpl {

    private static Log log = LogFactory.getLog(OraclePaymentsConsentDAOImpl.class);

    /**
     * The Oracle statement set reaches the parent, and the methods below read their SQL from the
     * inherited sqlStatements.
     */
    public OraclePaymentsConsentDAOImpl(PaymentsOracleSQLStatements sqlStatements) {

        super(sqlStatements);
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                            String clientId, String status,
                                                            Timestamp fromTimestamp, Timestamp toTimestamp,
                                                            Boolean isExcludeExpiredConsents) throws ConsentMgtException {
        List<ComprehensiveConsentDetails> lstComprehensiveConsentDetails = new ArrayList<>();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // The query text varies with isExcludeExpiredConsents, but the binding below always
            // fills twelve positions, so both variants must expose the same placeholders in the
            // same order.
            String sql = sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp(isExcludeExpiredConsents);

            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                // Set parameters to query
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
                if (fromTimestamp != null) {
                    preparedStatement.setTimestamp(7, fromTimestamp);
                    preparedStatement.setTimestamp(8, fromTimestamp);
                } else {
                    // Missing timestamps are bound as NULL with type DATE, while present ones use
                    // setTimestamp.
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

                // Offset and limit are unboxed here, so a null offset or limit raises
                // NullPointerException instead of ConsentMgtException.
                preparedStatement.setInt(11, offset);
                preparedStatement.setInt(12, limit);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        // Rows are mapped by the inherited helper and kept in the order the query
                        // returns them.
                        ComprehensiveConsentDetails comprehensiveConsentDetails = getComprehensiveConsentDetails(rs);
                        lstComprehensiveConsentDetails.add(comprehensiveConsentDetails);
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search payment requests for query '%s', '%s', '%s', '%s', '%s' " +
                                    "and no. of rows returned %d ", userId,
                            clientId, status, offset, limit, lstComprehensiveConsentDetails.size()));
                }
            } catch (SQLException e) {
                // This catch covers preparing, binding and executing the statement, including
                // failures while mapping rows.
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }

        } catch (SQLException e) {
            // Only connection-level failures reach here, such as obtaining or closing the
            // connection.
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }

        return lstComprehensiveConsentDetails;
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset,
                                                                   String userId) throws ConsentMgtException {
        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList = new ArrayList<>();
        // isEmpty rejects null and "" but lets a whitespace-only id through, unlike the trim check
        // used in searchConsents.
        if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("User Id should be submitted in order to proceed.");
        }

        if (log.isDebugEnabled()) {
            log.debug("Searching consents by user Id : " + userId);
        }

        String getConsentSearchSql = sqlStatements.searchConsentsByUserId();
        // The inherited helper binds the user id and paging values and appends results into the
        // list passed in, which is then returned.
        getComprehensiveConsents(userId, comprehensiveConsentDetailsList, getConsentSearchSql, offset, limit);
        return comprehensiveConsentDetailsList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FIleUploadIdempotencyCheckResult checkRetryFileUpload(String fileParam, String idempotentKey)
            throws ConsentMgtException {

        String request;
        String id;
        String retrievedIdempotentKey;
        // Keyed by consent id, so two rows with the same consent id keep only the later row's
        // payment file.
        HashMap<String, String> idempotentRequests = new HashMap<>();
        FIleUploadIdempotencyCheckResult idempotencyCheckResult = new FIleUploadIdempotencyCheckResult();

        String sql = sqlStatements.checkPaymentFileIdempotency();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {

            try (PreparedStatement prepStmt = connection.prepareStatement(sql)) {
                // The idempotency key is the only bound parameter. The statement decides which
                // stored uploads are candidates.
                prepStmt.setString(1, idempotentKey);

                try (ResultSet resultSet = prepStmt.executeQuery()) {

                    while (resultSet.next()) {
                        request = resultSet.getString("PAYMENT_FILE");
                        id = resultSet.getString("CONSENT_ID");
                        retrievedIdempotentKey = resultSet.getString("IDEMPOTENT_KEY");

                        // Rows are re-checked for exact, case-sensitive key equality, so a
                        // returned row with a differing key is logged but never compared.
                        if (idempotentKey.equals(retrievedIdempotentKey)) {
                            log.warn("An idempotent request has been located in database for last 24 h."
                                    + "Will be checking if fraudulent or a retry.");
                            idempotentRequests.put(id, request);
                        }

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Retrieved REQUEST - '%s', IDEMPOTENT_KEY - '%s' for the " +
                                    "query: '%s'", request, retrievedIdempotentKey, sql));
                        }
                    }

                    // No matching idempotent request was found, so it is a new request
                    if (idempotentRequests.isEmpty()) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Received File Upload Request with IDEMPOTENT_KEY - '%s' is "
                                    + "a new request", idempotentKey));
                        }

                        // NEW with no response tells the caller to treat the upload as a fresh
                        // resource.
                        idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.NEW);
                        idempotencyCheckResult.setFileUploadResponse(null);
                        return idempotencyCheckResult;
                    } else {
                        // Only the first matching idempotent request is examined
                        for (Map.Entry<String, String> entry : idempotentRequests.entrySet()) {
                            // Check if the request body is an exact match of retrieved
                            if (fileParam.replaceAll("\\s", "").
                                    equals(entry.getValue().replaceAll("\\s", ""))) {
                                // Reaching here means the files matched after every whitespace
                                // character was removed from both. For example, "{ \"a\": 1 }" and
                                // "{\"a\":1}" count as the same file, while a change in any other
                                // character does not. HashMap iteration order is unspecified, so
                                // when several consent ids matched, which stored file gets
                                // compared is not fixed.
                                if (log.isDebugEnabled()) {
                                    log.debug(String.format(
                                            "A retry attempt detected of the file: '%s' with idempotent key: '%s'",
                                            fileParam, idempotentKey));
                                }

                                PaymentFileUploadResponse fileUploadResponse = new PaymentFileUploadResponse();
                                // The retry response carries only the no-error flag, and the
                                // caller gets no consent id or other file details from it.
                                fileUploadResponse.setError(false);

                                idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.RETRY);
                                idempotencyCheckResult.setFileUploadResponse(fileUploadResponse);
                                return idempotencyCheckResult;
                            } else {
                                // A different payload under the same idempotent key is treated as fraudulent
                                log.warn(String.format("A possible fraudulent payment file detected with " +
                                                "the file: '%s' with idempotent key: '%s'",
                                        fileParam, idempotentKey));
                                // FRAUDULENT is returned without trying the other stored entries,
                                // even if one of them would have matched.
                                idempotencyCheckResult.setIsNewResource(OpenBankingConstants.CheckIdempotency.FRAUDULENT);
                                idempotencyCheckResult.setFileUploadResponse(null);
                                return idempotencyCheckResult;
                            }
                        }
                    }
                }
                connection.commit();
            }
        } catch (SQLException e) {
            // Connection, statement and result-set failures all share this message, with the
            // SQLException kept as the cause.
            throw new ConsentMgtException("Error occurred while retrieving payment file details", e);
        }

        return idempotencyCheckResult;
    }
}
