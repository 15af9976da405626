/*
 * Stores, reads, updates and searches Berlin payment consents in a JDBC database, taking every SQL
 * string from the PaymentsSQLStatements object passed to the constructor. Each public read first
 * checks in its own connection that the payment belongs to the calling TPP and returns an
 * error-flagged PaymentSetupResponse instead of throwing when it does not or when no row exists.
 * Only SQL failures become ConsentMgtException. Creation refuses an X-Request-ID used within the
 * configured window, inserts the row with status RCVD and then reads it back through
 * getConsentRequestById. Status updates run the status change, PSU mapping and revocation record
 * as one transaction.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data;

import com.miverex.finance.open.banking.common.config.berlin.BerlinSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsSQLStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.util.PaymentsUtil;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentUpdateRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.OpenBankingConstants;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.TransactionStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of Data Access Layer for Payment Consents.
 */
public class PaymentsConsentDAOImpl implements PaymentsConsentDAO {

    /**
     * Shared by every instance; the DAO writes only through this field.
     */
    private static Log log = LogFactory.getLog(PaymentsConsentDAOImpl.class);
    /**
     * Read on each creation so the duplicate window follows the parser's current configuration
     * value.
     */
    private static BerlinSpecConfigParser parser = BerlinSpecConfigParser.getInstance();
    private static final String BULK_PAYMENTS = "bulk-payments";
    /**
     * Message of the error response that callers get when the payment is not stored for the TPP
     * that asks for it.
     */
    private static final String TPP_MISMATCH_ERROR = "TPP-UNIQUE-ID mis-match";

    /**
     * All SQL text comes from this object; dialect subclasses read it too.
     */
    protected PaymentsSQLStatements sqlStatements;

    /**
     * The statements object fixes the dialect; every query below binds its placeholders by
     * position, so its SQL must keep the parameter order used here.
     */
    public PaymentsConsentDAOImpl(final PaymentsSQLStatements sqlStatements) {
        this.sqlStatements = sqlStatements;
    }

    /**
     * Store a payment initiation request with status RCVD. Arguments follow the service's order.
     *
     * @return the stored payment consent
     */
    @Override
    public PaymentSetupResponse storeConsentRequest(List<PaymentInitiationRequestBody> paymentRequests,
                                                    String paymentType, String paymentProduct, String tppUniqueId,
                                                    String xRequestId, String psuId, String psuIdType,
                                                    String psuCorporateId, String psuCorporateIdType)
            throws ConsentMgtException {

        // The window comes from configuration as a string and is parsed in isXRequestIdDuplicate;
        // a non-numeric value raises NumberFormatException there, which is not wrapped in
        // ConsentMgtException.
        if (isXRequestIdDuplicate(xRequestId, parser.getTimeIntervalForDuplicateCheck())) {
            throw new ConsentMgtException("Duplicate X-Request-ID for payment consent creation");
        }
        // The id is generated here rather than by the database so the same value can be bound into
        // the insert and used for the read-back.
        String paymentId = UUID.randomUUID().toString();
        // A bulk payment is stored as a JSON array, any other type as one object, the forms that
        // PaymentsUtil reads back.
        String requestBody = BULK_PAYMENTS.equals(paymentType) ? PaymentsUtil.toJSON(paymentRequests) :
                PaymentsUtil.toJSON(paymentRequests.get(0));

        // Autocommit is turned off, so the insert becomes durable only through the explicit commit
        // after executeUpdate.
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            con.setAutoCommit(false);
            // The eleven positions must match the column order of storeInitialConsentRequest; for
            // example position 5 is the status, always RCVD for a new consent.
            try (PreparedStatement statement = con.prepareStatement(sqlStatements.storeInitialConsentRequest())) {
                statement.setString(1, paymentId);
                statement.setString(2, requestBody);
                statement.setString(3, paymentType);
                statement.setString(4, paymentProduct);
                statement.setString(5, TransactionStatusEnum.RCVD.toString());
                statement.setString(6, tppUniqueId);
                statement.setString(7, xRequestId);
                statement.setString(8, psuId);
                statement.setString(9, psuIdType);
                statement.setString(10, psuCorporateId);
                statement.setString(11, psuCorporateIdType);
                statement.executeUpdate();
                con.commit();
            }
        } catch (SQLException e) {
            throw new ConsentMgtException(String.format("Error occurred while storing payment consent from " +
                    "client id '%s'", tppUniqueId), e);
        }
        // Reading back applies the TPP check again and returns the row as PaymentsUtil parses it,
        // so the caller receives the stored form of the body rather than the request objects.
        return getConsentRequestById(paymentId, tppUniqueId);
    }

    /**
     * Get a payment consent of the given TPP.
     *
     * @return the payment consent, or a response flagged with an error
     */
    @Override
    public PaymentSetupResponse getConsentRequestById(String paymentId, String tppUniqueId)
            throws ConsentMgtException {

        // The ownership check runs before the read and in a separate connection; on mismatch no
        // consent data is loaded.
        if (!isTPPUniqueIDIdentical(paymentId, tppUniqueId)) {
            return getErrorResponse(TPP_MISMATCH_ERROR);
        }
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = con.prepareStatement(sqlStatements.getInitialRequest())) {
            statement.setString(1, paymentId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    // Only the id, TPP, status, body, type and PSU id come from the row; the nulls
                    // leave the other positional fields of the response unset, and the PSU id
                    // takes the last position.
                    return PaymentsUtil.getPaymentSetupResponse(paymentId, rs.getString(ConsentQueryConstants
                                    .TPP_UNIQUE_ID), TransactionStatusEnum.fromValue(rs.getString(
                                    ConsentQueryConstants.TRANSACTION_STATUS)),
                            rs.getString(ConsentQueryConstants.REQUEST_BODY),
                            rs.getString(ConsentQueryConstants.PAYMENT_TYPE), null, null, null, null, null, null,
                            null, null, rs.getString(ConsentQueryConstants.PSU_ID));
                }
                // An empty result still gives a response rather than an exception; callers test
                // the error status.
                return getErrorResponse(OpenBankingConstants.NO_RECORD_FOUND_ERROR);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException(String.format("Error occurred while retrieving payment consent of id " +
                    "'%s'", paymentId), e);
        }
    }

    /**
     * Get the transaction status of a payment consent of the given TPP.
     *
     * @return response holding the status, or a response flagged with an error
     */
    @Override
    public PaymentSetupResponse getConsentStatusById(String paymentId, String tppUniqueId)
            throws ConsentMgtException {

        // Same ownership gate as getConsentRequestById, so a mismatched TPP never learns the
        // status.
        if (!isTPPUniqueIDIdentical(paymentId, tppUniqueId)) {
            return getErrorResponse(TPP_MISMATCH_ERROR);
        }
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = con.prepareStatement(sqlStatements.getTransactionStatusById())) {
            statement.setString(1, paymentId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    // Unlike getConsentRequestById, this response carries only the id, the
                    // caller's TPP id (equal to the stored one once the check passed) and the
                    // status.
                    PaymentSetupResponse response = new PaymentSetupResponse();
                    response.setPaymentId(paymentId);
                    response.setTPPUniqueId(tppUniqueId);
                    response.setTransactionStatus(TransactionStatusEnum.fromValue(
                            rs.getString(ConsentQueryConstants.TRANSACTION_STATUS)));
                    return response;
                }
                return getErrorResponse(OpenBankingConstants.NO_RECORD_FOUND_ERROR);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException(String.format("Error occurred while retrieving payment status of id " +
                    "'%s'", paymentId), e);
        }
    }

    /**
     * Update the transaction status of a payment consent. In the same transaction the PSU, when
     * given, is mapped to the payment, and a revocation, when revokedBy is given, is recorded. The
     * TPP is checked only when the body names one.
     *
     * @return response holding the new status, or a response flagged with an error
     */
    @Override
    public PaymentSetupResponse updateConsentStatus(String paymentId, PaymentUpdateRequestBody updateRequestBody)
            throws ConsentMgtException {

        // A body without a TPP id skips the ownership check entirely; the response then carries a
        // null TPP id.
        String tppUniqueId = updateRequestBody.getTPPUniqueId();
        if (tppUniqueId != null && !isTPPUniqueIDIdentical(paymentId, tppUniqueId)) {
            return getErrorResponse(TPP_MISMATCH_ERROR);
        }
        try (Connection con = JDBCPersistenceManager.getInstance().getDBConnection()) {
            con.setAutoCommit(false);
            // Taken straight after autocommit is disabled, so rolling back to it undoes every
            // statement this call has run.
            Savepoint savepoint = con.setSavepoint();
            try {
                try (PreparedStatement statement = con.prepareStatement(sqlStatements.updateConsentStatus())) {
                    statement.setString(1, updateRequestBody.getStatus().toString());
                    statement.setString(2, paymentId);
                    // Zero updated rows means no consent has that id; the rollback releases the
                    // transaction before the error response is returned.
                    if (statement.executeUpdate() == 0) {
                        con.rollback(savepoint);
                        return getErrorResponse(OpenBankingConstants.NO_RECORD_FOUND_ERROR);
                    }
                }
                // The PSU mapping and the revocation record are written only when their fields are
                // set, and only after the status row was found, so they never refer to an unknown
                // payment.
                if (updateRequestBody.getPSUId() != null) {
                    try (PreparedStatement statement =
                                 con.prepareStatement(sqlStatements.storePaymentConsentMapping())) {
                        statement.setString(1, updateRequestBody.getPSUId());
                        statement.setString(2, paymentId);
                        statement.executeUpdate();
                    }
                }
                if (updateRequestBody.getRevokedBy() != null) {
                    try (PreparedStatement statement =
                                 con.prepareStatement(sqlStatements.storePaymentConsentRevocationHistory())) {
                        statement.setString(1, updateRequestBody.getRevokedBy());
                        statement.setString(2, paymentId);
                        statement.setString(3, updateRequestBody.getReason());
                        statement.executeUpdate();
                    }
                }
                // One commit covers the status change and any mapping and revocation rows, so they
                // become visible together.
                con.commit();
            } catch (SQLException e) {
                // If this rollback itself fails, its SQLException reaches the outer catch and is
                // reported as a connection error instead of the update error.
                con.rollback(savepoint);
                throw new ConsentMgtException(String.format("Error occurred while updating payment consent " +
                        "status of id '%s'", paymentId), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
        // The response is built from the request body, not re-read, so it reports the status and
        // PSU id the caller sent.
        PaymentSetupResponse response = new PaymentSetupResponse();
        response.setPaymentId(paymentId);
        response.setTPPUniqueId(tppUniqueId);
        response.setPSUId(updateRequestBody.getPSUId());
        response.setTransactionStatus(updateRequestBody.getStatus());
        return response;
    }

    /**
     * Search payment consents. Each filter fills two placeholders, a null filter is bound as NULL,
     * then the limit (11) and the offset (12).
     */
    @Override
    public List<PaymentSetupResponse> searchConsents(Integer limit, Integer offset, String psuId,
                                                     String tppUniqueId, String transactionStatus,
                                                     Timestamp fromTimestamp, Timestamp toTimestamp)
            throws ConsentMgtException {

        // A limit or offset of null fails when it is unboxed for setInt, before the query runs.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = connection.prepareStatement(
                     sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp())) {
            // Blank or whitespace-only filters become null, so they bind as NULL like an absent
            // filter; a non-blank value is bound untrimmed.
            String[] filters = {StringUtils.trimToNull(psuId) == null ? null : psuId,
                    StringUtils.trimToNull(tppUniqueId) == null ? null : tppUniqueId,
                    StringUtils.trimToNull(transactionStatus) == null ? null : transactionStatus};
            // Each value fills two consecutive placeholders: filter i uses 2i+1 and 2i+2, so psuId
            // binds 1 and 2, tppUniqueId 3 and 4, transactionStatus 5 and 6.
            for (int i = 0; i < filters.length; i++) {
                statement.setString(2 * i + 1, filters[i]);
                statement.setString(2 * i + 2, filters[i]);
            }
            Timestamp[] timestamps = {fromTimestamp, toTimestamp};
            // Timestamps continue from position 7: fromTimestamp binds 7 and 8, toTimestamp 9 and
            // 10; a missing bound is set as a typed NULL in both places.
            for (int i = 0; i < timestamps.length; i++) {
                if (timestamps[i] != null) {
                    statement.setTimestamp(2 * i + 7, timestamps[i]);
                    statement.setTimestamp(2 * i + 8, timestamps[i]);
                } else {
                    statement.setNull(2 * i + 7, Types.DATE);
                    statement.setNull(2 * i + 8, Types.DATE);
                }
            }
            // Limit and offset take the last two positions, 11 and 12, after the ten filter
            // placeholders.
            statement.setInt(11, limit);
            statement.setInt(12, offset);
            List<PaymentSetupResponse> responses = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row goes through the private mapper, which overwrites every body's
                    // start date with the row's update time.
                    responses.add(getPaymentSetupResponse(resultSet));
                }
            }
            return responses;
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while querying the database", e);
        }
    }

    /**
     * Not supported for payment consents.
     *
     * @return always null
     */
    @Override
    public List<String> getUniqueUserIds() {
        return null;
    }

    /**
     * Get the TPP ids of the stored payment consents.
     *
     * @return unique client ids
     */
    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {

        List<String> uniqueClientIds = new ArrayList<>();
        // Every row of the query is collected in order; any de-duplication comes from the query
        // itself.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = connection.prepareStatement(sqlStatements.getUniqueClientIds());
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                uniqueClientIds.add(resultSet.getString(ConsentQueryConstants.TPP_UNIQUE_ID));
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while retrieving payment client ids", e);
        }
        return uniqueClientIds;
    }

    /**
     * Maps a search row as the MSSQL and Oracle DAOs do: the update time becomes each body's start
     * date.
     */
    private PaymentSetupResponse getPaymentSetupResponse(ResultSet resultSet) throws SQLException {

        // No PSU id is passed here, so search results carry no PSU id even though
        // getConsentRequestById reads one.
        PaymentSetupResponse paymentSetupResponse = PaymentsUtil.getPaymentSetupResponse(
                resultSet.getString(ConsentQueryConstants.PAYMENT_ID),
                resultSet.getString(ConsentQueryConstants.TPP_UNIQUE_ID),
                TransactionStatusEnum.fromValue(resultSet.getString(ConsentQueryConstants.TRANSACTION_STATUS)),
                resultSet.getString(ConsentQueryConstants.REQUEST_BODY),
                resultSet.getString(ConsentQueryConstants.PAYMENT_TYPE),
                null, null, null, null, null, null, null, null, null);
        // Read as a string and copied into each body, so a bulk payment with three bodies gets the
        // same start date three times.
        String updatedTimestamp = resultSet.getString(ConsentQueryConstants.UPDATED_TIMESTAMP);
        for (PaymentInitiationRequestBody initiationRequestBody : paymentSetupResponse.getData()) {
            initiationRequestBody.setStartDate(updatedTimestamp);
        }
        return paymentSetupResponse;
    }

    /**
     * Check whether the payment is stored for the given TPP.
     */
    private boolean isTPPUniqueIDIdentical(String paymentId, String tppUniqueId) throws ConsentMgtException {

        // Any returned row counts as a match; the result depends only on whether the query finds
        // something for this id and TPP pair.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = connection.prepareStatement(sqlStatements.getMatchingTPPUniqueID())) {
            statement.setString(1, paymentId);
            statement.setString(2, tppUniqueId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while retrieving TPP-UNIQUE-ID of the payment "
                    + paymentId + ".", e);
        }
    }

    /**
     * Check whether the X-Request-ID was used within the last timeInterval minutes.
     */
    private boolean isXRequestIdDuplicate(String xRequestId, String timeInterval) throws ConsentMgtException {

        // Any row counts as a duplicate; for example a window of "5" is bound as 5 and a matching
        // X-Request-ID within it blocks creation.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = connection.prepareStatement(sqlStatements.getDuplicateXRequestIds())) {
            statement.setString(1, xRequestId);
            statement.setInt(2, Integer.parseInt(timeInterval));
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while retrieving X-Request-IDs of the last " +
                    timeInterval + " minutes.", e);
        }
    }

    private PaymentSetupResponse getErrorResponse(String errorMessage) {

        // Only the error flag and message are set; the id, status and data stay unset, so callers
        // must test the flag before reading them.
        PaymentSetupResponse response = new PaymentSetupResponse();
        response.setErrorStatus(true);
        response.setErrorMessage(errorMessage);
        return response;
    }
}
