/*
 * Runs the MSSQL form of the payment consent search. searchConsents binds optional PSU, TPP,
 * payment status and time-range filters, plus offset and limit, to the search statement from the
 * inherited sqlStatements. It passes each row to getPaymentSetupResponse, which builds a
 * PaymentSetupResponse through PaymentsUtil and then sets each entry's start date to the row's
 * update time. Other payment DAO operations are inherited from PaymentsConsentDAOImpl, and SQL
 * failures leave as ConsentMgtException.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.mssql;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.ConsentQueryConstants;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.PaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsMsSQLStatements;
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
 * MSSQL Persistence Implementation of Payments Consent Data Access Object.
 */
public class MSSQLPaymentsConsentDAOImpl extends PaymentsConsentDAOImpl {

    private static Log log = LogFactory.getLog(MSSQLPaymentsConsentDAOImpl.class);

    /**
     * Passes the MSSQL payment statement set to the base class, which supplies the sqlStatements
     * used below.
     */
    public MSSQLPaymentsConsentDAOImpl(PaymentsMsSQLStatements statements) {
        super(statements);
    }


    /**
     * Placeholders come in pairs: 1-2 PSU, 3-4 TPP, 5-6 payment status, 7-8 from and 9-10 to.
     * Offset is bound at 11 and limit at 12, so the bind order must follow the statement text.
     */
    @Override
    public List<PaymentSetupResponse> searchConsents(Integer limit, Integer offset,
                                                     String psuId, String tppId, String paymentStatus,
                                                     Timestamp fromTimestamp, Timestamp toTimestamp)
            throws ConsentMgtException {

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {

            try (PreparedStatement preparedStatement =
                         connection.prepareStatement(sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp())){

                // A blank PSU or TPP id binds NULL at both positions. A non-blank id is bound
                // untrimmed.
                if (StringUtils.trimToNull(psuId) != null) {
                    preparedStatement.setString(1, psuId);
                    preparedStatement.setString(2, psuId);
                } else {
                    preparedStatement.setNull(1, Types.VARCHAR);
                    preparedStatement.setNull(2, Types.VARCHAR);
                }

                if (StringUtils.trimToNull(tppId) != null) {
                    preparedStatement.setString(3, tppId);
                    preparedStatement.setString(4, tppId);
                } else {
                    preparedStatement.setNull(3, Types.VARCHAR);
                    preparedStatement.setNull(4, Types.VARCHAR);
                }

                // status of the consent to be searched
                if (StringUtils.trimToNull(paymentStatus) != null) {
                    // The payment status text goes in as given. Blank text binds NULL at positions
                    // 5 and 6.
                    preparedStatement.setString(5, paymentStatus);
                    preparedStatement.setString(6, paymentStatus);
                } else {
                    preparedStatement.setNull(5, Types.VARCHAR);
                    preparedStatement.setNull(6, Types.VARCHAR);
                }

                // A missing bound binds NULL typed as DATE at both positions. A present bound is
                // bound as a timestamp.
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

                // pagination implementation
                preparedStatement.setInt(11, offset);
                // Unboxing a null offset or limit throws NullPointerException here, before any
                // query is sent.
                preparedStatement.setInt(12, limit);

                List<PaymentSetupResponse> paymentConsentResources = new ArrayList<>();

                try (ResultSet resultSet = preparedStatement.executeQuery()) {

                    while (resultSet.next()) {
                        // Rows are mapped one by one in result-set order. An SQLException thrown
                        // while mapping reaches the inner catch.
                        paymentConsentResources.add(getPaymentSetupResponse(resultSet));
                    }

                    // The guarded debug line formats the filters, offset, limit and row count only
                    // when debug is on.
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Search payment requests for query '%s', '%s', '%s', '%s', '%s' and no. " +
                                        "of rows returned %d ", psuId, tppId, paymentStatus, offset,
                                limit, paymentConsentResources.size()));
                    }

                    // No matching rows gives an empty list. All three JDBC resources close once
                    // this value is taken.
                    return paymentConsentResources;
                }
            } catch (SQLException e) {
                // Catches SQLExceptions from preparing, binding, executing, reading, mapping, or
                // closing the statement or result set.
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }
        } catch (SQLException e) {
            // Catches SQLExceptions raised outside the inner try, such as when the connection is
            // closed.
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }


    }

    /**
     * Builds one response from the current row without moving the cursor. The caller's loop owns
     * next().
     */
    private PaymentSetupResponse getPaymentSetupResponse(ResultSet resultSet) throws SQLException {
        // The transaction status text is turned into the enum before any other column is read.
        TransactionStatusEnum status = TransactionStatusEnum.fromValue(
                resultSet.getString(ConsentQueryConstants.TRANSACTION_STATUS));

        String paymentId = resultSet.getString(ConsentQueryConstants.PAYMENT_ID);
        String requestBody = resultSet.getString(ConsentQueryConstants.REQUEST_BODY);
        String clientId = resultSet.getString(ConsentQueryConstants.TPP_UNIQUE_ID);
        String paymentType = resultSet.getString(ConsentQueryConstants.PAYMENT_TYPE);
        // The update time is read as text because it is copied into the string start-date field
        // below. Its format is whatever the driver's getString returns for that column.
        String updatedTimestamp = resultSet.getString(ConsentQueryConstants.UPDATED_TIMESTAMP);

        // Only the id, client, status, body and type come from the row. The nine arguments after
        // them are passed as null.
        PaymentSetupResponse paymentSetupResponse = PaymentsUtil.getPaymentSetupResponse(paymentId,
                clientId, status, requestBody, paymentType,
                null,null, null, null, null, null,
                null, null, null);

        // Every request body in the response gets the row's update time as its start date. This
        // replaces any start date PaymentsUtil set while building the response.
        for (PaymentInitiationRequestBody initiationRequestBody : paymentSetupResponse.getData()) {
            initiationRequestBody.setStartDate(updatedTimestamp);
        }
        return paymentSetupResponse;
    }
}
