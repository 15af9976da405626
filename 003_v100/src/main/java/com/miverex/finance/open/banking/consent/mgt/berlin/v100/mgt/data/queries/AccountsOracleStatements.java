/*
 * Gives Oracle forms of the duplicate-request and consent search queries, inheriting the rest from
 * AccountsSQLStatements.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries;

public class AccountsOracleStatements extends AccountsSQLStatements {
    @Override
    public String getDuplicateXRequestIds() {
        // NUMTODSINTERVAL turns the bound minute count into an interval; unlike the base query, a
        // row exactly at the window edge also matches.
        return "SELECT  X_REQUEST_ID FROM BG_ACCOUNT_INITIALIZATION WHERE X_REQUEST_ID = ? " +
                "AND CONSENT_STATUS_UPDATE_DATETIME >= (SYSDATE - NUMTODSINTERVAL( ?, 'MINUTE' ))";
    }

    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp() {
        // Twelve placeholders: each filter value twice, with null meaning no filter, then the row
        // offset and page size in that order.
        return "SELECT * FROM BG_ACCOUNT_INITIALIZATION LEFT JOIN BG_ACCOUNT_BINDING ON " +
                "BG_ACCOUNT_INITIALIZATION.CONSENT_ID = BG_ACCOUNT_BINDING.CONSENT_ID " +
                "WHERE (? IS NULL OR PSU_ID = ?) " +
                "AND TPP_UNIQUE_ID = CASE WHEN ? IS NULL THEN TPP_UNIQUE_ID ELSE ? END " +
                "AND CONSENT_STATUS = CASE WHEN ? IS NULL THEN CONSENT_STATUS ELSE ? END " +
                "AND CONSENT_STATUS_UPDATE_DATETIME >= CASE WHEN ? IS NULL THEN CONSENT_STATUS_UPDATE_DATETIME " +
                "ELSE ? END " +
                "AND CONSENT_STATUS_UPDATE_DATETIME <= CASE WHEN ? IS NULL THEN CONSENT_STATUS_UPDATE_DATETIME " +
                "ELSE ? END " +
                "ORDER BY CONSENT_STATUS_UPDATE_DATETIME DESC " +
                "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }
}
