/*
 * Replaces only the duplicate X-Request-ID check with a SQL Server form; every other statement is
 * inherited.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * SQL statements for our default MsSQL.
 */

public class PaymentsMsSQLStatements extends PaymentsSQLStatements {

    @Override public String getDuplicateXRequestIds() {
        // The second parameter is a minute count that DATEADD subtracts from now, so 5 looks back
        // five minutes.
        return "SELECT X_REQUEST_ID FROM STET_PAYMENT_CONSENT WHERE X_REQUEST_ID = ? AND " +
                "REQUEST_INITIATION_TIMESTAMP > DATEADD(MINUTE, - ?, GETDATE());";
    }
}
