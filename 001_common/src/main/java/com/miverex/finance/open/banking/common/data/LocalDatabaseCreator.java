package com.miverex.finance.open.banking.common.data;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import javax.sql.DataSource;

/**
 * Checks for and creates the open banking tables from dbscripts/finance/mysql.sql under the server
 * home (carbon.home).
 */
public class LocalDatabaseCreator {

    private static final Log log = LogFactory.getLog(LocalDatabaseCreator.class);
    private final DataSource dataSource;

    /**
     * @param dataSource the open banking data source
     */
    public LocalDatabaseCreator(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @param checkSql a query over a table of the schema
     * @return true when the query runs, that is the table exists
     */
    public boolean isDatabaseStructureCreated(String checkSql) {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            statement.setMaxRows(1);
            statement.executeQuery(checkSql).close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Runs each statement of the schema script; statements end with a semicolon at a line end.
     *
     * @throws SQLException when a statement fails
     * @throws IOException when the script can't be read
     */
    public void createRegistryDatabase() throws SQLException, IOException {
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("carbon.home", "."),
                "dbscripts", "finance", "mysql.sql")), StandardCharsets.UTF_8);
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                String trimmed = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!trimmed.isEmpty()) {
                    statement.execute(trimmed);
                }
            }
        }
        log.info("Open banking tables created from dbscripts/finance/mysql.sql");
    }
}
