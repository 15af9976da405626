/*
 * Builds the data access objects for payment and account consents by opening one connection from
 * the JDBCPersistenceManager singleton, reading its JDBC metadata and picking the matching SQL
 * statement classes. The connection is used only for this detection and is closed by
 * try-with-resources before the DAO reaches the caller; the DAO receives statements, not the
 * connection. Each factory tests names with substring checks in a fixed order and throws
 * ConsentMgtException when none match.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.AccountsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.AccountsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.PaymentsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.PaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.mssql.MSSQLPaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.AccountsH2Statements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.AccountsMsSQLStatements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.AccountsMySQLStatements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.AccountsOracleStatements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.PaymentsDB2Statements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.PaymentsH2Statements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.PaymentsMsSQLStatements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.PaymentsMySQLStatements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.PaymentsOracleStatements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.PaymentsPostgreStatements;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * To create and initialize ConsentStore.
 */
public class ConsentStoreInitializer {

    private static Log log = LogFactory.getLog(ConsentStoreInitializer.class);

    /**
     * Matched with case-sensitive contains, so the exact capitalisation of these strings decides
     * which branch is taken.
     */
    private static final String MYSQL = "MySQL";
    private static final String H2 = "H2";
    private static final String DB2 = "DB2";
    private static final String MICROSOFT = "Microsoft";
    private static final String MS_SQL = "MS SQL";
    private static final String POSTGRE = "PostgreSQL";
    private static final String ORACLE = "Oracle";

    /**
     * The first matching test wins, so a driver name containing both the MYSQL and H2 strings gets
     * the MySQL statements. Only the MS_SQL or MICROSOFT branch builds the MSSQL-specific DAO;
     * every other branch uses PaymentsConsentDAOImpl.
     */
    public static PaymentsConsentDAO initializePaymentsConsentDAO() throws ConsentMgtException {
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {

            String driverName = connection.getMetaData().getDriverName();

            if (driverName.contains(MYSQL)) {
                return new PaymentsConsentDAOImpl(new PaymentsMySQLStatements());
            } else if (driverName.contains(H2)) {
                return new PaymentsConsentDAOImpl(new PaymentsH2Statements());
            } else if (connection.getMetaData().getDatabaseProductName().contains(DB2)) {
                return new PaymentsConsentDAOImpl(new PaymentsDB2Statements());
            } else if (driverName.contains(MS_SQL) || driverName.contains(MICROSOFT)) {
                return new MSSQLPaymentsConsentDAOImpl(new PaymentsMsSQLStatements());
            } else if (driverName.contains(POSTGRE)) {
                return new PaymentsConsentDAOImpl(new PaymentsPostgreStatements());
            } else if (driverName.contains(ORACLE)) {
                return new PaymentsConsentDAOImpl(new PaymentsOracleStatements());
            } else {
                throw new ConsentMgtException("Unhandled DB driver: " + driverName + " detected");
            }

        } catch (SQLException e) {
            throw new ConsentMgtException("Error while getting the database connection : ", e);
        }
    }

    /**
     * Same detection for account consents with fewer branches: only the MYSQL, H2, MS_SQL or
     * MICROSOFT and ORACLE names match, the product name is never read, and every branch uses
     * AccountsConsentDAOImpl. For example, a driver name containing PostgreSQL reaches the else
     * branch and throws.
     */
    public static AccountsConsentDAO initializeAccountsConsentDAO() throws ConsentMgtException {
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {

            String driverName = connection.getMetaData().getDriverName();

            if (driverName.contains(MYSQL)) {
                return new AccountsConsentDAOImpl(new AccountsMySQLStatements());
            } else if (driverName.contains(H2)) {
                return new AccountsConsentDAOImpl(new AccountsH2Statements());
            } else if (driverName.contains(MS_SQL) || driverName.contains(MICROSOFT)) {
                return new AccountsConsentDAOImpl(new AccountsMsSQLStatements());
            } else if (driverName.contains(ORACLE)) {
                return new AccountsConsentDAOImpl(new AccountsOracleStatements());
            } else {
                throw new ConsentMgtException("Unhandled DB driver: " + driverName + " detected");
            }

        } catch (SQLException e) {
            throw new ConsentMgtException("Error while getting the database connection : ", e);
        }
    }
}
