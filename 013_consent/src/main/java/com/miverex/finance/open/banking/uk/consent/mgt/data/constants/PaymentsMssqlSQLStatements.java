package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

/**
 * MSSQL specific SQL statements for payment consents.
 */
public class PaymentsMssqlSQLStatements extends PaymentsSQLStatements {

    /**
     * @return SQL Query to insert initial consent request
     */
    @Override
    public String storeInitialConsentRequest() {

        // In T-SQL the OUTPUT clause sits between the column list and VALUES, and it makes the
        // insert return the inserted row as a result set. Eight placeholders bind in column order,
        // with IDEMPOTENT_KEY fifth.
        return "INSERT INTO UK_TRANSACTION_INITIATION (ID, REQUEST, STATUS, CLIENT_ID," +
                " IDEMPOTENT_KEY, TIMESTAMP, STATUS_UPDATED_TIMESTAMP, SPEC_VERSION) " +
                "OUTPUT inserted.ID, inserted.REQUEST, inserted.TIMESTAMP, inserted.STATUS, inserted.CLIENT_ID, " +
                "inserted.IDEMPOTENT_KEY, inserted.STATUS_UPDATED_TIMESTAMP, inserted.SPEC_VERSION " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * @return String Query to insert consent metadata
     */
    @Override
    public String getConsentMetadataMapInsertQuery() {

        // OUTPUT returns the stored metadata row as a result set.
        return "INSERT INTO OB_CONSENT_METADATA (CONSENT_ID,CONSENT_TYPE,METADATA_KEY,METADATA_VALUE) " +
                "OUTPUT inserted.CONSENT_ID,inserted.CONSENT_TYPE,inserted.METADATA_KEY,inserted.METADATA_VALUE " +
                "VALUES (?,?,?,?)";
    }
    
    /**
     * @return String query to insert data to UK_TRANSACTION_CONSENT_BINDING table
     */
    @Override
    public String storeUserConsent() {

        // USER_ID binds first, then CONSENT_ID. OUTPUT lists TIMESTAMP before COLLECTION_METHOD,
        // unlike the insert list, so returned columns line up by name, not position.
        return "INSERT INTO UK_TRANSACTION_CONSENT_BINDING (USER_ID, CONSENT_ID, DEBTOR_ACCOUNT, COLLECTION_METHOD, " +
                "TIMESTAMP) OUTPUT inserted.USER_ID, inserted.CONSENT_ID, inserted.DEBTOR_ACCOUNT, inserted.TIMESTAMP, " +
                "inserted.COLLECTION_METHOD VALUES (?, ?, ?, ?, ?)";
    }

    /**
     * @return String query to search consents by client id from UK_TRANSACTION_CONSENT_BINDING table
     */
    @Override
    public String searchConsentsByClientId() {

        // T-SQL allows OFFSET/FETCH only after ORDER BY. Parameters bind as client ID, offset,
        // then row count.
        return "SELECT *, TI.TIMESTAMP as INITIATION_TIMESTAMP, TCB.TIMESTAMP as BINDING_TIMESTAMP FROM UK_TRANSACTION_INITIATION TI " +
                "LEFT JOIN UK_TRANSACTION_CONSENT_BINDING TCB ON TI.ID = TCB.CONSENT_ID " +
                "WHERE CLIENT_ID = ? ORDER BY TI.ID OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }

    /**
     * @return String query to check idempotency from UK_TRANSACTION_INITIATION table
     */
    @Override
    public String checkIdempotency() {

        // DATEDIFF with day counts midnight boundaries crossed, not elapsed hours. A key reused on
        // the same calendar day matches, but a row stored at 23:00 and checked at 01:00 the next
        // day gives 1 and is not found.
        return "SELECT * FROM UK_TRANSACTION_INITIATION WHERE IDEMPOTENT_KEY = ? " +
                "AND DATEDIFF(day, UK_TRANSACTION_INITIATION.TIMESTAMP, GETDATE()) < 1";
    }

    /**
     * @return Query to check idempotency from file bulk payment table
     */
    @Override
    public String checkPaymentFileIdempotency() {

        // The same calendar-day rule as checkIdempotency applies to payment files.
        return "SELECT * FROM UK_TRANSACTION_FILE WHERE IDEMPOTENT_KEY = ? " +
                "AND DATEDIFF(day, UK_TRANSACTION_FILE.TIMESTAMP, GETDATE()) < 1";
    }

    /**
     * @return String SQL query to search by user id
     */
    @Override
    public String searchConsentsByUserId() {

        // Parameters bind as user ID, offset, then row count; filtering on USER_ID drops consents
        // with no binding.
        return "SELECT *, TI.TIMESTAMP as INITIATION_TIMESTAMP, TCB.TIMESTAMP as BINDING_TIMESTAMP FROM UK_TRANSACTION_INITIATION TI " +
                "LEFT JOIN UK_TRANSACTION_CONSENT_BINDING TCB ON TI.ID = TCB.CONSENT_ID " +
                "WHERE USER_ID = ? ORDER BY TI.TIMESTAMP DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }

    /**
     * @return SQL Query to search by constraints
     *
     * @param isExcludeExpiredConsents isExcludeExpiredConsents
     */
    @Override
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {

        // The ten filter parameters bind in pairs, user, client, status, from, to; a null value
        // disables its filter.
        String query = "SELECT *, TI.TIMESTAMP as INITIATION_TIMESTAMP, TCB.TIMESTAMP as BINDING_TIMESTAMP" +
                " FROM UK_TRANSACTION_INITIATION TI LEFT JOIN UK_TRANSACTION_CONSENT_BINDING TCB" +
                " ON TI.ID = TCB.CONSENT_ID WHERE (? IS NULL OR USER_ID = ?) AND CLIENT_ID = CASE WHEN ? IS NULL" +
                " THEN CLIENT_ID ELSE ? END AND STATUS = CASE WHEN ? IS NULL THEN STATUS ELSE ? END" +
                " AND TI.TIMESTAMP >= CASE WHEN ? IS NULL THEN TI.TIMESTAMP ELSE ? END" +
                " AND TI.TIMESTAMP <= CASE WHEN ? IS NULL THEN TI.TIMESTAMP ELSE ? END ";

        if (isExcludeExpiredConsents) {

            // The current UTC time is formatted into the ISO shape of the stored expiry before
            // comparing.
            query += "AND JSON_VALUE(REQUEST,'$.accountData.expirationDateTime')" +
                    " > FORMAT(GetUtcDate(),'yyyy-MM-ddTHH:mm:ssZ') ";
        }
        // The offset binds before the row count.
        query +=  "ORDER BY TI.TIMESTAMP DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY ";

        return query;
    }

    /**
     * @return String query to insert data to file bulk payment table
     */
    @Override
    public String storePaymentFile() {

        // OUTPUT returns the stored file row; five placeholders bind in column order.
        return "INSERT INTO UK_TRANSACTION_FILE (CONSENT_ID, CLIENT_ID," +
                " PAYMENT_FILE, IDEMPOTENT_KEY, TIMESTAMP) " +
                "OUTPUT inserted.CONSENT_ID, inserted.CLIENT_ID, inserted.PAYMENT_FILE, inserted.IDEMPOTENT_KEY, inserted.TIMESTAMP " +
                "VALUES (?, ?, ?, ?, ?)";
    }
}
