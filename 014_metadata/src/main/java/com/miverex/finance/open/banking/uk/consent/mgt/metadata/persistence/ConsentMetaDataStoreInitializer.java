/*
 * Chooses a metadata DAO by opening a database connection and inspecting its JDBC driver name,
 * with try-with-resources closing the connection afterwards. Each recognized driver branch builds
 * the same ConsentMetadataDAOImpl with the default statements, so the check decides only whether a
 * DAO is returned or the driver is rejected.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.metadata.persistence;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.constants.ConsentMetadataSQLStatementsImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.data.ConsentMetadataDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.data.ConsentMetadataDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsentMetaDataStoreInitializer {

    private static Log log = LogFactory.getLog(ConsentMetaDataStoreInitializer.class);
    private static final String MYSQL = "MySQL";
    private static final String H2 = "H2";
    private static final String DB2 = "DB2";
    private static final String MICROSOFT = "Microsoft";
    private static final String MS_SQL = "MS SQL";
    private static final String POSTGRE = "PostgreSQL";
    private static final String ORACLE = "Oracle";

    /**
     * Opens a fresh connection on each call, so a caller that needs the DAO repeatedly pays for a
     * connection each time.
     */
    public static ConsentMetadataDAO initializePaymentsConsentMetaDataDAO() throws ConsentMgtException {

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Matching uses the driver name from the connection metadata, tested case-sensitively
            // by substring in the order below; for example, a driver name containing PostgreSQL
            // fails the MySQL, H2, DB2 and Microsoft checks and takes the PostgreSQL branch.
            String databaseProductName = connection.getMetaData().getDriverName();
            ConsentMetadataDAO consentMetadataDAO;

            if (databaseProductName.contains(MYSQL)) {
                consentMetadataDAO = new ConsentMetadataDAOImpl(new ConsentMetadataSQLStatementsImpl());
            } else if (databaseProductName.contains(H2)) {
                consentMetadataDAO = new ConsentMetadataDAOImpl(new ConsentMetadataSQLStatementsImpl());
            } else if (databaseProductName.contains(DB2)) {
                consentMetadataDAO = new ConsentMetadataDAOImpl(new ConsentMetadataSQLStatementsImpl());
            } else if (databaseProductName.contains(MICROSOFT)) {
                consentMetadataDAO = new ConsentMetadataDAOImpl(new ConsentMetadataSQLStatementsImpl());
            } else if (databaseProductName.contains(POSTGRE)) {
                consentMetadataDAO = new ConsentMetadataDAOImpl(new ConsentMetadataSQLStatementsImpl());
            } else if (databaseProductName.contains(ORACLE)) {
                consentMetadataDAO = new ConsentMetadataDAOImpl(new ConsentMetadataSQLStatementsImpl());
            } else {
                // Any driver name that matches none of the substrings is refused here, so no DAO
                // is returned for it.
                throw new ConsentMgtException("Unhandled DB driver: " + databaseProductName + " detected");
            }
            return consentMetadataDAO;
        } catch (SQLException e) {
            String errorMsg = "Error while getting the database connection : ";
            throw new ConsentMgtException(errorMsg, e);
        }
    }
}
