package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * ISO 20022 service level code of a payment.
 */
public enum ServiceLevelEnum {

    /**
     * Single Euro Payments Area credit transfer.
     */
    SEPA
}
