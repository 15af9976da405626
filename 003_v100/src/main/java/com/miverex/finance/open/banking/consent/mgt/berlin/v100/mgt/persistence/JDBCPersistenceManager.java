/*
 * Looks up a JNDI data source once, using the name in the JDBCPersistenceManager, DataSource and
 * Name elements of the open-banking configuration, and hands out connections from it. The
 * singleton is built during class initialization, so the config read and lookup run when the class
 * first loads. getDBConnection later serves connections from the shared static dataSource. When
 * the deployed specification is Berlin and the "setup" system property is present, the consent
 * tables are created if a probe query shows they are absent. Configuration, lookup and setup
 * failures all surface as ConsentMgtRuntimeException.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.persistence;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.berlin.BerlinV100ConfigParser;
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
 * JDBC Persistence Manager implementation
 */
public class JDBCPersistenceManager {
	
    // Must be initialized before the singleton, whose constructor may log.
    private static Log log = LogFactory.getLog(JDBCPersistenceManager.class);
	/**
	 * Created eagerly in static initialization, so a runtime exception thrown by initDataSource
	 * makes class loading fail and no instance is ever handed out.
	 */
	private static final JDBCPersistenceManager instance = new JDBCPersistenceManager();
    /**
     * volatile so that the unsynchronized null check in initDataSource sees a value published
     * inside the synchronized block.
     */
    private static volatile DataSource dataSource;
	
    /**
     * Query given to LocalDatabaseCreator to decide whether the consent tables already exist.
     */
    private static final String DB_CHECK_SQL = "SELECT * FROM BG_ACCOUNT_INITIALIZATION";
    
    private JDBCPersistenceManager() {
        initDataSource();   
    }

    public static JDBCPersistenceManager getInstance() {
        return instance;
    }
    
    
    /**
     * Method to initialize the datasource using the configuration parameters.
     */
    private void initDataSource() {
        // Fast path: once a data source is set, the config read and JNDI lookup are skipped.
        if (dataSource != null) {
            return;
        }
        // Class-level lock, so only one thread at a time reads the config and performs the lookup.
        synchronized (JDBCPersistenceManager.class) {
            String dataSourceName;
            OMElement persistenceManagerConfigElem =
            		BerlinV100ConfigParser.getInstance().getConfigElement("JDBCPersistenceManager");
            try {
                if (persistenceManagerConfigElem == null) {
                    String errorMsg =
                            "Open Banking Persistence Manager configuration is not available in open-banking.xml " +
                                    "file. Terminating the JDBC Persistence Manager initialization. This may affect "
                                    + "consent functionality.";
                    throw ConsentMgtRuntimeException.error(errorMsg);
                }
                // Child elements are matched by namespace and local name, so a DataSource element
                // outside this namespace is treated as missing.
                OMElement dataSourceElem = persistenceManagerConfigElem.getFirstChildWithName(
                        new QName("http://wso2.org/projects/carbon/open-banking.xml", "DataSource"));
                if (dataSourceElem == null) {
                    String errorMsg = "DataSource Element is not available for JDBC Persistence Manager in " +
                            "open-banking.xml file. Terminating the JDBC Persistence Manager initialization. This " +
                            "might affect consent features.";
                    throw ConsentMgtRuntimeException.error(errorMsg);
                }
                OMElement dataSourceNameElem = dataSourceElem.getFirstChildWithName(
                        new QName("http://wso2.org/projects/carbon/open-banking.xml", "Name"));
                // A missing Name element raises no error: dataSource stays null, and
                // getDBConnection reports the problem on first use.
                if (dataSourceNameElem != null) {
                    dataSourceName = dataSourceNameElem.getText();
                    Context ctx = new InitialContext();
                    // The cast expects the JNDI binding to be a DataSource; any other type throws
                    // ClassCastException, which the generic catch below wraps.
                    dataSource = (DataSource) ctx.lookup(dataSourceName);
                    
                    // Table setup runs only for the Berlin deployment; the match ignores case, so
                    // "berlin" also qualifies.
                    if ("Berlin".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())) {
						/**
						 * Creates the consent tables when the "setup" system property is set and
						 * the tables are not already created.
						 */
						setupConsentsDatabase();
					}
                }
            } catch (NamingException e) {
                String errorMsg = "Error when looking up the Consent Mgt Data Source.";
                // Lookup failures keep the NamingException as the cause.
                throw ConsentMgtRuntimeException.error(errorMsg, e);
            } catch (Exception e) {
                String errorMsg = "Error while creating the Consent Mgt Database tables.";
                throw ConsentMgtRuntimeException.error(errorMsg, e);
            }
        }
    }
    
    
    /**
     * Method to get a database connection object from the datasource.
     *
     * @return Database Connection
     * @throws ConsentMgtRuntimeException
     */
    public Connection getDBConnection() throws ConsentMgtRuntimeException {
        try {
            // An unconfigured data source is turned into an SQLException, so it leaves through the
            // same wrapping as a failed getConnection.
            if (dataSource == null) {
                throw new SQLException("Data source is not configured properly.");
            }
            // Each call requests a new connection, and nothing here closes it, so the caller must.
            return dataSource.getConnection();
        } catch (SQLException e) {
            String errMsg = "Error when getting a database connection object from the Open banking data source.";
            throw ConsentMgtRuntimeException.error(errMsg, e);
        }
    }

	/**
	 * Static because it runs during construction and uses only the static dataSource.
	 */
	private static void setupConsentsDatabase() throws Exception {
		String value = System.getProperty("setup");

		// Only the presence of the "setup" property is checked; its value is never examined.
		if (value != null) {
			LocalDatabaseCreator databaseCreator = new LocalDatabaseCreator(dataSource);
			try {
				// Tables are created only when the probe reports them missing, so repeated
				// startups with "setup" leave existing tables untouched.
				if (!databaseCreator.isDatabaseStructureCreated(DB_CHECK_SQL)) {
					databaseCreator.createRegistryDatabase();
				} else {
					log.info("Consents database already exists. Not creating a new database.");
				}
			} catch (Exception e) {
				String msg = "Error in creating the consents database.";
				// Logged as fatal and rethrown as a checked ConsentMgtException, which the generic
				// catch in initDataSource wraps again as a runtime exception.
				log.fatal(msg, e);
				throw new ConsentMgtException(msg, e);
			}
		}
	}
}
