/*
 * Chooses, for each consent type, which data-access object and SQL statement set to use by reading
 * the JDBC driver name from a live connection. Each static factory method opens its own connection
 * from JDBCPersistenceManager, reads the name, closes the connection through try-with-resources
 * and returns a new DAO. Nothing is cached, so every call costs one connection. MySQL, H2, DB2 and
 * PostgreSQL drivers share the generic implementation and statements, while MS SQL and Oracle
 * drivers get dialect-specific classes. An unrecognised driver, or an SQLException from opening,
 * querying or closing the connection, comes out as ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.persistence;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.data.AccountsConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.data.AccountsConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.FundsConfirmationConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.data.FundsConfirmationConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.PaymentsConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.data.PaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.AccountsMssqlSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.AccountsOracleSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.AccountsSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.FundsConfirmationMssqlSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.FundsConfirmationOracleSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.FundsConfirmationSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.PaymentsMssqlSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.PaymentsOracleSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.constants.PaymentsSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.data.mssql.MSSQLAccountsConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.mssql.MSSQLFundsConfirmationConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.mssql.MSSQLPaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.oracle.OracleAccountsConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.oracle.OracleFundsConfirmationConsentDAOImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.data.oracle.OraclePaymentsConsentDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every field and method is static, so the class is used without creating an instance.
 */
public class ConsentStoreInitializer {
    private static Log log = LogFactory.getLog(com.miverex.finance.open.banking.uk.consent.mgt.persistence.
            ConsentStoreInitializer.class);
    /**
     * These are substrings looked for in the driver name. String.contains is case-sensitive, so a
     * driver reporting "mysql" in lower case matches none of them and ends in the unhandled-driver
     * exception.
     */
    private static final String MYSQL = "MySQL";
    private static final String H2 = "H2";
    private static final String DB2 = "DB2";
    /**
     * MICROSOFT and MS_SQL are alternatives, and either one leads to the MSSQL DAO classes.
     */
    private static final String MICROSOFT = "Microsoft";
    private static final String MS_SQL = "MS SQL";
    private static final String POSTGRE = "PostgreSQL";
    private static final String ORACLE = "Oracle";

    /**
     * Method to initialize AccountsConsentDAO.
     *
     * @return the accounts consent DAO matching the database driver
     * @throws ConsentMgtException - consent mgt exception
     */
    public static AccountsConsentDAO initializeAccountsConsentDAO() throws ConsentMgtException {

        // The connection is used only to read metadata. It is closed as the try block exits, on
        // the return paths too, and the returned DAO is built from statements alone, never from
        // this connection.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // getDriverName gives the driver's own name, not the database product name, so
            // matching depends on how the driver describes itself.
            String dbProductName = connection.getMetaData().getDriverName();

            // The checks run in this order and the first substring found wins. For example,
            // "PostgreSQL JDBC Driver" contains none of MySQL, H2, DB2, MS SQL or Microsoft, so it
            // reaches the POSTGRE branch and gets the generic DAO.
            if (dbProductName.contains(MYSQL)) {
                return new AccountsConsentDAOImpl(new AccountsSQLStatements());
            } else if (dbProductName.contains(H2)) {
                return new AccountsConsentDAOImpl(new AccountsSQLStatements());
            } else if (dbProductName.contains(DB2)) {
                return new AccountsConsentDAOImpl(new AccountsSQLStatements());
            } else if (dbProductName.contains(MS_SQL) || dbProductName.contains(MICROSOFT)) {
                return new MSSQLAccountsConsentDAOImpl(new AccountsMssqlSQLStatements());
            } else if (dbProductName.contains(POSTGRE)) {
                return new AccountsConsentDAOImpl(new AccountsSQLStatements());
            } else if (dbProductName.contains(ORACLE)) {
                return new OracleAccountsConsentDAOImpl(new AccountsOracleSQLStatements());
            } else {
                // Because this is thrown inside the try, the connection is still closed before the
                // exception leaves the method.
                throw new ConsentMgtException("Unhandled DB driver: " + dbProductName + " detected : ");
            }
        } catch (SQLException e) {
            // Failures from getting the connection, reading its metadata or closing it are wrapped
            // here, with the SQLException kept as the cause.
            throw new ConsentMgtException("Error while getting the database connection : ", e);
        }

    }

    /**
     * Method to initialize PaymentsConsentDAO.
     *
     * @return the payments consent DAO matching the database driver
     * @throws ConsentMgtException - consent mgt exception
     */
    public static PaymentsConsentDAO initializePaymentsConsentDAO() throws ConsentMgtException {

        // This opens a fresh connection, separate from the one in initializeAccountsConsentDAO, so
        // calling all three initializers uses three connections in turn.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String dbProductName = connection.getMetaData().getDriverName();

            if (dbProductName.contains(MYSQL)) {
                return new PaymentsConsentDAOImpl(new PaymentsSQLStatements());
            } else if (dbProductName.contains(H2)) {
                return new PaymentsConsentDAOImpl(new PaymentsSQLStatements());
            } else if (dbProductName.contains(DB2)) {
                return new PaymentsConsentDAOImpl(new PaymentsSQLStatements());
            } else if (dbProductName.contains(MS_SQL) || dbProductName.contains(MICROSOFT)) {
                return new MSSQLPaymentsConsentDAOImpl(new PaymentsMssqlSQLStatements());
            } else if (dbProductName.contains(POSTGRE)) {
                return new PaymentsConsentDAOImpl(new PaymentsSQLStatements());
            } else if (dbProductName.contains(ORACLE)) {
                return new OraclePaymentsConsentDAOImpl(new PaymentsOracleSQLStatements());
            } else {
                throw new ConsentMgtException("Unhandled DB driver: " + dbProductName + " detected");
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error while getting the database connection : ", e);
        }

    }

    /**
     * Method to initialize FundsConfirmationConsentDAO.
     *
     * @return the funds confirmation consent DAO matching the database driver
     * @throws ConsentMgtException - consent mgt exception
     */
    public static FundsConfirmationConsentDAO initializeFundsConfirmationConsentDAO() throws ConsentMgtException {

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String dbProductName = connection.getMetaData().getDriverName();

            // The branch order and mapping match the other two initializers, so a given driver
            // gets the same dialect for accounts, payments and funds confirmation.
            if (dbProductName.contains(MYSQL)) {
                return new FundsConfirmationConsentDAOImpl(new FundsConfirmationSQLStatements());
            } else if (dbProductName.contains(H2)) {
                return new FundsConfirmationConsentDAOImpl(new FundsConfirmationSQLStatements());
            } else if (dbProductName.contains(DB2)) {
                return new FundsConfirmationConsentDAOImpl(new FundsConfirmationSQLStatements());
            } else if (dbProductName.contains(MS_SQL) || dbProductName.contains(MICROSOFT)) {
                return new MSSQLFundsConfirmationConsentDAOImpl(new FundsConfirmationMssqlSQLStatements());
            } else if (dbProductName.contains(POSTGRE)) {
                return new FundsConfirmationConsentDAOImpl(new FundsConfirmationSQLStatements());
            } else if (dbProductName.contains(ORACLE)) {
                // Oracle drivers get the Oracle funds confirmation DAO with the Oracle statement
                // set instead of the generic class.
                return new OracleFundsConfirmationConsentDAOImpl(
                        new FundsConfirmationOracleSQLStatements());
            } else {
                throw new ConsentMgtException("Unhandled DB driver: " + dbProductName + " detected : ");
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error while getting the database connection : ", e);
        }

    }
}
