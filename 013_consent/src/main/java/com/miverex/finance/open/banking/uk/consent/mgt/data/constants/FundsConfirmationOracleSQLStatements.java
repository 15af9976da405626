/*
 * Overrides only the filtered consent search with Oracle syntax and inherits every other
 * funds-confirmation query from its parent. Paging uses OFFSET and FETCH, and the expiry check
 * formats the current system timestamp as text.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

/**
 * Oracle specific SQL statements for funds confirmation consents.
 */
public class FundsConfirmationOracleSQLStatements extends FundsConfirmationSQLStatements {

    /**
     * @return SQL Query to search by constraints
     *
     * @param isExcludeExpiredConsents isExcludeExpiredConsents
     */
    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {

        // Oracle rejects a bare * next to other select items, so each table's columns are selected
        // with a qualified star.
        String query = "SELECT AI.*, ACB.*, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP," +
                " ACB.TIMESTAMP as BINDING_TIMESTAMP" +
                " FROM UK_COF_INITIATION AI LEFT JOIN UK_COF_CONSENT_BINDING ACB" +
                " ON AI.ID = ACB.CONSENT_ID WHERE (? IS NULL OR USER_ID = ?) AND CLIENT_ID =" +
                " CASE WHEN ? IS NULL THEN CLIENT_ID ELSE ? END AND STATUS = CASE WHEN ? IS NULL THEN STATUS" +
                " ELSE ? END AND AI.CREATED_TIMESTAMP >= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP" +
                " ELSE ? END AND AI.CREATED_TIMESTAMP <= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP" +
                " ELSE ? END ";

        if (isExcludeExpiredConsents) {

            // The current time is rendered with three fractional-second digits and a literal T and
            // Z, and compared as text.
            query += "AND  JSON_VALUE (REQUEST,'$.accountData.expirationDateTime')" +
                    " > TO_CHAR(SYSTIMESTAMP,'YYYY-MM-DD\"T\"HH24:MI:SS.ff3\"Z\"') ";
        }
        // OFFSET comes first, so parameter 11 is the offset and parameter 12 the row count, the
        // reverse of the parent's LIMIT then OFFSET.
        query +=  "ORDER BY AI.CREATED_TIMESTAMP DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";

        return query;
    }
}
