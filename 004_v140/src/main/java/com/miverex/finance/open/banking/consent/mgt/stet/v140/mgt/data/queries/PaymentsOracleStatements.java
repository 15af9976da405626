/*
 * Oracle variant that writes the revocation history and user mapping to shorter table names and
 * rewrites the duplicate X-Request-ID time window in Oracle date arithmetic; all other statements
 * are inherited.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * SQL statements for our default oracle.
 */

public class PaymentsOracleStatements extends PaymentsSQLStatements {

    /**
     * {@inheritDoc}
     */
    @Override public String storePaymentConsentRevocationHistory() {
        // Insert and read use STET_PYMNT_REVOCATION_HISTORY, so both must change together.
        return "INSERT INTO STET_PYMNT_REVOCATION_HISTORY " +
                "(REVOKED_BY, REQUEST_RESOURCE_ID, INSTRUCTION_END_TO_END_ID, REASON) VALUES " +
                "(?, ?, ?, ?)";
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getPaymentRevocationById() {
        return "SELECT * FROM STET_PYMNT_REVOCATION_HISTORY WHERE REQUEST_RESOURCE_ID = ? AND " +
                "INSTRUCTION_END_TO_END_ID = ?";
    }

    @Override
    public String getDuplicateXRequestIds() {
        // NUMTODSINTERVAL turns the bound minute count into an interval subtracted from SYSDATE;
        // the boundary is inclusive here.
        return "SELECT  X_REQUEST_ID FROM STET_PAYMENT_CONSENT WHERE X_REQUEST_ID = ? AND" +
                " REQUEST_INITIATION_TIMESTAMP >= (SYSDATE - NUMTODSINTERVAL( ?, 'MINUTE' ))";
    }

    /**
     * {@inheritDoc}
     */
    @Override public String storePaymentConsentMapping() {
        // Columns and bind order match the base mapping insert.
        return "INSERT INTO STET_PAYMENT_USER_MAPPING (USER_ID, REQUEST_RESOURCE_ID, DEBTOR_ACCOUNT)" +
                " VALUES (?, ?, ?)";
    }

}
