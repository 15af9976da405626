package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * Local instrument code of a payment.
 */
public enum LocalInstrumentEnum {

    /**
     * SEPA instant credit transfer.
     */
    INST
}
