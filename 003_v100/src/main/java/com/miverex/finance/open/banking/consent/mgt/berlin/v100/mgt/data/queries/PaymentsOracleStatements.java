/*
 * Supplies Oracle forms of the payment duplicate-request and consent search queries, paging with
 * OFFSET/FETCH.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries;

public class PaymentsOracleStatements extends PaymentsSQLStatements {
    @Override
    public String getDuplicateXRequestIds() {
        // Keeps requests initiated within the bound minute count of SYSDATE, including one exactly
        // at the cutoff, where the base query uses strict greater-than.
        return "SELECT  X_REQUEST_ID FROM BG_PAYMENT_CONSENT WHERE X_REQUEST_ID = ? " +
                "AND REQUEST_INITIATION_TIMESTAMP >= (SYSDATE - NUMTODSINTERVAL( ?, 'MINUTE' ))";
    }

    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp() {
        // Each filter value is bound twice, with null skipping it; the last two placeholders are
        // offset and page size, opposite to the base LIMIT ? OFFSET ? order.
        return "SELECT * FROM BG_PAYMENT_CONSENT PC LEFT JOIN BG_PAYMENT_CONSENT_MAPPING PCM ON " +
                "PC.PAYMENT_ID = PCM.PAYMENT_ID WHERE (? IS NULL OR PSU_ID = ?) " +
                "AND TPP_UNIQUE_ID = CASE WHEN ? IS NULL THEN TPP_UNIQUE_ID ELSE ? END " +
                "AND TRANSACTION_STATUS = CASE WHEN ? IS NULL THEN TRANSACTION_STATUS ELSE ? END " +
                "AND REQUEST_INITIATION_TIMESTAMP >= CASE WHEN ? IS NULL THEN REQUEST_INITIATION_TIMESTAMP " +
                "ELSE ? END " +
                "AND REQUEST_INITIATION_TIMESTAMP <= CASE WHEN ? IS NULL THEN REQUEST_INITIATION_TIMESTAMP " +
                "ELSE ? END " +
                "ORDER BY REQUEST_INITIATION_TIMESTAMP DESC " +
                "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }
}
