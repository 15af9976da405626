package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.AccountsSQLStatements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.util.AccountsUtil;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence.JDBCPersistenceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for {@link AccountsConsentDAO} to handle database operations.
 */
public class AccountsConsentDAOImpl implements AccountsConsentDAO {
    // Initializes the Log class.
    private static Log log = LogFactory.getLog(AccountsConsentDAOImpl.class);
    /**
     * SQL text comes from the injected AccountsSQLStatements. This class fixes only the parameter
     * positions, so each statement must list its placeholders in the binding order used below.
     */
    private AccountsSQLStatements sqlStatements;

    public AccountsConsentDAOImpl(AccountsSQLStatements sqlStatements) {
        this.sqlStatements = sqlStatements;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void storeAccountConsent(AccountConsentRequest accountConsentRequest)
            throws ConsentMgtException {
        // Create a connection to the database.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Disable auto-commit.
            connection.setAutoCommit(false);

            // Create a savepoint
            Savepoint savepoint = connection.setSavepoint();

            // The savepoint is taken right after auto-commit is turned off, so rolling back to it
            // discards everything storeConsent did on this connection.
            try {
                // Insert the consent to the database and commit the changes.
                storeConsent(connection, accountConsentRequest);
                // Commit happens only after the insert returns. A failure before this point leaves
                // nothing committed.
                connection.commit();

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Account consent received from client id: '%s' and  '%s' saved",
                        accountConsentRequest.getTppUniqueId(), accountConsentRequest.getPsuId()));
                }
            } catch (SQLException e) {
                // Rollback the transaction if any of the queries fail.
                connection.rollback(savepoint);

                // ConsentMgtException is not an SQLException, so the outer catch lets it pass
                // unchanged. The try-with-resources still closes the connection.
                throw new ConsentMgtException(
                        String.format("Error occurred while inserting account consents data from client id: '%s' " +
                                        "and psu id: '%s'",
                                accountConsentRequest.getTppUniqueId(), accountConsentRequest.getPsuId()), e);
            }
        } catch (SQLException e) {
            // Reached for failures outside the inner block, such as obtaining the connection,
            // disabling auto-commit or creating the savepoint.
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void updateAccuntConsent(AccountConsentRequest accountConsentRequest) throws ConsentMgtException {
        // Create a connection to the database.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Disable auto-commit.
            connection.setAutoCommit(false);

            // Create a savepoint
            Savepoint savepoint = connection.setSavepoint();

            // Same transaction pattern as storeAccountConsent: commit on success, roll back to the
            // savepoint on SQLException.
            try {
                // Update the consent in the database and commit the changes.
                updateConsent(connection, accountConsentRequest);
                connection.commit();

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Account consent received from client id: '%s' and  '%s' updated",
                            accountConsentRequest.getTppUniqueId(), accountConsentRequest.getPsuId()));
                }
            } catch (SQLException e) {
                // Rollback the transaction if any of the queries fail.
                connection.rollback(savepoint);

                throw new ConsentMgtException(
                        String.format("Error occurred while updating account consents data from client id: '%s' " +
                                        "and psu id: '%s'",
                                accountConsentRequest.getTppUniqueId(), accountConsentRequest.getPsuId()), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountConsent getAccountConsent(AccountConsentIdentifier consentIdentifiers)
            throws ConsentMgtException {

        // Create a connection to the database.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // The guard avoids the String.format cost when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug(String.format("Account consent get request received from client id: '%s' and  '%s'",
                        consentIdentifiers.getTppUniqueId(), consentIdentifiers.getPsuId()));
            }

            // The PSU id goes first and the TPP id second, matching getConsent's parameter order.
            // The result is null when no row matches.
            return getConsent(connection, consentIdentifiers.getPsuId(), consentIdentifiers.getTppUniqueId());
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }

    /**
     * Inserts the account consent into the database table.
     *
     * @param connection      Database connection.
     * @param accountConsentRequest Account consent request.
     * @throws SQLException               Error occurred during database operation.
     */
    private void storeConsent(Connection connection,
                              AccountConsentRequest accountConsentRequest) throws SQLException {
        // No transaction handling is set up here; the caller owns commit and rollback on this
        // connection.
        String storeConsentSql = this.sqlStatements.storeAccountConsent();

        try (PreparedStatement storeConsentStmt = connection.prepareStatement(storeConsentSql)) {
            // The insert binds PSU id, TPP id and consent JSON, in that order.
            storeConsentStmt.setString(1, accountConsentRequest.getPsuId());
            storeConsentStmt.setString(2, accountConsentRequest.getTppUniqueId());
            storeConsentStmt.setString(3, AccountsUtil.toJSON(accountConsentRequest.getAccountConsent()));

            storeConsentStmt.executeUpdate();
        }
    }

    /**
     * This method will update the account consent in the database table for the given PSU and TPP.
     *
     * @param connection            db connection to be used
     * @param accountConsentRequest account consent request to be updated
     * @throws SQLException exception thrown if the query fails
     */
    private void updateConsent(Connection connection,
                               AccountConsentRequest accountConsentRequest) throws SQLException {
        String updateConsentSql = this.sqlStatements.updateAccountConsent();

        try (PreparedStatement updateConsentStmt = connection.prepareStatement(updateConsentSql)) {
            // The update binds the consent JSON first, then the PSU and TPP ids that select the
            // row.
            updateConsentStmt.setString(1, AccountsUtil.toJSON(accountConsentRequest.getAccountConsent()));
            updateConsentStmt.setString(2, accountConsentRequest.getPsuId());
            updateConsentStmt.setString(3, accountConsentRequest.getTppUniqueId());

            updateConsentStmt.executeUpdate();
        }
    }

    /**
     * <p>
     * Helper Method to retrieve a specific account consent.
     * </p>
     *
     * @param connection    Database connection.
     * @param psuId         PSU to which the consent belongs to.
     * @param tppUniqueId   TPP to which the consent belongs to.
     * @return Account consent against the specified PSU and TPP.
     */
    private AccountConsent getConsent(Connection connection, String psuId, String tppUniqueId)
            throws ConsentMgtException {

        // This is a read-only lookup, so auto-commit is left as the connection provides it.
        String getConsentSql = this.sqlStatements.getAccountConsent();

        try (PreparedStatement getConsentStmt = connection.prepareStatement(getConsentSql)) {
            getConsentStmt.setString(1, psuId);
            getConsentStmt.setString(2, tppUniqueId);
            try (ResultSet rs = getConsentStmt.executeQuery()) {
                // Only the first matching row is read. Any further rows for the same PSU and TPP
                // are ignored.
                if (rs.next()) {
                    // The column is read by label, so the query must return a column named
                    // ACCOUNT_CONSENT.
                    return AccountsUtil.fromJSONtoAccountConsent(rs.getString(ConsentQueryConstants.ACCOUNT_CONSENT));
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("No consent records found for the given PSU - '%s' and TPP - '%s'",
                                psuId, tppUniqueId));
                    }

                    // Null means no consent is stored for this PSU and TPP, and callers must check
                    // for it.
                    return null;
                }
            } catch (SQLException e) {
                // This catch covers executing the query and reading the result. The outer catch
                // covers preparing and binding the statement.
                throw new ConsentMgtException(
                        String.format("Error occurred while retrieving account consent for the given PSU - '%s' and " +
                                "TPP - '%s'", psuId, tppUniqueId), e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while connecting to the database", e);
        }
    }
}
