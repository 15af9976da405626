/*
 * Oracle forms of the accounts consent searches, overriding AccountsSQLStatements. They select
 * AI.* and ACB.* and add aliased timestamp columns.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

public class AccountsOracleSQLStatements extends AccountsSQLStatements {

    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {

        // Quoted aliases keep these exact upper-case names, which ConsentQueryConstants uses to
        // read the row. The bind layout is the same as the SQL Server query: ten filter values,
        // then offset and limit.
        String query = "SELECT AI.*, ACB.*, AI.CREATED_TIMESTAMP AS \"INITIATION_TIMESTAMP\", "
                + "ACB.TIMESTAMP AS \"BINDING_TIMESTAMP\" FROM UK_ACCOUNT_INITIATION AI "
                + "LEFT JOIN UK_ACCOUNT_CONSENT_BINDING ACB ON AI.ID = ACB.CONSENT_ID "
                + "WHERE (? IS NULL OR USER_ID = ?) "
                + "AND CLIENT_ID = CASE WHEN ? IS NULL THEN CLIENT_ID ELSE ? END "
                + "AND STATUS = CASE WHEN ? IS NULL THEN STATUS ELSE ? END "
                + "AND AI.CREATED_TIMESTAMP >= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END "
                + "AND AI.CREATED_TIMESTAMP <= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END ";

        if (isExcludeExpiredConsents) {
            // The current system timestamp is rendered as text with milliseconds and a literal T
            // and Z, then compared with the expiry string.
            query += "AND  JSON_VALUE (REQUEST,'$.accountData.expirationDateTime') "
                    + "> TO_CHAR(SYSTIMESTAMP,'YYYY-MM-DD\"T\"HH24:MI:SS.ff3\"Z\"') ";
        }
        query += "ORDER BY AI.CREATED_TIMESTAMP DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";

        return query;
    }

    @Override
    public String searchConsentsByUserId() {
        // Results are ordered by consent ID descending, not by creation time; bind user ID,
        // offset, then limit.
        return "SELECT AI.*, ACB.*, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP "
            + "as BINDING_TIMESTAMP FROM UK_ACCOUNT_INITIATION AI LEFT JOIN UK_ACCOUNT_CONSENT_BINDING "
            + "ACB ON AI.ID = ACB.CONSENT_ID WHERE USER_ID = ? "
            + "ORDER BY AI.ID DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }
}
