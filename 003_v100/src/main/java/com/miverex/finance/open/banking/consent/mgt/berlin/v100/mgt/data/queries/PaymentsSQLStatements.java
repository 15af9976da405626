package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries;

/**
 * Default payment consent queries. Dialect subclasses replace only the paging and time-window
 * methods.
 */
public abstract class PaymentsSQLStatements {

    /**
     * Returns query to store initial payment consent request.
     *
     * @return SQL query string
     */
    public String storeInitialConsentRequest() {
        // Eleven parameters in column order. REQUEST_INITIATION_TIMESTAMP is not listed, so its
        // value comes from the table definition, and the duplicate X-Request-ID check reads it.
        return "INSERT INTO BG_PAYMENT_CONSENT (PAYMENT_ID, REQUEST_BODY, PAYMENT_TYPE, PAYMENT_PRODUCT, " +
                "TRANSACTION_STATUS, TPP_UNIQUE_ID, X_REQUEST_ID, PSU_ID, PSU_ID_TYPE, PSU_CORPORATE_ID, " +
                "PSU_CORPORATE_ID_TYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Returns query to retrieve initial payment consent request.
     *
     * @return SQL query string
     */
    public String getInitialRequest() {
        return "SELECT * FROM BG_PAYMENT_CONSENT WHERE PAYMENT_ID = ?";
    }

    /**
     * Returns query to retrieve payment details status by ID.
     *
     * @return SQL query string
     */
    public String getTransactionStatusById() {
        return "SELECT TRANSACTION_STATUS FROM BG_PAYMENT_CONSENT WHERE PAYMENT_ID = ?";
    }

    /**
     * Returns query to insert payment consent mapping.
     *
     * @return SQL query string
     */
    public String storePaymentConsentMapping() {
        return "INSERT INTO BG_PAYMENT_CONSENT_MAPPING (USER_ID, PAYMENT_ID) VALUES (?, ?)";
    }

    /**
     * Retrieve query to add payment consent revocation history.
     *
     * @return SQL query string
     */
    public String storePaymentConsentRevocationHistory() {
        return "INSERT INTO BG_PAYMENT_CONSENT_REVOCATION (REVOKED_BY, PAYMENT_ID, REASON) VALUES (?, ?, ?)";
    }

    /**
     * Returns query to retrieve consent access mapping.
     *
     * @return SQL query string
     */
    public String getUserConsent() {
        // Reads the transaction binding table, keyed by CONSENT_ID rather than PAYMENT_ID.
        return "SELECT * FROM BG_TRANSACTION_CONSENT_BINDING WHERE CONSENT_ID = ?";
    }

    /**
     * Retrieve query to update payment consent transaction status.
     *
     * @return SQL query string
     */
    public String updateConsentStatus() {
        // Only the status changes and no timestamp is touched, so the duplicate window stays
        // anchored to the initiation time.
        return "UPDATE BG_PAYMENT_CONSENT SET TRANSACTION_STATUS = ? WHERE PAYMENT_ID = ?";
    }

    /**
     * Retrieve query to validate idempotent key.
     *
     * @return SQL query string
     */
    public String checkIdempotency() {
        return "SELECT * FROM BG_TRANSACTION_INITIATION WHERE IDEMPOTENT_KEY = ? AND DATEDIFF(NOW(), " +
                "BG_TRANSACTION_INITIATION.TIMESTAMP) < 1";
    }

    public String searchConsentsByClientId() {
        // Both joined tables have a TIMESTAMP column, so the aliases give each one a distinct name
        // in the result. Parameters: client ID, limit, offset.
        return "SELECT *, TI.TIMESTAMP as INITIATION_TIMESTAMP, TCB.TIMESTAMP as BINDING_TIMESTAMP " +
                "FROM BG_TRANSACTION_INITIATION TI " +
                "LEFT JOIN BG_TRANSACTION_CONSENT_BINDING TCB " +
                "ON TI.ID = TCB.CONSENT_ID WHERE CLIENT_ID = ? ORDER BY TI.ID DESC LIMIT ? OFFSET ?";
    }

    public String searchConsentsByUserId() {
        return "SELECT *, TI.TIMESTAMP as INITIATION_TIMESTAMP, TCB.TIMESTAMP as BINDING_TIMESTAMP " +
                "FROM BG_TRANSACTION_INITIATION TI " +
                "LEFT JOIN BG_TRANSACTION_CONSENT_BINDING TCB " +
                "ON TI.ID = TCB.CONSENT_ID WHERE USER_ID = ? ORDER BY TI.ID DESC LIMIT ? OFFSET ?";
    }

    public String getUniqueUserIds() {
        return "SELECT DISTINCT USER_ID FROM BG_TRANSACTION_CONSENT_BINDING";
    }

    public String getUniqueClientIds() {
        return "SELECT DISTINCT TPP_UNIQUE_ID FROM BG_PAYMENT_CONSENT";
    }

    public String searchConsentsByUserIdClientIdStatusFromToTimestamp() {
        // Each filter value fills two placeholders, in the order PSU, TPP, status, from, to, and a
        // null value disables that filter. The limit and then the offset follow. Rows with NULL in
        // a CASE-filtered column never match.
        return "SELECT * FROM BG_PAYMENT_CONSENT PC LEFT JOIN BG_PAYMENT_CONSENT_MAPPING PCM ON " +
                "PC.PAYMENT_ID = PCM.PAYMENT_ID WHERE (? IS NULL OR PSU_ID = ?) " +
                "AND TPP_UNIQUE_ID = CASE WHEN ? IS NULL THEN TPP_UNIQUE_ID ELSE ? END " +
                "AND TRANSACTION_STATUS = CASE WHEN ? IS NULL THEN TRANSACTION_STATUS ELSE ? END " +
                "AND REQUEST_INITIATION_TIMESTAMP >= CASE WHEN ? IS NULL THEN REQUEST_INITIATION_TIMESTAMP " +
                "ELSE ? END " +
                "AND REQUEST_INITIATION_TIMESTAMP <= CASE WHEN ? IS NULL THEN REQUEST_INITIATION_TIMESTAMP " +
                "ELSE ? END " +
                "ORDER BY REQUEST_INITIATION_TIMESTAMP DESC " +
                "LIMIT ? OFFSET ?";
    }

    public String getDuplicateXRequestIds() {
        // With 5 bound, payments initiated in the last five minutes match, and the boundary is
        // excluded.
        return "SELECT X_REQUEST_ID FROM BG_PAYMENT_CONSENT WHERE X_REQUEST_ID = ? " +
                "AND REQUEST_INITIATION_TIMESTAMP > NOW() - INTERVAL ? MINUTE";
    }

    public String getMatchingTPPUniqueID() {
        // Returns the matching row, or an empty result when the payment does not belong to this
        // TPP. Unlike the accounts version, it yields no count.
        return "SELECT TPP_UNIQUE_ID FROM BG_PAYMENT_CONSENT " +
                "WHERE PAYMENT_ID = ? AND TPP_UNIQUE_ID = ?";
    }

    public String getMatchingPSUID() {
        // An empty result means the PSU does not own this payment.
        return "SELECT PSU_ID FROM BG_PAYMENT_CONSENT " +
                "WHERE PAYMENT_ID = ? AND PSU_ID = ?";
    }

}
