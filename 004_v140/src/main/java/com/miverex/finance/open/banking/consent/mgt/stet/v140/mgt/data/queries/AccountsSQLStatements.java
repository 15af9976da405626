/*
 * Supplies the three parameterized SQL strings for inserting, updating and reading an account
 * consent in STET_ACCOUNT_CONSENT, where a row is keyed by the pair PSU_ID and TPP_UNIQUE_ID. Each
 * getter returns a fixed constant.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * All the sql statements required by the consent management API which is common across DBs.
 */

public class AccountsSQLStatements {

    private static final String SAVE_ACCOUNT_CONSENT_SQL
            = "INSERT INTO STET_ACCOUNT_CONSENT (PSU_ID, TPP_UNIQUE_ID, ACCOUNT_CONSENT) VALUES (?, ?, ?)";

    /**
     * The consent value binds first here and the two keys follow, unlike the insert, which takes
     * the keys first.
     */
    private static final String UPDATE_ACCOUNT_CONSENT_SQL
            = "UPDATE STET_ACCOUNT_CONSENT SET ACCOUNT_CONSENT = ? WHERE PSU_ID = ? AND TPP_UNIQUE_ID = ?";

    private static final String GET_ACCOUNT_CONSENT_SQL
            = "SELECT ACCOUNT_CONSENT FROM STET_ACCOUNT_CONSENT WHERE PSU_ID = ? AND TPP_UNIQUE_ID = ?";

    public String storeAccountConsent () {

        return SAVE_ACCOUNT_CONSENT_SQL;
    }

    public String updateAccountConsent () {

        return UPDATE_ACCOUNT_CONSENT_SQL;
    }

    public String getAccountConsent () {

        return GET_ACCOUNT_CONSENT_SQL;
    }
}
