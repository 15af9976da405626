package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * ISO 20022 charge bearer code of a payment request; a STET credit transfer shares the charges.
 */
public enum ChargeBearerEnum {

    /**
     * Following the service level: charges are shared as the SEPA rules define.
     */
    SLEV
}
