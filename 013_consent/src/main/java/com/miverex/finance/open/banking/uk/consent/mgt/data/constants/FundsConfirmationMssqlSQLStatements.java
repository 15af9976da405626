package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

/**
 * MSSQL specific SQL statements for funds confirmation consents.
 */
public class FundsConfirmationMssqlSQLStatements extends FundsConfirmationSQLStatements {

    /**
     * @return SQL Query to search by constraints
     *
     * @param isExcludeExpiredConsents isExcludeExpiredConsents
     */
    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {

        // The ten filter parameters bind in pairs as in the base query; a null value disables its
        // filter.
        String query = "SELECT *, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP as BINDING_TIMESTAMP" +
                " FROM UK_COF_INITIATION AI LEFT JOIN UK_COF_CONSENT_BINDING ACB ON AI.ID = ACB.CONSENT_ID" +
                " WHERE (? IS NULL OR USER_ID = ?) AND CLIENT_ID = CASE WHEN ? IS NULL THEN CLIENT_ID ELSE ? END" +
                " AND STATUS = CASE WHEN ? IS NULL THEN STATUS ELSE ? END" +
                " AND AI.CREATED_TIMESTAMP >= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END" +
                " AND AI.CREATED_TIMESTAMP <= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END ";

        if (isExcludeExpiredConsents) {

            // JSON_VALUE extracts the expiry as ISO 8601 text, converted to DATETIMEOFFSET and compared with
            // the current time including its offset.
            query += "AND CONVERT(DATETIMEOFFSET, JSON_VALUE(REQUEST,'$.accountData.expirationDateTime'), 127)" +
                    " > SYSDATETIMEOFFSET() ";
        }
        // T-SQL paging binds the offset first, then the row count, the reverse of the base query's
        // LIMIT ? OFFSET ? order.
        query +=  "ORDER BY AI.CREATED_TIMESTAMP DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";

        return query;
    }
}
