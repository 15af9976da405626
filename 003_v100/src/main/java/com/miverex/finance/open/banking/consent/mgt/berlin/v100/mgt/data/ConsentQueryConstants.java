/*
 * Holds the column labels that the consent DAOs pass to JDBC ResultSet getters such as getString,
 * getTimestamp and getInt. Each value must equal a column name or alias that the SQL statements
 * return. A mismatch shows up only as an SQLException when a row is read, not at compile time.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data;

/**
 * Column names used in consent queries.
 */
public class ConsentQueryConstants {

    /**
     * The MSSQL payments search mapper reads PAYMENT_ID, REQUEST_BODY and PAYMENT_TYPE by these
     * labels.
     */
    public static final String PAYMENT_ID = "PAYMENT_ID";
    public static final String REQUEST_BODY = "REQUEST_BODY";
    public static final String PAYMENT_TYPE = "PAYMENT_TYPE";
    public static final String PAYMENT_PRODUCT = "PAYMENT_PRODUCT";
    public static final String REQUEST_INITIATION_TIMESTAMP = "REQUEST_INITIATION_TIMESTAMP";

    public static final String ACCOUNTS = "ACCOUNTS";
    public static final String BALANCES = "BALANCES";
    public static final String TRANSACTIONS = "TRANSACTIONS";

    public static final String TPP_UNIQUE_ID = "TPP_UNIQUE_ID";
    public static final String PSU_ID = "PSU_ID";
    public static final String CONSENT_ID = "CONSENT_ID";
    public static final String VALID_UNTIL = "VALID_UNTIL";
    public static final String RECURRING_INDICATOR = "RECURRING_INDICATOR";
    public static final String FREQUENCY_PER_DAY = "FREQUENCY_PER_DAY";
    public static final String COMBINED_SERVICE_INDICATOR = "COMBINED_SERVICE_INDICATOR";
    public static final String WITH_BALANCE = "WITH_BALANCE";
    public static final String CONSENT_STATUS = "CONSENT_STATUS";
    public static final String CONSENT_STATUS_UPDATE_DATETIME = "CONSENT_STATUS_UPDATE_DATETIME";
    public static final String ACCOUNT_CONSENT = "ACCOUNT_CONSENT";
    public static final String ACCESS_COUNT = "ACCESS_COUNT";
    public static final String TRANSACTION_STATUS = "TRANSACTION_STATUS";
    public static final String RESULT = "RESULT";
    /**
     * The constant name and its value differ: code that reads PERMISSION asks the result set for a
     * column labelled ACCOUNT_PERMISSIONS.
     */
    public static final String PERMISSION = "ACCOUNT_PERMISSIONS";
    /**
     * The payments search reads this column as text and copies it into each request body's start
     * date.
     */
    public static final String UPDATED_TIMESTAMP = "UPDATED_TIMESTAMP";


}
