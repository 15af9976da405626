/*
 * Supplies SQL text for payment consents as plain strings built on each call, with no state, so
 * callers bind the ? placeholders in order and run the statements themselves. Consents live in
 * UK_TRANSACTION_INITIATION keyed by ID, link to users through UK_TRANSACTION_CONSENT_BINDING by
 * CONSENT_ID, keep key-value metadata in OB_CONSENT_METADATA and may have an uploaded file in
 * UK_TRANSACTION_FILE.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

/**
 * SQL statements for UK Payments service.
 */
public class PaymentsSQLStatements {


    public String storeInitialConsentRequest() {
        return "INSERT INTO UK_TRANSACTION_INITIATION " +
                "(ID, REQUEST, STATUS, CLIENT_ID, IDEMPOTENT_KEY, TIMESTAMP, STATUS_UPDATED_TIMESTAMP, SPEC_VERSION) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    public String getInitialConsentRequest() {
        return "SELECT * FROM UK_TRANSACTION_INITIATION WHERE ID = ?";
    }

    public String getConsentMetadataMapInsertQuery() {
        return "INSERT INTO OB_CONSENT_METADATA " +
                "(CONSENT_ID,CONSENT_TYPE,METADATA_KEY,METADATA_VALUE) VALUES(?,?,?,?)";
    }

    public String getConsentMetadataMapGetQuery() {
        return "SELECT * FROM OB_CONSENT_METADATA WHERE CONSENT_ID = ?";
    }

    public String storeUserConsent() {
        return "INSERT INTO UK_TRANSACTION_CONSENT_BINDING " +
                "(USER_ID, CONSENT_ID, DEBTOR_ACCOUNT, COLLECTION_METHOD, TIMESTAMP) VALUES " +
                "(?, ?, ?, ?, ?)";
    }

    public String getUserConsent() {
        return "SELECT * FROM UK_TRANSACTION_CONSENT_BINDING WHERE CONSENT_ID = ?";
    }

    public String updateConsentStatus() {
        return "UPDATE UK_TRANSACTION_INITIATION SET STATUS = ?, STATUS_UPDATED_TIMESTAMP = ? WHERE ID = ?";
    }

    /**
     * Two-argument DATEDIFF(NOW(), TIMESTAMP) counts whole calendar days between the date parts. A
     * key therefore matches only rows from the current day, not from a rolling 24 hours. For
     * example, a row stored at 23:50 gives 1 when checked at 00:10 the next day and is no longer
     * found.
     */
    public String checkIdempotency() {
        return "SELECT * FROM UK_TRANSACTION_INITIATION WHERE IDEMPOTENT_KEY = ? " +
                "AND DATEDIFF(NOW(), UK_TRANSACTION_INITIATION.TIMESTAMP) < 1";
    }

    public String checkPaymentFileIdempotency() {
        return "SELECT * FROM UK_TRANSACTION_FILE WHERE IDEMPOTENT_KEY = ? " +
                "AND DATEDIFF(NOW(), UK_TRANSACTION_FILE.TIMESTAMP) < 1";
    }

    /**
     * The LEFT JOIN keeps consents with no binding row, whose binding columns come back NULL. A
     * consent with several binding rows appears once per row. The two aliases separate the
     * TIMESTAMP columns of both tables that SELECT * would otherwise return under one name.
     */
    public String searchConsentsByClientId() {
        return "SELECT *, TI.TIMESTAMP as INITIATION_TIMESTAMP, TCB.TIMESTAMP as BINDING_TIMESTAMP FROM" +
                " UK_TRANSACTION_INITIATION TI LEFT JOIN UK_TRANSACTION_CONSENT_BINDING TCB " +
                "ON TI.ID = TCB.CONSENT_ID" +
                " WHERE CLIENT_ID = ? ORDER BY TI.ID DESC LIMIT ? OFFSET ?";
    }

    public String searchConsentsByUserId() {
        return "SELECT *, TI.TIMESTAMP as INITIATION_TIMESTAMP, TCB.TIMESTAMP as BINDING_TIMESTAMP FROM " +
                "UK_TRANSACTION_INITIATION TI LEFT JOIN UK_TRANSACTION_CONSENT_BINDING TCB ON " +
                "TI.ID = TCB.CONSENT_ID" +
                " WHERE USER_ID = ? ORDER BY TI.ID DESC LIMIT ? OFFSET ?";
    }

    public String getUniqueUserIds() {
        return "SELECT DISTINCT USER_ID FROM UK_TRANSACTION_CONSENT_BINDING";
    }

    public String getUniqueClientIds() {
        return "SELECT DISTINCT CLIENT_ID FROM UK_TRANSACTION_INITIATION";
    }

    /**
     * Each optional filter takes two placeholders, its value twice or NULL twice. With a NULL user
     * filter, the OR form keeps rows whose joined USER_ID is NULL. The CASE filters compare a
     * column with itself when absent, which is not true for rows where that column is NULL.
     */
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {
        String searchSQLQuery = "SELECT *, TI.TIMESTAMP as INITIATION_TIMESTAMP, TCB.TIMESTAMP as BINDING_TIMESTAMP " +
                "FROM UK_TRANSACTION_INITIATION TI " +
                "LEFT JOIN UK_TRANSACTION_CONSENT_BINDING TCB ON TI.ID = TCB.CONSENT_ID " +
                "WHERE (? IS NULL OR USER_ID = ?) " +
                "AND CLIENT_ID = CASE WHEN ? IS NULL THEN CLIENT_ID ELSE ? END " +
                "AND STATUS = CASE WHEN ? IS NULL THEN STATUS ELSE ? END " +
                "AND TI.TIMESTAMP >= CASE WHEN ? IS NULL THEN TI.TIMESTAMP ELSE ? END " +
                "AND TI.TIMESTAMP <= CASE WHEN ? IS NULL THEN TI.TIMESTAMP ELSE ? END ";
        // The Boolean is unboxed here, so a null flag throws NullPointerException.
        if (isExcludeExpiredConsents) {
            searchSQLQuery += "AND JSON_EXTRACT (REQUEST,'$.accountData.expirationDateTime') > " +
                    "DATE_FORMAT(NOW(),'%Y-%m-%dT%TZ')";
        }
        searchSQLQuery += "ORDER BY TI.TIMESTAMP DESC LIMIT ? OFFSET ?";
        return searchSQLQuery;
    }

    public String getStatusOfConsent() {
        return "SELECT STATUS FROM UK_TRANSACTION_INITIATION WHERE ID = ?";
    }

    public String storePaymentFile() {
        return "INSERT INTO UK_TRANSACTION_FILE " +
                "(CONSENT_ID, CLIENT_ID, PAYMENT_FILE, IDEMPOTENT_KEY, TIMESTAMP) VALUES " +
                "(?, ?, ?, ?, ?)";
    }

    public String getPaymentFile() {
        return "SELECT * FROM UK_TRANSACTION_FILE WHERE CONSENT_ID = ?";
    }

    public String getConsentIdFromSubmissionUrl() {
        // Matches on METADATA_VALUE whatever METADATA_KEY is, so several CONSENT_ID rows may come
        // back.
        return "SELECT CONSENT_ID FROM OB_CONSENT_METADATA WHERE METADATA_VALUE = ?";
    }
}
