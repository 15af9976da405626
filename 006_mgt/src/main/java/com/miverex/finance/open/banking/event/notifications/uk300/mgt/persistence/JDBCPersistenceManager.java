/*
 * Resolves a JNDI DataSource named in the JDBCPersistenceManager section of the UK spec
 * configuration and can create the notification tables in it. The single instance is built when
 * the class loads, so the lookup runs once, in the constructor, and configuration or lookup errors
 * surface there as a ConsentMgtRuntimeException. Table creation runs only when the deployed
 * specification is UK and the "setup" system property is set.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.persistence;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.data.LocalDatabaseCreator;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.ConsentMgtRuntimeException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC Persistence Manager
 */
public class JDBCPersistenceManager {
    private static Log log = LogFactory.getLog(JDBCPersistenceManager.class);
    private final static JDBCPersistenceManager instance = new JDBCPersistenceManager();
    /**
     * Static and volatile so that the null check at the top of initDataSource sees a value
     * assigned by another thread.
     */
    private static volatile DataSource dataSource;
    /**
     * Probe statement passed to LocalDatabaseCreator to decide whether the table structure already
     * exists.
     */
    private static final String DB_CHECK_SQL = "SELECT * FROM UK_NOTIFICATION";

    private JDBCPersistenceManager() {
        initDataSource();
    }

    public static JDBCPersistenceManager getInstance() {
        return instance;
    }

    /**
     * Initializes the data source
     *
     * @throws ConsentMgtRuntimeException Error when looking up the data sources
     */
    private void initDataSource() {

        // Returns early once a data source is assigned, skipping the configuration read and the
        // lookup.
        if (dataSource != null) {
            return;
        }

        synchronized (JDBCPersistenceManager.class) {
            OMElement persistenceManagerConfigElem = UKSpecConfigParser.getInstance().
                    getConfigElement("JDBCPersistenceManager");

            try {

                if (persistenceManagerConfigElem == null) {
                    String errorMsg = "Open Banking Persistence Manager configuration is not available in " +
                            "open-banking.xml file. Terminating the JDBC Persistence Manager " +
                            "initialization. This may affect consent functionality.";
                    throw ConsentMgtRuntimeException.error(errorMsg);
                }

                // The DataSource element and its Name child are both looked up by the
                // open-banking.xml namespace together with the local name.
                OMElement dataSourceElem = persistenceManagerConfigElem.
                        getFirstChildWithName(new QName("http://wso2.org/projects/carbon/open-banking.xml",
                                "DataSource"));

                if (dataSourceElem == null) {
                    String errorMsg = "DataSource Element is not available for JDBC Persistence " +
                            "Manager in open-banking.xml file. Terminating the JDBC Persistence Manager " +
                            "initialization. This might affect consent features.";
                    throw ConsentMgtRuntimeException.error(errorMsg);
                }

                OMElement dataSourceNameElem = dataSourceElem.getFirstChildWithName(
                        new QName("http://wso2.org/projects/carbon/open-banking.xml", "Name"));

                // If the Name child is absent, nothing is thrown: dataSource stays null and no
                // tables are created.
                if (dataSourceNameElem != null) {
                    String dataSourceName = dataSourceNameElem.getText();
                    Context ctx = new InitialContext();
                    dataSource = (DataSource) ctx.lookup(dataSourceName);

                    // The comparison ignores case, so "uk" also triggers table setup.
                    if ("UK".equalsIgnoreCase(
                            CommonConfigParser.getInstance().getDeployedSpecification())) {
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
     * Sets up the consents database
     *
     * @throws Exception Exception occurred during the database setup
     */
    private static void setupConsentsDatabase() throws Exception {
        // Only the presence of the property matters, so any set value enables the check; when it
        // is unset, the method does nothing.
        String value = System.getProperty("setup");

        if (value != null) {
            LocalDatabaseCreator databaseCreator = new LocalDatabaseCreator(dataSource);
            try {
                // Tables are created only when the probe reports no existing structure, so
                // repeated startups with the property set leave an existing database as it is.
                if (!databaseCreator.isDatabaseStructureCreated(DB_CHECK_SQL)) {
                    databaseCreator.createRegistryDatabase();
                } else {
                    log.info("Consents database already exists. Not creating a new database.");
                }
            } catch (Exception e) {
                // The failure is logged as fatal and rethrown, and the generic catch in
                // initDataSource wraps it with the table-creation message.
                String msg = "Error in creating the consents database.";
                log.fatal(msg, e);
                throw new ConsentMgtException(msg, e);
            }
        }
    }
}
