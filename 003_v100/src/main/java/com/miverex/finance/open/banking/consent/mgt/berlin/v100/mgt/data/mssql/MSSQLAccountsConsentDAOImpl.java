/*
 * Runs the MSSQL form of the account consent search. It binds optional PSU, TPP, status and
 * time-range filters, plus offset and limit, to the search statement from the inherited
 * sqlStatements. Each returned row becomes an AccountResource through AccountsUtil. All other DAO
 * operations come unchanged from AccountsConsentDAOImpl. Each call opens its own connection,
 * statement and result set, and SQL failures leave as ConsentMgtException.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.mssql;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.AccountsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.ConsentQueryConstants;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsMsSQLStatements;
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
 * MSSQL Persistence Implementation of Accounts Consent Data Access Object.
 */
public class MSSQLAccountsConsentDAOImpl extends AccountsConsentDAOImpl {

    private static Log log = LogFactory.getLog(MSSQLAccountsConsentDAOImpl.class);

    /**
     * Hands the MSSQL statement set to the base class; this class adds no state other than the
     * logger.
     */
    public MSSQLAccountsConsentDAOImpl(AccountsMsSQLStatements statements) {

        super(statements);
    }

    /**
     * Each filter fills two consecutive placeholders: 1-2 PSU, 3-4 TPP, 5-6 status, 7-8 from and
     * 9-10 to, then offset at 11 and limit at 12. The binding order here must follow the
     * placeholder order of the statement text.
     */
    @Override
    public List<AccountResource> searchConsents(Integer limit, Integer offset, String psuId,
                                                String tppId, String consentStatus, Timestamp fromTimestamp,
                                                Timestamp toTimestamp) throws ConsentMgtException {

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement preparedStatement =
                         connection.prepareStatement(sqlStatements.searchConsentsByUserIdClientIdStatusFromToTimestamp())) {

                // A null, empty or whitespace-only id counts as absent and binds SQL NULL at both
                // positions. A non-blank id is bound as given, without trimming, so " P1 " is sent
                // with its spaces.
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
                if (StringUtils.trimToNull(consentStatus) != null) {
                    preparedStatement.setString(5, consentStatus);
                    preparedStatement.setString(6, consentStatus);
                } else {
                    preparedStatement.setNull(5, Types.VARCHAR);
                    preparedStatement.setNull(6, Types.VARCHAR);
                }

                // Both time bounds are optional. A missing bound binds NULL typed as DATE at both
                // of its positions, and a present one is bound as a full timestamp.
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
                // Both Integer arguments are unboxed, so a null offset or limit throws
                // NullPointerException before the query runs. For offset 20 and limit 10, position
                // 11 receives 20 and position 12 receives 10.
                preparedStatement.setInt(12, limit);

                List<AccountResource> accountConsentResources = new ArrayList<>();

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    while (rs.next()) {
                        // One AccountResource is added per row, in result-set order. The
                        // CONSENT_STATUS column fills two consecutive arguments. ACCESS_COUNT is
                        // read with getInt, so a SQL NULL becomes 0, and each row gets its own new
                        // Links.
                        accountConsentResources.add(AccountsUtil.getAccountsResource(
                                rs.getString(ConsentQueryConstants.ACCOUNT_CONSENT),
                                rs.getString(ConsentQueryConstants.TPP_UNIQUE_ID),
                                rs.getString(ConsentQueryConstants.PSU_ID),
                                rs.getTimestamp(ConsentQueryConstants.CONSENT_STATUS_UPDATE_DATETIME),
                                rs.getString(ConsentQueryConstants.CONSENT_STATUS),
                                rs.getString(ConsentQueryConstants.CONSENT_STATUS),
                                new Links(), rs.getInt(ConsentQueryConstants.ACCESS_COUNT),
                                rs.getString(ConsentQueryConstants.PERMISSION), rs.getString(ConsentQueryConstants.CONSENT_ID)));
                    }

                    // The guard skips String.format when debug is off. The message shows the
                    // filters and paging values but not the timestamps.
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Search account requests for query '%s', '%s', '%s', '%s', '%s' and no. " +
                                        "of rows returned %d ", psuId, tppId, consentStatus, offset,
                                limit, accountConsentResources.size()));
                    }
                    // No matching rows gives an empty list, not null. The result set, statement
                    // and connection are all closed after this value is taken.
                    return accountConsentResources;
                }
            } catch (SQLException e) {
                // Catches SQLExceptions from preparing, binding, executing or reading, and from
                // closing the statement or result set.
                throw new ConsentMgtException("Error occurred while querying the database", e);
            }
        } catch (SQLException e) {
            // Catches SQLExceptions raised outside the inner try, such as when the connection is
            // closed.
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }

    }
}
