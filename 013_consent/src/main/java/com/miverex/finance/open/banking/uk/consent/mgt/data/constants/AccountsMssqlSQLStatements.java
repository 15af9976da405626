/*
 * SQL Server forms of the accounts consent statements, overriding AccountsSQLStatements. Inserts
 * use an OUTPUT clause to return inserted columns, and searches use OFFSET ... FETCH NEXT for
 * paging.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

public class AccountsMssqlSQLStatements extends AccountsSQLStatements {
    @Override
    public String storeInitialConsentRequest() {
        // The OUTPUT clause returns the stored row in the same statement, so the caller can read
        // the inserted values without a second select. Bind the seven values in column order.
        return "INSERT INTO UK_ACCOUNT_INITIATION (ID, REQUEST, STATUS, CLIENT_ID, CREATED_TIMESTAMP, "
                + "STATUS_UPDATED_TIMESTAMP, SPEC_VERSION) "
                + "OUTPUT inserted.ID, inserted.REQUEST, inserted.CREATED_TIMESTAMP, inserted.STATUS, "
                + "inserted.CLIENT_ID, inserted.STATUS_UPDATED_TIMESTAMP, inserted.SPEC_VERSION "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)";
    }

    @Override
    public String storeUserConsent() {
        // Only the binding TIMESTAMP is returned from the insert.
        return "INSERT INTO UK_ACCOUNT_CONSENT_BINDING (CONSENT_ID, ACCOUNT_ID, USER_ID, COLLECTION_METHOD, TIMESTAMP)"
                + " OUTPUT inserted.TIMESTAMP VALUES " + "(?, ?, ?, ?, ?)";
    }

    @Override
    public String searchConsentsByClientId() {
        // Bind order is client ID, then offset, then limit.
        return  "SELECT *, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP as BINDING_TIMESTAMP "
            + "FROM UK_ACCOUNT_INITIATION AI LEFT JOIN UK_ACCOUNT_CONSENT_BINDING ACB ON AI.ID = ACB.CONSENT_ID "
            + "WHERE CLIENT_ID = ? "
            + "ORDER BY ID OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }

    @Override
    public String searchConsentsByUserId() {
        // Newest consents come first; bind user ID, offset, then limit.
        return "SELECT *, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP as BINDING_TIMESTAMP "
            + "FROM UK_ACCOUNT_INITIATION AI LEFT JOIN UK_ACCOUNT_CONSENT_BINDING ACB ON AI.ID = ACB.CONSENT_ID "
            + "WHERE USER_ID = ? ORDER BY CREATED_TIMESTAMP DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }

    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {
        // Each filter takes its value twice, once for the null test and once for the match. For
        // example, a null user ID makes "? IS NULL" true, so rows for all users pass. Bind ten
        // filter values, then offset and limit, for twelve in all.
        String query = "SELECT *, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP as BINDING_TIMESTAMP "
                + "FROM UK_ACCOUNT_INITIATION AI LEFT JOIN UK_ACCOUNT_CONSENT_BINDING ACB "
                + "ON AI.ID = ACB.CONSENT_ID "
                + "WHERE (? IS NULL OR USER_ID = ?) "
                + "AND CLIENT_ID = CASE WHEN ? IS NULL THEN CLIENT_ID ELSE ? END "
                + "AND STATUS = CASE WHEN ? IS NULL THEN STATUS ELSE ? END "
                + "AND AI.CREATED_TIMESTAMP >= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END "
                + "AND AI.CREATED_TIMESTAMP <= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END ";

        // Unboxed here, so a null flag throws NullPointerException.
        if (isExcludeExpiredConsents) {
            // Compares the request's expirationDateTime as text against the current UTC time,
            // formatted in the same ISO-8601 shape.
            query += "AND JSON_VALUE (REQUEST,'$.accountData.expirationDateTime') "
                    + "> FORMAT(GetUtcDate(),'yyyy-MM-ddTHH:mm:ssZ')";
        }
        // Paging comes last, so offset and limit are the final two bind values.
        query += "ORDER BY AI.CREATED_TIMESTAMP DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";

        return query;
    }
}
