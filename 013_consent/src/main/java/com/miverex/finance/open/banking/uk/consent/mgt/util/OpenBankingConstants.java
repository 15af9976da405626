package com.miverex.finance.open.banking.uk.consent.mgt.util;

/**
 * Constants required by Finance.
 */
public class OpenBankingConstants {

    /**
     * Namespace URI used by getQNameWithOpenBankingNS, so changing it changes every qualified name
     * built there.
     */
    public static final String OPEN_BANKING_DEFAULT_NAMESPACE = "http://wso2.org/projects/carbon/open-banking.xml";
    /**
     * Sub-directory name that getFinancialConfigDirPath joins onto the Carbon config directory.
     */
    public static final String FINANCE = "finance";
    public static final int PAGINATION_LIMIT_DEFAULT = 25;
    public static final int PAGINATION_OFFSET_DEFAULT = 0;
    public static final String BAD_REQUEST = "BAD_REQUEST";
    public static final String FORBIDDEN = "FORBIDDEN";

    /**
     * This static enum is used to check the idempotency of a variable or an object.
     */
    public enum CheckIdempotency {
        RETRY,
        FRAUDULENT,
        NEW
    }
}
