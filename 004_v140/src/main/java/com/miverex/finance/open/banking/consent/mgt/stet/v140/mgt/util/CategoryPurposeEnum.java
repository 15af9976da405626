package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * ISO 20022 category purpose code of a payment.
 */
public enum CategoryPurposeEnum {

    /**
     * Cash management transfer.
     */
    CASH,

    /**
     * Delivery versus payment: the payment of goods bought.
     */
    DVPM
}
