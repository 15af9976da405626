/*
 * Names payment execution frequencies; toString gives the camel-case code rather than the constant
 * name, so EVERY_TWO_WEEKS prints EveryTwoWeeks. There is no lookup from a code back to a
 * constant.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util;

/**
 * Execution frequencies of periodic payments.
 */
public enum FrequencyEnum {

    DAILY("Daily"),
    WEEKLY("Weekly"),
    EVERY_TWO_WEEKS("EveryTwoWeeks"),
    MONTHLY("Monthly"),
    EVERY_TWO_MONTHS("EveryTwoMonths"),
    QUARTERLY("Quarterly"),
    SEMI_ANNUAL("SemiAnnual"),
    ANNUAL("Annual");

    private String value;

    FrequencyEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
