/*
 * Runs a filtered, paged consent search for funds-confirmation data. The statement set given to
 * the constructor supplies the SQL, and searchConsents binds five optional filters plus a page
 * window to it. Each row then becomes a ComprehensiveConsentDetails through the inherited
 * getComprehensiveConsentDetails. Each call opens its own connection, statement and result set,
 * closes them through try-with-resources, and reports any SQLException as a ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.mssql;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.FundsConfirmationConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.FundsConfirmationSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;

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
 * This DAO Impl implements the DAO methods related to the Consent sql statements related to funds confirmation
 */
public class MSSQLFundsConfirmationConsentDAOImpl extends FundsConfirmationConsentDAOImpl {

    private static Log log = LogFactory.getLog(MSSQLFundsConfirmationConsentDAOImpl.class);

    public MSSQLFundsConfirmationConsentDAOImpl(FundsConfirmationSQLStatements sqlStatements) {
        super(sqlStatements);
    }

    /**
     * Limit and offset must be non-null: binding them unboxes to int, so a null throws
     * NullPointerException before the query runs.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                            String clientId, String status,
                                                            Timestamp fromTimestamp, Timestamp toTimestamp,
                                                            Boolean isExcludeExpiredConsents) throws ConsentMgtException {
        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsLst = new ArrayList<>();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Only the SQL text varies with isExcludeExpiredConsents, while the bindings below
            // stay the same, so either variant must take the same twelve placeholders in the same
            // order.
            String sql = sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp(isExcludeExpiredConsents);
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                // Every filter fills two adjacent placeholders with one value, or both with SQL
                // NULL; trimToNull treats a blank string like "  " as absent, but a non-blank
                // value is bound untrimmed.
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
                // Offset is placeholder 11 and limit is 12, the reverse of the argument order.
                // Take userId "u1", a null clientId, status "  ", a from time, no to time, offset
                // 20 and limit 10: the bindings are u1, u1, NULL, NULL, NULL, NULL, from, from,
                // NULL, NULL, 20, 10.
                preparedStatement.setInt(11, offset);
                preparedStatement.setInt(12, limit);
                // With no rows the list stays empty, so callers get an empty list, never null.
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        comprehensiveConsentDetailsLst.add(getComprehensiveConsentDetails(rs));
                    }
                }
                // The guard avoids formatting the message when debug is off; the timestamps are
                // not logged.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search account requests for query '%s', '%s', '%s', '%s', '%s' and no" +
                                    ". of rows returned %d ", userId, clientId, status, offset, limit,
                            comprehensiveConsentDetailsLst.size()));
                }
            } catch (SQLException sqlException) {
                throw new ConsentMgtException("Error occurred while querying the database",
                        sqlException);
            }
        } catch (SQLException sqlException) {
            // Reached by SQLExceptions from the connection block itself, such as one raised when
            // closing the connection. The ConsentMgtException from the inner catch is not a
            // SQLException and passes straight out.
            throw new ConsentMgtException("Error occurred while closing the database connection",
                    sqlException);
        }
        return comprehensiveConsentDetailsLst;
    }
}
