package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data;

/**
 * Class containing column and table constants used for query parameters.
 */
public class ConsentQueryConstants {
    // Prevent initialization of the class.
    private ConsentQueryConstants() {
    }

    // General Column constants.
    static final String CONSENT_STATUS = "CONSENT_STATUS";
    /**
     * These must equal the column labels the SQL statements return. They are package-private, so
     * only this package reads them.
     */
    static final String REQUEST_BODY = "REQUEST_BODY";
    static final String INSTRUCTION_ID = "INSTRUCTION_END_TO_END_ID";
    static final String INSTRUCTION_STATUS = "INSTRUCTION_STATUS";
    static final String INSTRUCTION_BODY = "INSTRUCTION_BODY";
    static final String REASON = "REASON";

    //for account consent

    static final String ACCOUNT_CONSENT = "ACCOUNT_CONSENT";
    /**
     * Public, unlike the column names, so code outside this package can use it.
     */
    public static final String ALL = "ALL";

}
