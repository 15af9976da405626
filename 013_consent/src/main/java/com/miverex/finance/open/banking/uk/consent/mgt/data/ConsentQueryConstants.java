/*
 * Column names and aliases used to read consent rows from JDBC result sets. INITIATION_TIMESTAMP
 * and BINDING_TIMESTAMP match the aliases that the accounts search queries give to
 * AI.CREATED_TIMESTAMP and ACB.TIMESTAMP.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data;

public class ConsentQueryConstants {
    public static final String ID = "ID";
    public static final String REQUEST = "REQUEST";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String STATUS = "STATUS";
    public static final String IDEMPOTENT_KEY = "IDEMPOTENT_KEY";
    public static final String USER_ID = "USER_ID";
    public static final String CONSENT_ID = "CONSENT_ID";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String DEBTOR_ACCOUNT = "DEBTOR_ACCOUNT";
    public static final String COLLECTION_METHOD = "COLLECTION_METHOD";
    public static final String ACCOUNT_ID = "ACCOUNT_ID";
    public static final String SPEC_VERSION = "SPEC_VERSION";
    public static final String PAYMENT_FILE = "PAYMENT_FILE";
    /**
     * Delimiter for values stored as one comma-joined string, such as "a,b" giving two parts.
     */
    public static final String SPLIT_CHAR = ",";
    /**
     * Must match the alias in the search SQL or reading this column fails.
     */
    public static final String INITIATION_TIMESTAMP = "INITIATION_TIMESTAMP";
    public static final String BINDING_TIMESTAMP = "BINDING_TIMESTAMP";
    public static final String CREATED_TIMESTAMP = "CREATED_TIMESTAMP";
    public static final String STATUS_UPDATED_TIMESTAMP = "STATUS_UPDATED_TIMESTAMP";
}
