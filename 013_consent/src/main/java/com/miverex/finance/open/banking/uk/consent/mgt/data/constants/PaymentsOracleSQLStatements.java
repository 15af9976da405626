package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

/**
 * Oracle specific SQL statements for payment consents.
 */
public class PaymentsOracleSQLStatements extends PaymentsSQLStatements {

    /**
     * @return SQL Query to find initiations with the same idempotent key created within the last day
     */
    @Override
    public String checkIdempotency() {

        // Subtracting Oracle DATE values yields days, so < 1 keeps rows whose difference is under
        // one day.
        return "SELECT * FROM UK_TRANSACTION_INITIATION WHERE IDEMPOTENT_KEY = ?" +
                " AND (TO_DATE(SYSDATE) - TO_DATE(UK_TRANSACTION_INITIATION.TIMESTAMP)) < 1";
    }

    /**
     * @return SQL Query to find payment files with the same idempotent key created within the last day
     */
    @Override
    public String checkPaymentFileIdempotency() {

        // CAST to DATE keeps the time of day, so the difference is fractional: a row 12 hours old
        // gives 0.5 and matches, one 30 hours old gives 1.25 and does not.
        return "SELECT * FROM UK_TRANSACTION_FILE WHERE IDEMPOTENT_KEY = ?" +
                " AND (SYSDATE - CAST(UK_TRANSACTION_FILE.TIMESTAMP as DATE)) < 1";
    }

    /**
     * @return SQL Query to search by constraints
     *
     * @param isExcludeExpiredConsents isExcludeExpiredConsents
     */
    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {

        // TIMESTAMP is an Oracle reserved word, so the column is written as a quoted identifier,
        // which is case-sensitive and must stay uppercase. Columns are listed and qualified
        // explicitly. The filter parameters still bind in pairs, and a null value disables a
        // filter.
        String query = "SELECT TI.ID, TI.REQUEST, TCB.CONSENT_ID, TI.STATUS_UPDATED_TIMESTAMP, TI.STATUS," +
                " TI.CLIENT_ID, TI.SPEC_VERSION, TCB.USER_ID, TCB.DEBTOR_ACCOUNT, TCB.COLLECTION_METHOD," +
                " TI.\"TIMESTAMP\" as INITIATION_TIMESTAMP," +
                " TCB.\"TIMESTAMP\" as BINDING_TIMESTAMP" +
                " FROM UK_TRANSACTION_INITIATION TI LEFT JOIN UK_TRANSACTION_CONSENT_BINDING TCB" +
                " ON TI.ID = TCB.CONSENT_ID WHERE (? IS NULL OR TCB.USER_ID = ?) AND TI.CLIENT_ID =" +
                " CASE WHEN ? IS NULL THEN TI.CLIENT_ID ELSE ? END AND TI.STATUS = CASE" +
                " WHEN ? IS NULL THEN TI.STATUS ELSE ? END" +
                " AND TI.\"TIMESTAMP\" >= CASE" +
                " WHEN ? IS NULL THEN TI.\"TIMESTAMP\" ELSE ? END AND TI.\"TIMESTAMP\" <= CASE" +
                " WHEN ? IS NULL THEN TI.\"TIMESTAMP\" ELSE ? END ";

        if (isExcludeExpiredConsents) {

            // TO_CHAR with quoted "T" and "Z" literals and ff3 renders the current time in the
            // stored ISO expiry shape for comparison.
            query += "AND  JSON_VALUE (REQUEST,'$.accountData.expirationDateTime')" +
                    " > TO_CHAR(SYSTIMESTAMP,'YYYY-MM-DD\"T\"HH24:MI:SS.ff3\"Z\"') ";
        }
        // The offset binds before the row count.
        query +=  "ORDER BY TI.\"TIMESTAMP\" DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";

        return query;
    }

    /**
     * @return String SQL query to search by user id
     */
    @Override
    public String searchConsentsByUserId() {

        // Parameters bind as user ID, offset, then row count; TIMESTAMP is quoted here for the
        // same reserved-word reason.
        return "SELECT TI.ID, TI.REQUEST, TCB.CONSENT_ID, TI.STATUS_UPDATED_TIMESTAMP, TI.STATUS, TI.CLIENT_ID," +
                " TI.SPEC_VERSION, TCB.USER_ID, TCB.DEBTOR_ACCOUNT, TCB.COLLECTION_METHOD," +
                "TI.\"TIMESTAMP\" as INITIATION_TIMESTAMP, " +
                "TCB.\"TIMESTAMP\" as BINDING_TIMESTAMP FROM UK_TRANSACTION_INITIATION TI" +
                " LEFT JOIN UK_TRANSACTION_CONSENT_BINDING TCB ON TI.ID = TCB.CONSENT_ID" +
                " WHERE USER_ID = ? ORDER BY TI.ID DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }
}
