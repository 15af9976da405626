package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * ISO 20022 priority code of a payment instruction.
 */
public enum PriorityCodeEnum {

    /**
     * High priority.
     */
    HIGH,

    /**
     * Normal priority.
     */
    NORM
}
