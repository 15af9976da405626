/*
 * Provides the Oracle version of the payment consent search used in place of the one in
 * PaymentsConsentDAOImpl. searchConsents gets a connection from the JDBCPersistenceManager
 * singleton and prepares the search query from the inherited sqlStatements. It binds each optional
 * filter twice, then the offset and limit, and hands each row to getPaymentSetupResponse. That
 * helper builds the response through PaymentsUtil and then sets the row's update time as the start
 * date of every request body. Every SQLException is rethrown wrapped in a ConsentMgtException.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.oracle;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.PaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsOracleStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.util.PaymentsUtil;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.TransactionStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OraclePaymentsConsentDAOImpl
 */
public class OraclePaymentsConsentDAOImpl extends PaymentsConsentDAOImpl {
    /**
     * Static and shared; it is used only for the guarded debug message in searchConsents.
     */
    private static Log log = LogFactory.getLog(OraclePaymentsConsentDAOImpl.class);

    /**
     * Hands the Oracle payment statement set to the superclass; searchConsents takes its query
     * from the inherited sqlStatements.
     */
    public OraclePaymentsConsentDAOImpl(PaymentsOracleStatements sqlStatements) {
        super(sqlStatements);
    }

    /**
     * Implementation of {@link PaymentsConsentDAOImpl#searchConsents(Integer, Integer, String,
     * String, String, Timestamp, Timestamp)}
     */
    @Override
    public List<PaymentSetupResponse> searchConsents(Integer limit, Integer offset, String psuId, String tppUniqueId,
                                                     String transactionStatus, Timestamp fromTimestamp, Timestamp
                                                                 toTimestamp)
            throws ConsentMgtException {
        // SQLExceptions from getting or closing the connection reach the outer catch; failures
        // inside the query block are wrapped by the inner catch first.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sqlStatements
                    .searchConsentsByUserIdClientIdStatusFromToTimestamp())) {
                // Every filter fills two consecutive placeholders with one value. A null, empty or
                // whitespace-only string binds SQL NULL to both, and any other value is bound as
                // given, untrimmed. For example, a psuId of "   " binds NULL to 1 and 2.
                if (StringUtils.trimToNull(psuId) != null) {
                    preparedStatement.setString(1, psuId);
                    preparedStatement.setString(2, psuId);
                } else {
                    preparedStatement.setNull(1, Types.VARCHAR);
                    preparedStatement.setNull(2, Types.VARCHAR);
                }
                if (StringUtils.trimToNull(tppUniqueId) != null) {
                    preparedStatement.setString(3, tppUniqueId);
                    preparedStatement.setString(4, tppUniqueId);
                } else {
                    preparedStatement.setNull(3, Types.VARCHAR);
                    preparedStatement.setNull(4, Types.VARCHAR);
                }
                // The transaction status filter fills positions 5 and 6 and follows the same
                // blank-to-NULL rule.
                if (StringUtils.trimToNull(transactionStatus) != null) {
                    preparedStatement.setString(5, transactionStatus);
                    preparedStatement.setString(6, transactionStatus);
                } else {
                    preparedStatement.setNull(5, Types.VARCHAR);
                    preparedStatement.setNull(6, Types.VARCHAR);
                }
                // Only a null timestamp binds NULL, typed as DATE. From uses positions 7 and 8, to
                // uses 9 and 10.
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
                // Offset goes to 11 and limit to 12. Unboxing means a null for either throws
                // NullPointerException before the query runs.
                preparedStatement.setInt(11, offset);
                preparedStatement.setInt(12, limit);

                // Comes back empty, never null, when the query returns no rows.
                List<PaymentSetupResponse> paymentSetupResponses = new ArrayList<>();
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        // Reads the current row only, so it must be called after next() has
                        // returned true.
                        paymentSetupResponses.add(getPaymentSetupResponse(resultSet));
                    }
                }
                // Skips the format call unless debug is on; the timestamps are not included in the
                // message.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search payment requests for query '%s', '%s', '%s', '%s', '%s' " +
                            "and no. of rows returned %d ", psuId, tppUniqueId, transactionStatus, offset, limit,
                            paymentSetupResponses.size()));
                }
                return paymentSetupResponses;
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
    }

    /**
     * Builds a payment setup response from the current result set row, using the update time as start date.
     *
     * @param resultSet result set positioned on the row to read
     * @return PaymentSetupResponse
     * @throws SQLException if reading the row fails
     */
    private PaymentSetupResponse getPaymentSetupResponse(ResultSet resultSet) throws SQLException {
        // Reads the columns of the row the cursor is on; the transaction status text is turned
        // into the enum by TransactionStatusEnum.fromValue.
        TransactionStatusEnum status = TransactionStatusEnum.fromValue(resultSet.getString("TRANSACTION_STATUS"));
        String paymentID = resultSet.getString("PAYMENT_ID");
        String request = resultSet.getString("REQUEST_BODY");
        String tppUniqueID = resultSet.getString("TPP_UNIQUE_ID");
        String paymentType = resultSet.getString("PAYMENT_TYPE");
        // Read as a string rather than a Timestamp, so it is copied into the start date in
        // whatever text form the driver returns.
        String updateTime = resultSet.getString("UPDATED_TIMESTAMP");
        // Supplies only the ID, TPP identifier, status, raw request body and payment type; the
        // nine remaining arguments are passed as null.
        PaymentSetupResponse paymentSetupResponse = PaymentsUtil.getPaymentSetupResponse(paymentID, tppUniqueID, status,
                request, paymentType, null, null, null, null, null, null, null, null, null);
        // Sets the same update time as the start date on every request body in the response data,
        // overwriting any start date built from the request body.
        for (PaymentInitiationRequestBody requestBody : paymentSetupResponse.getData()) {
            requestBody.setStartDate(updateTime);
        }
        return paymentSetupResponse;
    }

}
