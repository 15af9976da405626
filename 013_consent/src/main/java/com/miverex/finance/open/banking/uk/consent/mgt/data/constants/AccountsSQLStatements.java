/*
 * Builds SQL text with ? placeholders for storing, reading, searching and revoking account
 * consents, held across an initiation table and a binding table linked by AI.ID = CONSENT_ID. Each
 * method only returns a string, and whoever runs it must bind values in the order of the ? marks.
 * The class holds no state. Revoking an account binding takes two calls in order:
 * insertBindingIntoHistoricalData copies the row, and only then does removeAccountBinding delete
 * it.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data.constants;

/**
 * SQL Queries for Account Request
 */
public class AccountsSQLStatements {

    /**
     * @return insert initial consent SQL query
     */
    public String storeInitialConsentRequest() {

        // Bind order is ID, REQUEST, STATUS, CLIENT_ID, CREATED_TIMESTAMP,
        // STATUS_UPDATED_TIMESTAMP, SPEC_VERSION.
        return "INSERT INTO UK_ACCOUNT_INITIATION (ID, REQUEST, STATUS, CLIENT_ID, CREATED_TIMESTAMP," +
                " STATUS_UPDATED_TIMESTAMP, SPEC_VERSION) VALUES (?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * @return get initial consent SQL query
     */
    public String getInitialConsentRequest() {

        return "SELECT * FROM UK_ACCOUNT_INITIATION WHERE ID = ?";
    }

    /**
     * @return insert user consent binding SQL query
     */
    public String storeUserConsent() {

        // Bind order is consent ID, account ID, user ID, collection method, timestamp; a consent
        // may hold one row per bound account.
        return "INSERT INTO UK_ACCOUNT_CONSENT_BINDING (CONSENT_ID, ACCOUNT_ID, USER_ID, COLLECTION_METHOD," +
                " TIMESTAMP) VALUES (?, ?, ?, ?, ?)";
    }

    /**
     * @return insert consent revocation history SQL query
     */
    public String storeConsentRevocation() {

        // Bind order is consent ID, revoking user, reason.
        return "INSERT INTO UK_ACCOUNT_CONSENT_REV_HISTORY (CONSENT_ID, REVOCATION_USER, REVOCATION_REASON) VALUES " +
                "(?, ?, ?)";
    }

    /**
     * @return get user consent binding
     */
    public String getUserConsent() {

        return "SELECT * FROM UK_ACCOUNT_CONSENT_BINDING WHERE CONSENT_ID = ?";
    }

    /**
     * @return Update consent status SQL query
     */
    public String updateConsentStatus() {

        // The consent ID is the last parameter, after the new status and its timestamp.
        return "UPDATE UK_ACCOUNT_INITIATION SET STATUS = ?, STATUS_UPDATED_TIMESTAMP = ? WHERE ID = ?";
    }

    /**
     * @return Search consent by Client ID
     */
    public String searchConsentsByClientId() {

        // The LEFT JOIN keeps initiations that have no binding yet, and an initiation with several
        // bindings appears once per binding. Parameters are client ID, row limit, offset; for
        // example 10 and 20 return rows 21 to 30 by descending ID.
        return "SELECT *, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP as BINDING_TIMESTAMP" +
                " FROM UK_ACCOUNT_INITIATION AI LEFT JOIN UK_ACCOUNT_CONSENT_BINDING" +
                " ACB ON AI.ID = ACB.CONSENT_ID WHERE CLIENT_ID = ? ORDER BY AI.ID DESC LIMIT ? OFFSET ?";
    }

    /**
     * @return Search consent by User ID
     */
    public String searchConsentsByUserId() {

        // USER_ID lives only in the binding table, so despite the LEFT JOIN an initiation with no
        // binding never matches here. Parameters are user ID, limit, offset.
        return "SELECT *, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP as BINDING_TIMESTAMP" +
                " FROM UK_ACCOUNT_INITIATION AI LEFT JOIN UK_ACCOUNT_CONSENT_BINDING" +
                " ACB ON AI.ID = ACB.CONSENT_ID WHERE USER_ID = ? ORDER BY AI.ID DESC LIMIT ? OFFSET ?";
    }

    /**
     * @return Get Unique User IDs
     */
    public String getUniqueUserIds() {

        return "SELECT DISTINCT USER_ID FROM UK_ACCOUNT_CONSENT_BINDING";
    }

    /**
     * @return Get Unique Client IDs
     */
    public String getUniqueClientIds() {

        return "SELECT DISTINCT CLIENT_ID FROM UK_ACCOUNT_INITIATION";
    }

    /**
     * @return Search consents by user id client id Status created to created timestamp
     */
    public String searchConsentsByUserIdClientIdStatusFromToTimestamp(Boolean isExcludeExpiredConsents) {

        // The ten filter placeholders come in pairs, and each pair takes the same value twice:
        // user ID, client ID, status, from-timestamp, to-timestamp. Passing null for a pair
        // disables that filter. A null user ID also keeps rows with no binding. A null client ID
        // or status still needs the column itself to be non-null, because a column compared with
        // itself is not true when null.
        String query = "SELECT *, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, ACB.TIMESTAMP as BINDING_TIMESTAMP" +
                " FROM UK_ACCOUNT_INITIATION AI LEFT JOIN UK_ACCOUNT_CONSENT_BINDING ACB" +
                " ON AI.ID = ACB.CONSENT_ID WHERE (? IS NULL OR USER_ID = ?) AND CLIENT_ID = CASE WHEN ? IS NULL THEN" +
                " CLIENT_ID ELSE ? END AND STATUS = CASE WHEN ? IS NULL THEN STATUS ELSE ? END" +
                " AND AI.CREATED_TIMESTAMP >= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END" +
                " AND AI.CREATED_TIMESTAMP <= CASE WHEN ? IS NULL THEN AI.CREATED_TIMESTAMP ELSE ? END ";

        // A null argument throws NullPointerException here when the Boolean is unboxed.
        if (isExcludeExpiredConsents) {

            // Compares the request's expirationDateTime with the current time formatted as
            // year-month-day T time Z text, so expiry is judged by text order in that layout.
            query += "AND JSON_EXTRACT (REQUEST,'$.accountData.expirationDateTime') >" +
                    " DATE_FORMAT(NOW(),'%Y-%m-%dT%TZ')";
        }
        // The last two parameters are the row limit, then the offset.
        query +=  "ORDER BY AI.CREATED_TIMESTAMP DESC LIMIT ? OFFSET ?";

        return query;
    }

    /**
     * @return Search latest consent by user id clientid and status
     */
    public String searchLatestConsentByUserIdClientidStatus() {

        // Parameters are user ID, client ID, status. The correlated subquery finds the newest
        // binding timestamp for the same user, client and status. An outer row is returned only
        // when its binding has that timestamp, so bindings tied at the maximum all come back.
        return "SELECT ACB.TIMESTAMP as BINDING_TIMESTAMP, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, " +
                "AI.STATUS_UPDATED_TIMESTAMP as STATUS_UPDATED_TIMESTAMP," +
                "ACB.CONSENT_ID as CONSENT_ID, AI.STATUS as STATUS, ACB.COLLECTION_METHOD as COLLECTION_METHOD," +
                " ACB.USER_ID as USER_ID, AI.CLIENT_ID as CLIENT_ID, AI.REQUEST  as REQUEST, ACB.ACCOUNT_ID," +
                " AI.SPEC_VERSION FROM UK_ACCOUNT_CONSENT_BINDING ACB , UK_ACCOUNT_INITIATION AI" +
                " WHERE ACB.CONSENT_ID=AI.ID AND ACB.TIMESTAMP = (" +
                "SELECT MAX(ACB2.TIMESTAMP)" +
                " FROM UK_ACCOUNT_CONSENT_BINDING ACB2 JOIN UK_ACCOUNT_INITIATION AI2" +
                " ON ACB2.CONSENT_ID=AI2.ID" +
                " WHERE USER_ID = ? AND CLIENT_ID = ? AND AI2.STATUS = ? AND ACB2.USER_ID = ACB.USER_ID" +
                " AND AI2.CLIENT_ID = AI.CLIENT_ID AND AI2.STATUS = AI.STATUS)";
    }

    /**
     * @return Search latest consents for one account by user id clientid and status
     */
    public String searchLatestMultipleConsentsByUserIdClientidStatus() {

        // Same as the single-latest query, but the subquery is correlated on account ID. This
        // yields the newest binding for each account matching user, client and status, with ties
        // returning several rows.
        return "SELECT ACB.TIMESTAMP as BINDING_TIMESTAMP, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP, " +
                "AI.STATUS_UPDATED_TIMESTAMP as STATUS_UPDATED_TIMESTAMP," +
                "ACB.CONSENT_ID as CONSENT_ID, AI.STATUS as STATUS, ACB.COLLECTION_METHOD as COLLECTION_METHOD," +
                " ACB.USER_ID as USER_ID, AI.CLIENT_ID as CLIENT_ID, AI.REQUEST  as REQUEST, ACB.ACCOUNT_ID," +
                " AI.SPEC_VERSION FROM UK_ACCOUNT_CONSENT_BINDING ACB , UK_ACCOUNT_INITIATION AI" +
                " WHERE ACB.CONSENT_ID=AI.ID AND ACB.TIMESTAMP = (" +
                "SELECT MAX(ACB2.TIMESTAMP)" +
                " FROM UK_ACCOUNT_CONSENT_BINDING ACB2 JOIN UK_ACCOUNT_INITIATION AI2" +
                " ON ACB2.CONSENT_ID=AI2.ID" +
                " WHERE USER_ID = ? AND CLIENT_ID = ? AND AI2.STATUS = ? AND ACB2.ACCOUNT_ID = ACB.ACCOUNT_ID)";
    }

    /**
     * @return Get Status of consent
     */
    public String getStatusOfConsent() {

        return "SELECT STATUS FROM UK_ACCOUNT_INITIATION WHERE ID = ?";
    }

    /**
     * @return Search all consents by user id clientid and status and consent id
     */
    public String searchAllConsentsByUserIdClientIdStatusConsentID() {

        // Parameters are user ID, client ID, status, consent ID; the inner join drops initiations
        // that have no binding.
        return "SELECT ACB.TIMESTAMP as BINDING_TIMESTAMP, AI.CREATED_TIMESTAMP as INITIATION_TIMESTAMP," +
                " AI.STATUS_UPDATED_TIMESTAMP as STATUS_UPDATED_TIMESTAMP,ACB.CONSENT_ID as CONSENT_ID," +
                " AI.STATUS as STATUS, ACB.COLLECTION_METHOD as COLLECTION_METHOD, ACB.USER_ID as USER_ID," +
                " AI.CLIENT_ID as CLIENT_ID, AI.REQUEST  as REQUEST, ACB.ACCOUNT_ID, AI.SPEC_VERSION" +
                " FROM UK_ACCOUNT_CONSENT_BINDING ACB , UK_ACCOUNT_INITIATION AI" +
                " WHERE ACB.CONSENT_ID=AI.ID AND USER_ID = ? AND CLIENT_ID = ? AND AI.STATUS = ?" +
                " AND ACB.ACCOUNT_ID = ACB.ACCOUNT_ID AND CONSENT_ID = ?";
    }

    /**
     * @return Get consent revocability
     */
    public String getRevocabilityOfConsent() {

        // Returns every binding row of the consent, one per account, with the same text as
        // getUserConsent.
        return "SELECT * FROM UK_ACCOUNT_CONSENT_BINDING WHERE CONSENT_ID=?";
    }

    /**
     * @return Insert binding into revoked binding table
     */
    public String insertBindingIntoHistoricalData() {

        // Copies the binding rows for the bound consent ID and account ID into the revoked table.
        // It inserts nothing when no row matches. It must run before removeAccountBinding, since
        // it reads from the rows that call deletes.
        return "INSERT INTO UK_CONSENT_REV (USER_ID, CONSENT_ID, ACCOUNT_ID, COLLECTION_METHOD) " +
                "SELECT USER_ID,CONSENT_ID, ACCOUNT_ID, COLLECTION_METHOD FROM " +
                "UK_ACCOUNT_CONSENT_BINDING WHERE CONSENT_ID=? AND ACCOUNT_ID=?";
    }

    /**
     * @return Remove Account Binding
     */
    public String removeAccountBinding() {

        // Parameters are consent ID, then account ID; other accounts bound to the same consent
        // stay.
        return "DELETE FROM UK_ACCOUNT_CONSENT_BINDING " +
                "WHERE CONSENT_ID=? AND ACCOUNT_ID=?";
    }

}
