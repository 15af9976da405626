package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util;

/**
 * Formats of the one-time password in the challenge data.
 */
public enum OtpFormatEnum {

    CHARACTERS("characters"),
    INTEGER("integer");

    private String value;

    OtpFormatEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
