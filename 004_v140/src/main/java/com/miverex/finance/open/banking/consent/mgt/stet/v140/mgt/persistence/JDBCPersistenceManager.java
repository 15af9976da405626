/*
 * Provides database connections for consent storage through one eagerly created singleton whose
 * constructor resolves a JNDI DataSource named in the JDBCPersistenceManager section of the STET
 * configuration. Because this runs during class loading, a configuration or lookup failure
 * surfaces as ExceptionInInitializerError on first use of the class and NoClassDefFoundError
 * afterwards. When the deployed specification is STET and the setup system property is present,
 * the constructor also creates the consent tables if a probe query shows they are missing.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.stet.STETSpecConfigParser;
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
 * Persistence manager for JDBC data sources.
 */
public class JDBCPersistenceManager {

    // Initialized before the singleton, whose constructor may already log.
    private static Log log = LogFactory.getLog(JDBCPersistenceManager.class);

    /**
     * Built during static initialization, after log and before the dataSource declaration.
     */
    private static final JDBCPersistenceManager instance = new JDBCPersistenceManager();

    /**
     * Has no initializer on purpose of ordering: static initializers run in textual order, so
     * adding = null here would erase the value the constructor just set.
     */
    private static volatile DataSource dataSource;
    /**
     * A compile-time constant, so it is inlined and already usable while the constructor runs
     * above it.
     */
    private static final String DB_CHECK_SQL = "SELECT * FROM STET_PAYMENT_CONSENT";

    private JDBCPersistenceManager() {
        initDataSource();
    }

    /**
     * returns the instance of JDBCPersistenceManager.
     *
     * @return JDBCPersistenceManager instance
     */
    public static JDBCPersistenceManager getInstance() {

        return instance;
    }

    /**
     * Method to initialize consent datasource.
     */
    private void initDataSource() {

        if (dataSource != null) {
            return;
        }

        synchronized (JDBCPersistenceManager.class) {
            OMElement persistenceManagerConfigElem = STETSpecConfigParser.getInstance()
                    .getConfigElement("JDBCPersistenceManager");

            try {
                if (persistenceManagerConfigElem == null) {
                    String errorMsg = "Open Banking Persistence Manager configuration is not available in "
                            + "open-banking.xml file. Terminating the JDBC Persistence Manager initialization. This "
                            + "may affect consent functionality.";
                    throw ConsentMgtRuntimeException.error(errorMsg);
                }

                OMElement dataSourceElem = persistenceManagerConfigElem.getFirstChildWithName(
                        new QName("http://wso2.org/projects/carbon/open-banking.xml", "DataSource"));

                if (dataSourceElem == null) {
                    String errorMsg = "DataSource Element is not available for JDBC Persistence Manager in open-" +
                            "banking.xml file. Terminating the JDBC Persistence Manager initialization. This might " +
                            "affect consent features.";
                    throw ConsentMgtRuntimeException.error(errorMsg);
                }

                OMElement dataSourceNameElem = dataSourceElem.getFirstChildWithName(
                        new QName("http://wso2.org/projects/carbon/open-banking.xml", "Name"));

                // Without a Name element nothing is thrown and dataSource stays null, so the
                // problem shows up only later when getDBConnection fails.
                if (dataSourceNameElem != null) {
                    String dataSourceName = dataSourceNameElem.getText();
                    // The Name text is the JNDI key as is; an object of another type bound there
                    // fails the cast with ClassCastException, which the generic catch below
                    // handles.
                    Context ctx = new InitialContext();
                    dataSource = (DataSource) ctx.lookup(dataSourceName);

                    // For any other deployed specification the data source is still resolved but
                    // no tables are created.
                    if ("STET".equalsIgnoreCase(CommonConfigParser.getInstance()
                            .getDeployedSpecification())) {
                        setupConsentsDatabase();
                    }
                }

            } catch (NamingException e) {
                String errorMsg = "Error when looking up the Consent Mgt Data Source.";
                throw ConsentMgtRuntimeException.error(errorMsg, e);
            } catch (Exception e) {
                String errorMsg = "Error while creating the Consent Mgt Database tables.";
                throw ConsentMgtRuntimeException.error(errorMsg, e);
            }
        }
    }

    /**
     * Get connection from open banking datasource.
     *
     * @return database connection from Consent datasource if exists or created new connection.
     */

    public Connection getDBConnection() throws ConsentMgtRuntimeException {

        try {
            // A null data source is turned into an SQLException so that it and driver failures
            // leave through the same runtime wrapper.
            if (dataSource != null) {
                return dataSource.getConnection();
            }
            throw new SQLException("Data source is not configured properly.");

        } catch (SQLException e) {
            String errMsg = "Error when getting a database connection object from the Open banking data source.";
            throw ConsentMgtRuntimeException.error(errMsg, e);
        }
    }

    /**
     * Method to set up the database.
     *
     * @throws Exception
     */
    private static void setupConsentsDatabase() throws Exception {

        // Any value of the setup property, even an empty one, enables setup; only an unset
        // property skips it.
        String value = System.getProperty("setup");

        if (value != null) {
            LocalDatabaseCreator databaseCreator = new LocalDatabaseCreator(dataSource);

            try {
                // When isDatabaseStructureCreated reports false for the DB_CHECK_SQL probe,
                // createRegistryDatabase builds the tables; otherwise only an info line is logged.
                if (!databaseCreator.isDatabaseStructureCreated(DB_CHECK_SQL)) {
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
