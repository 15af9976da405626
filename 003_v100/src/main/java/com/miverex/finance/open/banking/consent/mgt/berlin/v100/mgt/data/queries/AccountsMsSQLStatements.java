/*
 * Replaces three accounts queries with T-SQL forms; the paging placeholders here take the offset
 * before the page size.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries;

public class AccountsMsSQLStatements extends AccountsSQLStatements {
    @Override
    public String updateConsentStatus() {
        // Status is bound first and consent ID second; getdate supplies the update time.
        return "UPDATE BG_ACCOUNT_INITIALIZATION SET CONSENT_STATUS = ?, CONSENT_STATUS_UPDATE_DATETIME = (getdate()) " +
                "WHERE CONSENT_ID = ?";
    }

    @Override
    public String getDuplicateXRequestIds() {
        // With 10 bound as minutes, DATEADD yields now minus ten minutes, so only rows updated
        // after that point match.
        return "SELECT X_REQUEST_ID FROM BG_ACCOUNT_INITIALIZATION WHERE X_REQUEST_ID = ? " +
                "AND CONSENT_STATUS_UPDATE_DATETIME > DATEADD(MINUTE, - ?, GETDATE())";
    }

    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp() {
        // Each filter value is bound twice and null turns that filter off; the final two
        // placeholders are row offset then page size, reversed from the base class's LIMIT then
        // OFFSET.
        return "SELECT * FROM BG_ACCOUNT_INITIALIZATION LEFT JOIN BG_ACCOUNT_BINDING ON \n" +
                "BG_ACCOUNT_INITIALIZATION.CONSENT_ID = BG_ACCOUNT_BINDING.CONSENT_ID\n" +
                "WHERE (? IS NULL OR PSU_ID = ?)\n" +
                "AND TPP_UNIQUE_ID = CASE WHEN ? IS NULL THEN TPP_UNIQUE_ID ELSE ? END \n" +
                "AND CONSENT_STATUS = CASE WHEN ? IS NULL THEN CONSENT_STATUS ELSE ? END \n" +
                "AND CONSENT_STATUS_UPDATE_DATETIME >= CASE WHEN ? IS NULL THEN CONSENT_STATUS_UPDATE_DATETIME " +
                "ELSE ? END \n" +
                "AND CONSENT_STATUS_UPDATE_DATETIME <= CASE WHEN ? IS NULL THEN CONSENT_STATUS_UPDATE_DATETIME " +
                "ELSE ? END \n" +
                "ORDER BY CONSENT_STATUS_UPDATE_DATETIME DESC\n" +
                "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }
}
