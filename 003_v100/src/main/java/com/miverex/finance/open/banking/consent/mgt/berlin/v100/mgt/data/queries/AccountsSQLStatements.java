package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries;

/**
 * Default queries for account consents. Dialect subclasses override only the methods whose SQL
 * differs, so a change here reaches every database that does not override that method.
 */
public abstract class AccountsSQLStatements {

    /**
     * Returns query to store initial account consent information.
     *
     * @return SQL query string
     */
    public String storeAccountConsent() {
        // CONSENT_STATUS_UPDATE_DATETIME is not listed, so its initial value comes from the table
        // definition. The duplicate X-Request-ID check and the search both read that column.
        return "INSERT INTO BG_ACCOUNT_INITIALIZATION (X_REQUEST_ID, CONSENT_ID, PSU_ID, " +
                "PSU_ID_TYPE, PSU_CORPORATE_ID, PSU_CORPORATE_ID_TYPE, CONSENT_STATUS, TPP_UNIQUE_ID) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Returns query to insert access authorization details.
     *
     * @return SQL query string
     */
    public String storeAccountConsentAccessMap() {
        // RECURRING_INDICATOR is not set here; the schema derives it from ACCOUNT_CONSENT for
        // getConsentIdsOfPSU.
        // getAccountConsentById inner-joins this table, so a consent with no row here cannot be
        // read by ID.
        return "INSERT INTO BG_ACCOUNT_BINDING (CONSENT_ID, ACCOUNT_CONSENT,ACCOUNT_PERMISSIONS) VALUES (?, ?, ?)";
    }

    /**
     * Returns a query to add frequency per day for a consent ID.
     *
     * @return SQL query string
     */
    public String storeFrequencyPerConsent() {
        // USER_ID stays unset until updateFrequencyPerConsent fills it.
        return "INSERT INTO BG_ACCOUNT_CONSENT_FREQUENCY (TPP_UNIQUE_ID, CONSENT_ID, FREQUENCY_PER_DAY) " +
                "VALUES (?, ?, ?)";
    }

    /**
     * Returns a query to update PSU of a frequency per day index.
     *
     * @return SQL query string
     */
    public String updateFrequencyPerConsent() {
        return "UPDATE BG_ACCOUNT_CONSENT_FREQUENCY SET USER_ID = ? WHERE CONSENT_ID = ?";
    }

    /**
     * Returns a query to delete an entry from the frequency per day index.
     *
     * @return SQL query string
     */
    public String deleteFrequencyPerConsentOnConsentRejection() {
        return "DELETE FROM BG_ACCOUNT_CONSENT_FREQUENCY WHERE CONSENT_ID = ?";
    }

    /**
     * Returns a query to delete an entry from the frequency per day index when the recurring indicator is set to True.
     *
     * @return SQL query string
     */
    public String deleteFrequencyPerConsentOnRecurringConsent() {
        // Removes every frequency row for this TPP and user, not just the rows of one consent.
        // Rows whose USER_ID was never set compare as NULL and are not removed.
        return "DELETE FROM BG_ACCOUNT_CONSENT_FREQUENCY WHERE TPP_UNIQUE_ID = ? AND USER_ID = ?";
    }

    /**
     * Returns query to retrieve consent information by ID.
     *
     * @return SQL query string
     */
    public String getAccountConsentById() {
        return "SELECT BG_ACCOUNT_INITIALIZATION.CONSENT_ID, PSU_ID, CONSENT_STATUS, TPP_UNIQUE_ID, " +
                "CONSENT_STATUS_UPDATE_DATETIME, ACCESS_COUNT, ACCOUNT_CONSENT, ACCOUNT_PERMISSIONS " +
                "FROM BG_ACCOUNT_INITIALIZATION INNER JOIN BG_ACCOUNT_BINDING ON " +
                "BG_ACCOUNT_INITIALIZATION.CONSENT_ID = BG_ACCOUNT_BINDING.CONSENT_ID WHERE " +
                "BG_ACCOUNT_INITIALIZATION.CONSENT_ID = ?";
    }

    /**
     * Returns query to retrieve account consent status by ID.
     *
     * @return SQL query string
     */
    public String getAccountTransactionStatusById() {
        // The SQL text is identical to getAccountConsentStatusById.
        return "SELECT CONSENT_STATUS, PSU_ID, TPP_UNIQUE_ID FROM BG_ACCOUNT_INITIALIZATION WHERE CONSENT_ID = ?";
    }

    /**
     * Returns query to retrieve account consent status by ID.
     *
     * @return SQL query string
     */
    public String getAccountConsentStatusById() {
        return "SELECT CONSENT_STATUS, PSU_ID, TPP_UNIQUE_ID FROM BG_ACCOUNT_INITIALIZATION WHERE CONSENT_ID = ?";
    }

    /**
     * Retrieve query to update consent status.
     *
     * @return SQL query string
     */
    public String updateConsentStatus() {
        // Status and timestamp change together. Refreshing the timestamp restarts the duplicate
        // X-Request-ID window and moves the consent within timestamp-filtered searches.
        return "UPDATE BG_ACCOUNT_INITIALIZATION SET CONSENT_STATUS = ?, CONSENT_STATUS_UPDATE_DATETIME = " +
                "CURRENT_TIMESTAMP WHERE CONSENT_ID = ?";
    }

    /**
     * Retrieve query to add consent status history.
     *
     * @return SQL query string
     */
    public String addConsentStatusHistory() {
        // Parameter order: old status, new status, actor, consent ID, reason.
        return "INSERT INTO BG_ACCOUNT_CONSENT_STATUS (OLD_STATUS, NEW_STATUS, ACTION_BY, CONSENT_ID, REASON) " +
                "VALUES(?, ?, ?, ?, ?)";
    }

    /**
     * Returns query to store consent user binding.
     *
     * @return SQL query string
     */
    public String storeConsentUserBinding() {
        return "INSERT INTO BG_ACCOUNT_USER_BINDING " +
                "(CONSENT_ID, USER_ID, ACCOUNTS, BALANCES, TRANSACTIONS) VALUES(?, ?, ?, ?, ?)";
    }

    /**
     * Retrieve query to get the accessible accounts lists of a consent.
     *
     * @return SQL query string
     */
    public String getAccessAccountsLists() {
        return "SELECT ACCOUNTS, BALANCES, TRANSACTIONS FROM BG_ACCOUNT_USER_BINDING WHERE CONSENT_ID = ?";
    }

    /**
     * Returns query to get a matching TPP unique ID.
     *
     * @return SQL query string
     */
    public String getMatchingTPPUniqueID() {
        // COUNT always yields exactly one row named RESULT. Zero means the consent does not belong
        // to this TPP.
        return "SELECT COUNT(TPP_UNIQUE_ID) AS RESULT FROM BG_ACCOUNT_INITIALIZATION WHERE " +
                "CONSENT_ID = ? AND TPP_UNIQUE_ID = ?";
    }

    /**
     * Returns a query to get the ACCOUNT_CONSENT JSON string from the database.
     *
     * @return SQL query string
     */
    public String getAccountConsentObjById() {
        return "SELECT ACCOUNT_CONSENT FROM BG_ACCOUNT_BINDING WHERE CONSENT_ID = ?";
    }

    /**
     * Returns a query to update the ACCOUNT_CONSENT JSON string.
     *
     * @return SQL query string
     */
    public String updateAccountConsentAccessMap() {
        // Overwrites the whole ACCOUNT_CONSENT JSON string rather than merging into it.
        return "UPDATE BG_ACCOUNT_BINDING SET ACCOUNT_CONSENT = ? WHERE CONSENT_ID = ?";
    }

    /**
     * Returns query to get a matching PSU ID.
     *
     * @return SQL query string
     */
    public String getMatchingPSUID() {
        // Yields one RESULT row, and zero means the PSU does not match this consent.
        return "SELECT COUNT(PSU_ID) AS RESULT FROM BG_ACCOUNT_INITIALIZATION WHERE CONSENT_ID = ? AND PSU_ID = ?";
    }

    /**
     * Returns a query to get all x-request-id values within the idempotency check time limit.
     *
     * @return SQL query string
     */
    public String getDuplicateXRequestIds() {
        // The second parameter is a minute count. With 5, only rows whose status changed in the
        // last five minutes match, and the boundary is excluded.
        return "SELECT X_REQUEST_ID FROM BG_ACCOUNT_INITIALIZATION WHERE X_REQUEST_ID = ? " +
                "AND CONSENT_STATUS_UPDATE_DATETIME > NOW() - INTERVAL ? MINUTE";
    }

    /**
     * Returns a query to find all accounts consents belonging to a specific PSU/client.
     *
     * @return SQL query string
     */
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp() {
        // Every filter value fills two placeholders in this order: PSU, PSU, TPP, TPP, status,
        // status, from, from, to, to. After those come the limit, then the offset. A null value
        // disables that filter. When a CASE filter is disabled, the column is compared with
        // itself, which is not true where that column is NULL, so those rows drop out; PSU_ID uses
        // the OR form and keeps them. The result carries CONSENT_ID from both tables, and the
        // binding copy is null when no binding row exists.
        return "SELECT * FROM BG_ACCOUNT_INITIALIZATION LEFT JOIN BG_ACCOUNT_BINDING ON " +
                "BG_ACCOUNT_INITIALIZATION.CONSENT_ID = BG_ACCOUNT_BINDING.CONSENT_ID " +
                "WHERE (? IS NULL OR PSU_ID = ?)" +
                "AND TPP_UNIQUE_ID = CASE WHEN ? IS NULL THEN TPP_UNIQUE_ID ELSE ? END " +
                "AND CONSENT_STATUS = CASE WHEN ? IS NULL THEN CONSENT_STATUS ELSE ? END " +
                "AND CONSENT_STATUS_UPDATE_DATETIME >= CASE WHEN ? IS NULL THEN CONSENT_STATUS_UPDATE_DATETIME " +
                "ELSE ? END " +
                "AND CONSENT_STATUS_UPDATE_DATETIME <= CASE WHEN ? IS NULL THEN CONSENT_STATUS_UPDATE_DATETIME " +
                "ELSE ? END " +
                "ORDER BY CONSENT_STATUS_UPDATE_DATETIME DESC " +
                "LIMIT ? OFFSET ?";
    }

    /**
     * Returns a query to fetch consent ids of a specified PSU_ID.
     * Condition: RECURRING_INDICATOR must be True.
     *
     * @return SQL query string
     */
    public String getConsentIdsOfPSU() {
        // Both joins are inner, so only consents with a user binding and an account binding
        // appear. The status literal 'valid' is matched exactly. Parameters are the TPP ID, then
        // the PSU ID.
        return "SELECT BG_ACCOUNT_INITIALIZATION.CONSENT_ID, BG_ACCOUNT_BINDING.RECURRING_INDICATOR, CONSENT_STATUS " +
                "FROM BG_ACCOUNT_USER_BINDING INNER \n" +
                "JOIN BG_ACCOUNT_INITIALIZATION on BG_ACCOUNT_USER_BINDING.CONSENT_ID = BG_ACCOUNT_INITIALIZATION" +
                ".CONSENT_ID\n" +
                "INNER JOIN BG_ACCOUNT_BINDING on BG_ACCOUNT_BINDING.CONSENT_ID = BG_ACCOUNT_INITIALIZATION" +
                ".CONSENT_ID\n" +
                "WHERE TPP_UNIQUE_ID = ? AND PSU_ID = ? AND CONSENT_STATUS = 'valid' AND " +
                "RECURRING_INDICATOR = 1 ";
    }

    /**
     * Returns a query to get all unique client ids
     *
     * @return SQL query string
     */
    public String getUniqueClientIds() {
        return "SELECT DISTINCT TPP_UNIQUE_ID FROM BG_ACCOUNT_INITIALIZATION";
    }

    /**
     * Returns a query to get PSU and Consent Status based on consent Ids.
     * @return sql statement
     */
    public String getAccountResourcesForConsentRevocation() {
        return "SELECT BG_ACCOUNT_INITIALIZATION.PSU_ID, BG_ACCOUNT_INITIALIZATION.CONSENT_STATUS FROM " +
                "BG_ACCOUNT_INITIALIZATION WHERE BG_ACCOUNT_INITIALIZATION.CONSENT_ID = ?";
    }
}
