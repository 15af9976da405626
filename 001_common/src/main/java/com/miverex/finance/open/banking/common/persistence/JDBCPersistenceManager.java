/*
 * Lazily builds one JDBC persistence manager that looks up the consent data source through JNDI,
 * using the name read from the JDBCPersistenceManager element of the UK spec configuration, and
 * hands out connections from it. Construction through getInstance runs the lookup, and when the
 * deployed specification is UK or Berlin and the setup system property is set, it creates the
 * consent tables unless a check query shows they exist. The data source is held in a static field,
 * so getDBConnection and getDataSource report an unconfigured source when the lookup failed or was
 * skipped.
 */
package com.miverex.finance.open.banking.common.persistence;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.data.LocalDatabaseCreator;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.ConsentMgtRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC Based Data Persistence Manager.
 */
public class JDBCPersistenceManager {
    /**
     * Created on the first successful getInstance call; stays null if the constructor throws.
     */
    private static JDBCPersistenceManager instance;
    private static Log log = LogFactory.getLog(JDBCPersistenceManager.class);
    /**
     * Static and volatile so the unsynchronized null check in initDataSource and the getters see a
     * source set under the class lock.
     */
    private static volatile DataSource dataSource;
    private static final String UK_DB_CHECK_SQL = "SELECT * FROM UK_ACCOUNT_INITIATION";
    private static final String BERLIN_DB_CHECK_SQL = "SELECT * FROM BG_ACCOUNT_INITIALIZATION";

    private JDBCPersistenceManager() {
        initDataSource();
    }

    /**
     * Returns a DAO instance for JDBC Data Persistence.
     *
     * @return - A data persistence manager instance
     */
    public static synchronized JDBCPersistenceManager getInstance() {
        // Synchronized on the class, so concurrent first calls build one instance; a constructor
        // exception propagates and leaves instance null.
        if (instance == null) {
            instance = new JDBCPersistenceManager();
        }
        return instance;
    }

    /**
     * Initializes the data source.
     *
     * @throws ConsentMgtRuntimeException
     */
    private void initDataSource() {
        if (dataSource != null) {
            return;
        }
        // The class lock is the same monitor getInstance synchronizes on, so lookups do not run
        // concurrently with instance creation.
        synchronized (JDBCPersistenceManager.class) {
            OMElement persistenceManagerConfigElem = UKSpecConfigParser
                    .getInstance()
                    .getConfigElement("JDBCPersistenceManager");
            try {
                if (persistenceManagerConfigElem == null) {
                    String errorMsg = "Open Banking Persistence Manager configuration is not "
                            + "available in open-banking.xml file. Terminating the JDBC Persistence Manager "
                            + "initialization. This may affect consent functionality.";
                    // Thrown inside the try, so the generic catch below rewraps it with the
                    // table-creation message, keeping this message as the cause.
                    throw ConsentMgtRuntimeException.error(errorMsg);
                }
                // Child elements are matched in the open-banking.xml namespace; an element without
                // that namespace is not found.
                OMElement dataSourceElem = persistenceManagerConfigElem
                        .getFirstChildWithName(new QName("http://wso2.org/projects/carbon/open-banking.xml",
                                "DataSource"));
                if (dataSourceElem == null) {
                    String errorMsg = "DataSource Element is not available for JDBC Persistence "
                            + "Manager in open-banking.xml file. Terminating the JDBC Persistence "
                            + "Manager initialization. This might affect consent features.";
                    throw ConsentMgtRuntimeException.error(errorMsg);
                }

                OMElement dataSourceNameElem = dataSourceElem
                        .getFirstChildWithName(new QName("http://wso2.org/projects/carbon/open-banking.xml",
                                "Name"));
                // Without a Name element nothing is looked up and no exception is raised;
                // dataSource stays null, so getDBConnection and getDataSource throw later.
                if (dataSourceNameElem != null) {
                    String dataSourceName = dataSourceNameElem.getText();

                    Context ctx = new InitialContext();
                    dataSource = (DataSource) ctx.lookup(dataSourceName);

                    // Table setup runs only for the UK or Berlin specification, compared ignoring
                    // case; any other value leaves the schema untouched.
                    if ("UK".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())) {
                        setupUKConsentsDatabase();
                    } else if ("Berlin".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())) {
                        setupBerlinConsentsDatabase();
                    }
                }
            } catch (NamingException e) {
                String errorMsg = "Error when looking up the Consent Mgt Data Source.";
                throw ConsentMgtRuntimeException.error(errorMsg, e);
            } catch (Exception e) {
                // Reset so a source whose tables failed to set up is not handed out, and the next
                // construction attempt repeats the lookup.
                dataSource = null;
                String errorMsg = "Error while creating the Consent Mgt Database tables.";
                throw ConsentMgtRuntimeException.error(errorMsg, e);
            }
        }
    }

    /**
     * Returns a JDBC Database Connection.
     *
     * @return - A Connection object
     * @throws ConsentMgtRuntimeException
     */
    public Connection getDBConnection() throws ConsentMgtRuntimeException {
        try {
            if (dataSource == null) {
                throw new SQLException("Data source is not configured properly.");
            }
            // Each call opens a new connection from the source; the caller owns it and must close
            // it.
            return dataSource.getConnection();
        } catch (SQLException e) {
            String errMsg = "Error when getting a database connection object from the Open banking data source.";
            throw ConsentMgtRuntimeException.error(errMsg, e);
        }
    }

    private static void setupUKConsentsDatabase() throws Exception {

        // Only the property's presence matters: any value, even empty, enables table creation;
        // without it the schema is assumed to exist.
        String value = System.getProperty("setup");
        if (value != null) {
            LocalDatabaseCreator databaseCreator = new LocalDatabaseCreator(dataSource);
            try {
                // The UK check uses the UK_ACCOUNT_INITIATION table and the Berlin check uses
                // BG_ACCOUNT_INITIALIZATION; both then run the same createRegistryDatabase.
                if (!databaseCreator.isDatabaseStructureCreated(UK_DB_CHECK_SQL)) {
                    databaseCreator.createRegistryDatabase();
                } else {
                    log.info("Consents database already exists. Not creating a new database.");
                }
            } catch (Exception e) {
                String msg = "Error in creating the consents database.";
                log.fatal(msg, e);
                // The checked exception reaches initDataSource's generic catch, which resets the
                // data source and rethrows it wrapped as a runtime exception.
                throw new ConsentMgtException(msg, e);
            }
        }
    }

    /**
     * Return the data source.
     *
     * @return datasource
     * @throws ConsentMgtRuntimeException
     */
    public DataSource getDataSource() throws ConsentMgtRuntimeException {
        if (dataSource != null) {
            return dataSource;
        } else {
            // Thrown when the lookup failed, was skipped for a missing Name element, or table
            // setup reset the source.
            throw new ConsentMgtRuntimeException("Data source is not configured properly.");
        }
    }

    private static void setupBerlinConsentsDatabase() throws Exception {

        String value = System.getProperty("setup");
        if (value != null) {
            LocalDatabaseCreator databaseCreator = new LocalDatabaseCreator(dataSource);
            try {
                if (!databaseCreator.isDatabaseStructureCreated(BERLIN_DB_CHECK_SQL)) {
                    databaseCreator.createRegistryDatabase();
                } else {
                    log.info("Consents database already exists. Not creating a new database.");
                }
            } catch (Exception e) {
                String msg = "Error in creating the consents database.";
                log.fatal(msg, e);
                throw new ConsentMgtException(msg, e);
            }
        }
    }
}
