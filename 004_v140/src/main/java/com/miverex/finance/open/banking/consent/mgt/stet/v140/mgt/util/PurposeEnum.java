package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * ISO 20022 purpose code of a payment request.
 */
public enum PurposeEnum {

    /**
     * Account management.
     */
    ACCT,

    /**
     * Cash management transfer.
     */
    CASH,

    /**
     * Commercial payment.
     */
    COMC,

    /**
     * Car park charges.
     */
    CPKC,

    /**
     * Transport road pricing.
     */
    TRPT
}
