/*
 * Fixed values for the consent module: the configuration namespace and directory name, the payment
 * self-link prefix, default paging of 25 records from offset 0, and an error key.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util;

public class OpenBankingConstants {

    public static final String OPEN_BANKING_DEFAULT_NAMESPACE = "http://wso2.org/projects/carbon/open-banking.xml";
    public static final String FINANCE = "finance";
    public static final String SELF_LINK_PREFIX = "/consent/berlin110/payments/";
    public static final int PAGINATION_LIMIT_DEFAULT = 25;
    public static final int PAGINATION_OFFSET_DEFAULT = 0;
    public static final String NO_RECORD_FOUND_ERROR = "noRecordFound";
}
