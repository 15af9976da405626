/*
 * Provides two account-consent searches backed by the Oracle statement set handed to the
 * constructor. searchConsents binds five optional filters and a page window into one query and
 * maps each row with the inherited getComprehensiveConsentDetails, wrapping every SQLException in
 * a ConsentMgtException. searchConsentByUserId first insists on a user id. It then hands the SQL,
 * the user id and the page window to the inherited getComprehensiveConsents and returns the list
 * passed to it.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.oracle;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.AccountsConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.AccountsOracleSQLStatements;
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
 * This DAO implementation implements the DAO methods related to the Consent sql statements related to accounts
 */
public class OracleAccountsConsentDAOImpl extends AccountsConsentDAOImpl {

    private static Log log = LogFactory.getLog(OracleAccountsConsentDAOImpl.class);

    public OracleAccountsConsentDAOImpl(AccountsOracleSQLStatements sqlStatements) {
        super(sqlStatements);
    }

    /**
     * Neither limit nor offset may be null, because setInt unboxes them and a null would throw
     * NullPointerException.
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                            String clientId, String status, Timestamp fromTimestamp,
                                                            Timestamp toTimestamp, Boolean isExcludeExpiredConsents)
            throws ConsentMgtException {
        List<ComprehensiveConsentDetails> lstComprehensiveConsentDetails = new ArrayList<>();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // isExcludeExpiredConsents only chooses the SQL text; since the same twelve values are
            // bound either way, both variants need matching placeholders.
            String sql = sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp(isExcludeExpiredConsents);
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                // Each optional filter takes two adjacent placeholders, both set to the value or
                // both to SQL NULL. trimToNull makes a blank value such as " " count as missing,
                // while a non-blank one keeps its surrounding spaces.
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
                // Binding order is offset then limit, opposite to the signature; offset 0 and
                // limit 25 put 0 into placeholder 11 and 25 into 12.
                preparedStatement.setInt(11, offset);
                preparedStatement.setInt(12, limit);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        lstComprehensiveConsentDetails.add(getComprehensiveConsentDetails(rs));
                    }
                }
                // Debug output reports the text filters, offset, limit and row count, but omits
                // both timestamps.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search account requests for query '%s', '%s', '%s', '%s', '%s' and no" +
                                    ". of rows returned %d ", userId, clientId, status, offset, limit,
                            lstComprehensiveConsentDetails.size()));
                }
            } catch (SQLException sqlException) {
                // Wraps failures in preparing, binding, executing or reading rows, keeping the
                // SQLException as cause.
                throw new ConsentMgtException("Error occurred while querying the database",
                        sqlException);
            }
        } catch (SQLException sqlException) {
            // Only SQLExceptions outside the inner block land here, for instance from closing the
            // connection.
            throw new ConsentMgtException("Error occurred while closing the database connection",
                    sqlException);
        }
        return lstComprehensiveConsentDetails;
    }

    /**
     * All related account consents for an user are returned.
     *
     * @param limit maximum no of data required
     * @param offset from where the data shall be retrieved
     * @param userId user id
     * @return returns a List consent result of consents
     * @throws ConsentMgtException if the user id is empty
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset,
                                                                   String userId) throws ConsentMgtException {
        List<ComprehensiveConsentDetails> comprehensiveConsentDetailsList = new ArrayList<>();

        // isEmpty rejects only null and "", so a whitespace-only id like " " passes, unlike
        // searchConsents where trimToNull treats it as no filter.
        if (StringUtils.isEmpty(userId)) {
            // The exception is raised before any connection is opened.
            throw new ConsentMgtException("BAD_REQUEST", "User Id should be submitted in order to proceed.");
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Searching consents by user Id : " + userId);
            }
            String getConsentSearchSql = sqlStatements.searchConsentsByUserId();
            // Offset is passed before limit. The list is handed to the helper and this same
            // instance is returned, so the result holds whatever the helper adds.
            getComprehensiveConsents(userId, comprehensiveConsentDetailsList, getConsentSearchSql, offset, limit);
        }
        return comprehensiveConsentDetailsList;
    }
}
