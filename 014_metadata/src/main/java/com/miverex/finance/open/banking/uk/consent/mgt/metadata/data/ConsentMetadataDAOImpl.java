/*
 * Runs the consent metadata SQL through a JdbcTemplate, turning a ConsentMetadataMap into one
 * table row per entry and back again. Each public method builds a new template over the data
 * source from the shared persistence manager, does its work inside withTransaction, and rethrows
 * TransactionException as ConsentMgtException. The SQL text comes from the injected statements
 * object, so the parameter indexes bound here must match its placeholder order.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.metadata.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.ConsentMgtRuntimeException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.constants.ConsentMetadataSQLStatements;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.model.ConsentMetadataMap;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.database.utils.jdbc.JdbcTemplate;
import org.wso2.carbon.database.utils.jdbc.exceptions.TransactionException;

public class ConsentMetadataDAOImpl implements ConsentMetadataDAO {

    private static Log log = LogFactory.getLog(ConsentMetadataDAOImpl.class);

    /**
     * Source of all SQL text run by this class; it is protected, so subclasses can read or replace
     * it.
     */
    protected ConsentMetadataSQLStatements sqlStatements;

    public ConsentMetadataDAOImpl(ConsentMetadataSQLStatements sqlStatements) {

        this.sqlStatements = sqlStatements;
    }

    @Override
    public boolean storeConsentMetadataMap(ConsentMetadataMap consentMetadataMap) throws ConsentMgtException {

        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());
        try {
            // Every entry becomes one row in a single batch run inside one transaction, with the
            // map's own id and type bound on every row. Example: consent c1 of type t with entries
            // A=1 and B=2 yields rows (c1,t,A,1) and (c1,t,B,2).
            jdbcTemplate.withTransaction(template ->
                template.executeBatchInsert(sqlStatements.getConsentMetadataMapInsertQuery(),
                        (ps) -> {
                            for (Map.Entry<String, String> entry : consentMetadataMap.entrySet()) {
                                ps.setString(1, consentMetadataMap.getConsentId());
                                ps.setString(2, consentMetadataMap.getConsentType());
                                ps.setString(3, entry.getKey());
                                ps.setString(4, entry.getValue());
                                ps.addBatch();
                            }
                        }, consentMetadataMap));
            // Returns true whenever no exception was thrown; the only other path throws, so this
            // method never returns false.
            return true;
        } catch (TransactionException e) {
            throw new ConsentMgtException("Unable to insert metadata map", e);
        }
    }


    @Override
    public ConsentMetadataMap getConsentMetadataMap(String consentId, String consentType) throws ConsentMgtException {

        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());
        // Created before the query so that a consent with no rows still yields a map carrying the
        // id and type, just with no entries.
        ConsentMetadataMap consentMetadataMap = new ConsentMetadataMap(consentId, consentType);
        try {
            // Columns 3 and 4 of the retrieve query are METADATA_KEY and METADATA_VALUE, so each
            // result row becomes a two-element key and value pair.
            List<String[]> tuples = jdbcTemplate.withTransaction(template -> template.executeQuery(
                    sqlStatements.getConsentMetadataMapRetrieveQuery(),
                    (resultSet, rowNumber) -> new String[]{
                            resultSet.getString(3),
                            resultSet.getString(4)
                    },
                    (preparedStatement) -> {
                        preparedStatement.setString(1, consentId);
                        preparedStatement.setString(2, consentType);
                    }));

            tuples.forEach(tuple -> consentMetadataMap.put(tuple[0], tuple[1]));
            return consentMetadataMap;
        } catch (TransactionException e) {
            throw new ConsentMgtException("Unable to retrieve metadata map", e);
        }
    }


    @Override
    public void updateConsentMetadataMap(ConsentMetadataMap consentMetadataMap) throws ConsentMgtException {

        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());

        try {
            // Reuses batch execution for UPDATE statements, one per entry, each matching on id,
            // type and key; an entry whose key has no stored row changes nothing and adds no row.
            jdbcTemplate.withTransaction(template ->
                template.executeBatchInsert(sqlStatements
                                .getConsentMetadataMapUpdateQuery(),
                        (ps) -> {
                            for (Map.Entry<String, String> entry : consentMetadataMap.entrySet()) {
                                // The value goes to index 1 because the update query puts SET
                                // METADATA_VALUE before its WHERE columns.
                                ps.setString(1, entry.getValue());
                                ps.setString(2, consentMetadataMap.getConsentId());
                                ps.setString(3, consentMetadataMap.getConsentType());
                                ps.setString(4, entry.getKey());
                                ps.addBatch();
                            }
                        }, consentMetadataMap));

        } catch (TransactionException e) {
            throw new ConsentMgtException("Unable to update metadata map", e);
        }
    }

    @Override
    public void deleteConsentMetadataMap(String consentType, String consentId) throws ConsentMgtException {

        JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());

        try {
            // Removes every metadata row for the id and type pair in one statement; the lambda
            // returns null only because withTransaction expects a result.
            jdbcTemplate.withTransaction(template -> {
                template.executeUpdate(sqlStatements
                        .getConsentMetadataMapDeleteQuery(), (ps) -> {
                    ps.setString(1, consentId);
                    ps.setString(2, consentType);
                });

                return null;
            });
        } catch (TransactionException e) {
            throw new ConsentMgtException("Unable to insert metadata", e);
        }
    }

    /**
     * Wraps the manager's runtime failure in the checked ConsentMgtException, so every DAO method
     * reports data source problems through its declared exception.
     */
    private DataSource getDataSource() throws ConsentMgtException {

        try {
            return JDBCPersistenceManager.getInstance().getDataSource();
        } catch (ConsentMgtRuntimeException e) {
            throw new ConsentMgtException("Error acquiring data source", e);
        }
    }
}
