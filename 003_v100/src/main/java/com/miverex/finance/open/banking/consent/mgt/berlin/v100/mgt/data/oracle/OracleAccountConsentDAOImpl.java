/*
 * Provides the Oracle version of the account consent search used in place of the one in
 * AccountsConsentDAOImpl. searchConsents gets a connection from the JDBCPersistenceManager
 * singleton and prepares the search query held in the inherited sqlStatements. It binds the
 * optional filters and the paging values, runs the query and turns each row into an
 * AccountResource through AccountsUtil. Try-with-resources closes the connection, statement and
 * result set, and any SQLException is rethrown wrapped in a ConsentMgtException.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.oracle;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.AccountsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsOracleStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.util.AccountsUtil;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Links;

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
 * OracleAccountConsentDAOImpl
 */
public class OracleAccountConsentDAOImpl extends AccountsConsentDAOImpl {

    /**
     * Static, so every instance shares it; it is used only for the guarded debug message at the
     * end of a search.
     */
    private static Log log = LogFactory.getLog(OracleAccountConsentDAOImpl.class);

    /**
     * Passes the Oracle statement set to the superclass; searchConsents reads its query text from
     * the inherited sqlStatements.
     */
    public OracleAccountConsentDAOImpl(AccountsOracleStatements sqlStatements) {
        super(sqlStatements);
    }

    /**
     * Searches account consents matching the given filters, with paging.
     *
     * @throws ConsentMgtException if querying the database or closing the connection fails
     */
    @Override
    public List<AccountResource> searchConsents(Integer limit, Integer offset, String psuId, String tppUniqueId,
                                                String status, Timestamp fromTimestamp, Timestamp toTimestamp)
            throws ConsentMgtException {
        // The outer catch handles SQLExceptions raised while getting or closing the connection;
        // errors from preparing, binding or running the query go to the inner catch.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sqlStatements
                    .searchConsentsByUserIdClientIdStatusFromToTimestamp())) {
                // Each string filter fills two consecutive placeholders with the same value (psuId
                // uses 1 and 2). A null, empty or whitespace-only value binds SQL NULL to both.
                // Any other value is bound untrimmed, so " alice" keeps its leading space.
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
                if (StringUtils.trimToNull(status) != null) {
                    preparedStatement.setString(5, status);
                    preparedStatement.setString(6, status);
                } else {
                    preparedStatement.setNull(5, Types.VARCHAR);
                    preparedStatement.setNull(6, Types.VARCHAR);
                }
                // Timestamps have no blank case: only null binds NULL, typed as DATE, to 7 and 8
                // (from) or 9 and 10 (to).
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
                // Offset binds before limit. Both are unboxed here, so a null for either throws
                // NullPointerException before the query runs.
                preparedStatement.setInt(11, offset);
                preparedStatement.setInt(12, limit);

                // Returned empty, not null, when no row matches.
                List<AccountResource> accountResources = new ArrayList<>();
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        // Adds one AccountResource per row in result-set order, each with a new
                        // Links object.
                        accountResources.add(
                                AccountsUtil.getAccountsResource(
                                        resultSet.getString("ACCOUNT_CONSENT"),
                                        resultSet.getString("TPP_UNIQUE_ID"),
                                        resultSet.getString("PSU_ID"),
                                        resultSet.getTimestamp("CONSENT_STATUS_UPDATE_DATETIME"),
                                        resultSet.getString("CONSENT_STATUS"),
                                        resultSet.getString("CONSENT_STATUS"),
                                        new Links(),
                                        resultSet.getInt("ACCESS_COUNT"),
                                        resultSet.getString("ACCOUNT_PERMISSIONS"),
                                        resultSet.getString("CONSENT_ID")));
                    }
                }
                // The guard skips building the message when debug is off; the message logs the
                // filters and paging values but not the timestamps.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Search account requests for query '%s', '%s', '%s', '%s', '%s' " +
                            "and no. of rows returned %d ", psuId, tppUniqueId, status, offset, limit, accountResources
                            .size()));
                }
                return accountResources;
            } catch (SQLException e) {
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
    }

}
