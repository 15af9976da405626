package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

/**
 * SQL statements for funds confirmation consents.
 */
public class FundsConfirmationSQLStatements {

    /**
     * @return SQL Query to insert initial consent request
     */
    public String storeInitialConsentRequest() {

        // Seven placeholders bind in column order, from ID through SPEC_VERSION.
        return "INSERT INTO UK_COF_INITIATION (ID, REQUEST, STATUS, CLIENT_ID," +
                " CREATED_TIMESTAMP, STATUS_UPDATED_TIMESTAMP, SPEC_VERSION) VALUES (?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * @return SQL Query to insert user consent binding
     */
    public String storeUserConsentRequest() {

        return "INSERT INTO UK_COF_CONSENT_BINDING (CONSENT_ID, ACCOUNT_ID, USER_ID," +
                " COLLECTION_METHOD, TIMESTAMP) VALUES (?, ?, ?, ?, ?)";
    }

    /**
     * @return SQL Query to get initial consent request
     */
    public String getInitialConsent() {

        return "SELECT * FROM UK_COF_INITIATION WHERE ID = ?";
    }

    /**
     * @return SQL Query to get user consent request
     */
    public String getUserConsent() {

        return "SELECT * FROM UK_COF_CONSENT_BINDING WHERE CONSENT_ID = ?";
    }

    /**
     * @return SQL Query to update consent status
     */
    public String updateConsentStatus() {

        return "UPDATE UK_COF_INITIATION SET STATUS = ?, STATUS_UPDATED_TIMESTAMP = ? WHERE ID = ?";
    }

    /**
     * @return SQL Query to Store Consent Revocation
     */
    public String storeConsentRevocation() {

        return "INSERT INTO UK_COF_CONSENT_REV_HISTORY (CONSENT_ID," +
                " REVOCATION_USER, REVOCATION_REASON) VALUES (?, ?, ?)";
    }

    /**
     * @return SQL Query to Get Consent Status
     */
    public String getConsentStatus() {

        return "SELECT STATUS FROM UK_COF_INITIATION WHERE ID = ?";
    }

    /**
     * @return SQL Query to search by constraints
     *
     * @param isExcludeExpiredConsents isExcludeExpiredConsents
     */
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {

        // Each filter binds its value twice, in the order user, client, status, from, to, and a
        // null value disables it. Unbound consents have a null USER_ID from the LEFT JOIN, so the
        // user filter uses the OR form. The CASE form used for the other filters compares a column
        // with itself and drops rows where it is null.
        String query = "SELECT *, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP as BINDING_TIMESTAMP" +
                " FROM UK_COF_INITIATION AI LEFT JOIN UK_COF_CONSENT_BINDING ACB" +
                " ON AI.ID = ACB.CONSENT_ID WHERE (? IS NULL OR USER_ID = ?) AND CLIENT_ID" +
                " = CASE WHEN ? IS NULL THEN CLIENT_ID ELSE ? END AND STATUS = CASE" +
                " WHEN ? IS NULL THEN STATUS ELSE ? END AND AI.CREATED_TIMESTAMP >= CASE" +
                " WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END AND AI.CREATED_TIMESTAMP <= CASE" +
                " WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END ";

        // A null flag throws NullPointerException on unboxing.
        if (isExcludeExpiredConsents) {

            // The stored expiry is compared with the current time rendered as yyyy-mm-ddThh:mm:ssZ
            // (%T is hh:mm:ss).
            query += "AND JSON_EXTRACT (REQUEST,'$.accountData.expirationDateTime') >" +
                    " DATE_FORMAT(NOW(),'%Y-%m-%dT%TZ')";
        }
        // The last two parameters are the row limit, then the offset; the MSSQL and Oracle
        // subclasses bind the offset first.
        query +=  "ORDER BY AI.CREATED_TIMESTAMP DESC LIMIT ? OFFSET ?";

        return query;
    }
}
