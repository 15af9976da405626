/*
 * Chooses which accounts or payments consent DAO to build for the configured database vendor. It
 * opens one connection from JDBCPersistenceManager and reads that connection's metadata. Both
 * public methods run the same vendor test chain and pair the DAO class with that vendor's SQL
 * statement set. MS SQL and Oracle get dedicated DAO subclasses, while the other vendors share the
 * generic implementation. The connection is used only for detection and is closed before the DAO
 * is returned. Unknown drivers and JDBC errors both surface as ConsentMgtException.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.persistence;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.AccountsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.AccountsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.PaymentsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.PaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.mssql.MSSQLAccountsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.mssql.MSSQLPaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.oracle.OracleAccountConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.oracle.OraclePaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsDB2Statements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsH2Statements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsMsSQLStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsMySQLStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsOracleStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.AccountsPostgreStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsDB2Statements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsH2Statements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsMsSQLStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsMySQLStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsOracleStatements;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries.PaymentsPostgreStatements;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Initialize the relevant DAO implementations
 */
public class ConsentStoreInitializer {

    /**
     * These markers are matched case-sensitively as substrings of the JDBC driver name, except
     * DB2, which is matched against the database product name. MICROSOFT and MS_SQL are two
     * alternative markers for the same vendor branch.
     */
    private static final String MYSQL = "MySQL";
    private static final String H2 = "H2";
    private static final String DB2 = "DB2";
    private static final String MICROSOFT = "Microsoft";
    private static final String MS_SQL = "MS SQL";
    private static final String POSTGRE = "PostgreSQL";
    private static final String ORACLE = "Oracle";

    private static Log log = LogFactory.getLog(ConsentStoreInitializer.class);

    /**
     * Builds a new PaymentsConsentDAO on every call and caches nothing, so each call opens a
     * connection just to read its metadata.
     */
    public static PaymentsConsentDAO initializePaymentsConsentDAO() throws ConsentMgtException {
        PaymentsConsentDAO consentDAOClassName;

        // try-with-resources closes the connection whether detection succeeds or throws. An
        // SQLException from opening the connection, reading metadata or closing it lands in the
        // catch below.
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String driverName = connection.getMetaData().getDriverName();

            // The tests run in this order and the first match wins. For example, a driver name
            // containing both "MySQL" and "H2" gets the MySQL statements. DB2 is the only test
            // that reads getDatabaseProductName instead of the driver name, so it is reached only
            // when neither MySQL nor H2 appears in the driver name.
            if (driverName.contains(MYSQL)) {
                consentDAOClassName = new PaymentsConsentDAOImpl(new PaymentsMySQLStatements());
            } else if (driverName.contains(H2)) {
                consentDAOClassName = new PaymentsConsentDAOImpl(new PaymentsH2Statements());
            } else if (connection.getMetaData().getDatabaseProductName().contains(DB2)) {
                consentDAOClassName = new PaymentsConsentDAOImpl(new PaymentsDB2Statements());
            } else if (driverName.contains(MS_SQL) || driverName.contains(MICROSOFT)) {
                // Either "MS SQL" or "Microsoft" in the driver name selects the MS SQL-specific
                // DAO subclass rather than the generic PaymentsConsentDAOImpl.
                consentDAOClassName = new MSSQLPaymentsConsentDAOImpl(new PaymentsMsSQLStatements());
            } else if (driverName.contains(POSTGRE)) {
                consentDAOClassName = new PaymentsConsentDAOImpl(new PaymentsPostgreStatements());
            } else if (driverName.contains(ORACLE)) {
                consentDAOClassName = new OraclePaymentsConsentDAOImpl(new PaymentsOracleStatements());
            } else {
                // There is no default vendor: an unmatched driver fails here, and the message
                // carries the driver name.
                throw new ConsentMgtException("Unhandled DB driver: " + driverName + " detected");
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error while getting the database connection : ", e);
        }
        return consentDAOClassName;
    }

    /**
     * Mirrors initializePaymentsConsentDAO with the accounts DAO and statement classes and keeps
     * the same match order, so a vendor added to one method has to be added to the other.
     */
    public static AccountsConsentDAO initializeAccountsConsentDAO() throws ConsentMgtException {
        AccountsConsentDAO consentDAOClassName;

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String driverName = connection.getMetaData().getDriverName();

            if (driverName.contains(MYSQL)) {
                consentDAOClassName = new AccountsConsentDAOImpl(new AccountsMySQLStatements());
            } else if (driverName.contains(H2)) {
                consentDAOClassName = new AccountsConsentDAOImpl(new AccountsH2Statements());
            } else if (connection.getMetaData().getDatabaseProductName().contains(DB2)) {
                consentDAOClassName = new AccountsConsentDAOImpl(new AccountsDB2Statements());
            } else if (driverName.contains(MS_SQL) || driverName.contains(MICROSOFT)) {
                consentDAOClassName = new MSSQLAccountsConsentDAOImpl(new AccountsMsSQLStatements());
            } else if (driverName.contains(POSTGRE)) {
                consentDAOClassName = new AccountsConsentDAOImpl(new AccountsPostgreStatements());
            } else if (driverName.contains(ORACLE)) {
                consentDAOClassName = new OracleAccountConsentDAOImpl(new AccountsOracleStatements());
            } else {
                throw new ConsentMgtException("Unhandled DB driver: " + driverName + " detected");
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error while getting the database connection : ", e);
        }
        return consentDAOClassName;
    }
}
